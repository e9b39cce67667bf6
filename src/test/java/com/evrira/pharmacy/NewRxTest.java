package com.evrira.pharmacy;

import static com.evrira.pharmacy.StartTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.ui.MyStoresActivity;
import com.evrira.pharmacy.ui.SendNewRxActivity;
import com.evrira.pharmacy.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** A new Rx photo sent to a pharmacy, from the start screen and from My pharmacies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewRxTest {

  /** Answers the image chooser the activity opened with a camera photo, and sends it from the next screen. */
  static void sendPhoto(Activity from, int width, int height, String name) {
    // Only an activity started for a result is taken, and the assertion checks that it is a
    // chooser.
    Intent chooser = shadowOf(from).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    photo.eraseColor(0xff3366cc);
    // The photo goes back as the "data" extra of a RESULT_OK intent.
    shadowOf(from).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    SendNewRxActivity send = next(from, SendNewRxActivity.class);
    type(send, R.id.rx_customer_phone_edit, "555-010-2001");
    type(send, R.id.rx_customer_note_edit, "Front page");
    tap(send, "Send to pharmacy");
    // The phone and note are filled but the name is not, so the name check fails first.
    assertTrue(shows(send, "Error\nPlease type your name."));
    type(send, R.id.rx_customer_name_edit, name);
    tap(send, "Send to pharmacy");
    assertTrue(shows(send, "Success\nYour prescription image has been sent to the pharmacy."));
  }

  /** The size of the photo the stand-in received in its upload recorded with these words. */
  static String uploaded(String recorded) throws Exception {
    // The recorded words must come right before bytes=; the file name is the first run of
    // non-space characters after file=.
    Matcher m = Pattern.compile("upload " + recorded + " bytes=\\d+ file=(\\S+) patname=").matcher(records());
    // The failure message includes all records, so a mismatch can be seen.
    assertTrue(recorded + " in\n" + records(), m.find());
    // The path is relative, so it resolves against the test run's working directory.
    BufferedImage image = ImageIO.read(new File("target/standin", m.group(1)));
    return image.getWidth() + "x" + image.getHeight();
  }

  @Test
  public void newRxPhotoReachesThePharmacy() throws Exception {
    StartActivity start = start();
    favourites("101", "103");
    tap(start, "New Rx");
    sendPhoto(start, 1500, 900, "Ann Wexley");
    // A 1500x900 photo arrives as 1000x600, both sides scaled by 2/3, while the 300x400 photo
    // below arrives unchanged.
    assertEquals("1000x600", uploaded("storetelephone=5550101001 store=101"));
    assertTrue(records().contains("patname=Ann Wexley phone=555-010-2001 note=Front page\n"));

    MyStoresActivity stores = Robolectric.buildActivity(MyStoresActivity.class).setup().get();
    // Row 1 is the second favourite, store 103, as its upload line confirms.
    row(stores, 1).findViewById(R.id.storeitem2_send_new_rx_button).performClick();
    sendPhoto(stores, 300, 400, "Ann W.");
    assertEquals("300x400", uploaded("storetelephone=5550101003 store=103"));
  }

  /** My pharmacies turned while the camera is open still sends the photo; with no pharmacy known, the start screen offers the locator. */
  @Test
  public void newRxAfterATurnAndWithoutAPharmacy() {
    StartActivity start = start();
    favourites("101", "103");
    ActivityController<MyStoresActivity> c = Robolectric.buildActivity(MyStoresActivity.class).setup();
    row(c.get(), 1).findViewById(R.id.storeitem2_send_new_rx_button).performClick();
    // recreate gives a new activity instance, and the photo result is answered on it, yet it must
    // still be uploaded.
    sendPhoto(c.recreate().get(), 300, 400, "Ann W.");

    // An empty store list leaves the start screen with no pharmacy to send to.
    Data.instance().setStoreInfoList(new ArrayList<>());
    tap(start, "New Rx");
    // The activity the start screen opens for a result is answered with RESULT_CANCELED, after
    // which the no-pharmacy message must show.
    shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertTrue(shows(start, "No pharmacy selected"));
  }
}
