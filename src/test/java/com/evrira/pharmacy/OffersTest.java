/*
 * Robolectric test, with native graphics, of the offers screen reached from the start screen. It
 * checks that store 101's two offers are listed and that their images arrive. It then taps an
 * offer to download its file twice. The first try targets a path blocked by a folder and must
 * start no viewer. The second must open a viewer through a content URI with read access. Finally,
 * store 103 shows the no-offers text.
 */
package com.evrira.pharmacy;

import static com.evrira.pharmacy.StartTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.ui.OffersListActivity;
import com.evrira.pharmacy.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

/** Offers of the main store, from the start screen: images, download and view; a store without offers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OffersTest {

  @Test
  public void offersShowWithImagesAndOpenOnceDownloaded() throws Exception {
    StartActivity start = start();
    favourites("101");
    tap(start, "Offers");
    OffersListActivity offers = next(start, OffersListActivity.class);
    ListView list = offers.findViewById(R.id.offers_list);
    assertTrue(shows(offers, "Offers\nLiberty Pharmacy\nSpring savings: 20% off allergy care\nBuy one, get one half price on vitamins\n"));
    // Picasso hands the images on after a delay on the clock of Robolectric, which runs only when told.
    for (int i = 0; i < 2; ++i) {
      ImageView image = list.getChildAt(i).findViewById(R.id.offer_imageview);
      // Each poll moves the main looper's clock on by 100 ms so delayed posts run, until the image
      // has a drawable or the 10000 limit passes.
      assertTrue(Screen.waitFor(() -> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return image.getDrawable() != null;
      }, 10000));
    }
    Screen.screenshot(offers, "OffersListActivity");

    // An app that views files, and the permission to download granted.
    ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("content");
    // These lines register an activity matching a content-scheme ACTION_VIEW in the default
    // category, so a viewer for the download exists.
    shadowOf(offers.getPackageManager()).addActivityIfNotPresent(viewer);
    shadowOf(offers.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    shadowOf(offers.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // A download that can't be written (a folder stands at its place) ends without a viewer.
    File taken = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "vitamins.png");
    assertTrue(taken.mkdirs());
    list.getChildAt(1).performClick();
    // The latest dialog closing marks the end of the failed download attempt.
    assertTrue(Screen.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
    // Deleting the folder frees the path for the second attempt.
    assertTrue(shadowOf(offers).peekNextStartedActivity() == null && taken.delete());
    list.getChildAt(1).performClick();
    assertTrue(Screen.waitFor(() -> shadowOf(offers).peekNextStartedActivity() != null, 10000));
    Intent view = shadowOf(offers).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The address goes through the app's GenericFileProvider under the download path, not as a
    // file path.
    assertEquals("content://com.evrira.pharmacy.liberty_client.GenericFileProvider/download/vitamins.png", view.getDataString());
    // The viewer is given read access to the content URI through this flag.
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "vitamins.png").isFile());
    try (InputStream in = offers.getContentResolver().openInputStream(view.getData())) {
      // Reading through the content resolver checks that the URI reaches the written image, which
      // is 320 pixels wide.
      assertEquals(320, BitmapFactory.decodeStream(in).getWidth());
    }

    // With only 103 as a favourite, the offers screen reads that store, which has no offers.
    favourites("103");
    tap(start, "Offers");
    assertTrue(shows(next(start, OffersListActivity.class), "Offers\nLiberty Pharmacy\nThere are no offers at this time."));
  }
}
