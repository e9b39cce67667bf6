/*
 * Tests the home screen's buttons, the notification question and its on/off link, token uploads,
 * the privacy, help and splash screens, and AppConfig's settings, all under Robolectric. It also
 * provides helpers that QuickRefillTest imports: build the start screen, save favourite stores
 * into Data and the cache, open a started activity, tap by text and poll for shown text. The
 * server runs as a separate process, so token uploads are counted in its action log; that log
 * grows over the whole run, so each test compares counts before and after. The question-dismissed
 * test calls Data's unsetAutoRefreshStoreList both before building the start screen and at its
 * end.
 */
package com.evrira.pharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AppCache;
import com.evrira.pharmacy.model.AppConfig;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.MyFirebaseInstanceIDService;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.model.StoreInfoDelegate;
import com.evrira.pharmacy.ui.*;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The home screen, privacy, help and splash screens, notifications; the settings. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  /**
   * On the first launch the start screen asks about notifications in a dialog; later launches in
   * the same run do not ask again.
   */
  static StartActivity start() {
    return Robolectric.buildActivity(StartActivity.class).setup().get();
  }

  /** What the locator leaves behind: the stores it listed (the first is the main one), here the favourites picked. */
  static void favourites(String... ids) {
    Context ctx = RuntimeEnvironment.getApplication();
    ArrayList<StoreInfo> all = new ArrayList<>(), chosen = new ArrayList<>();
    Data.instance().loadStoreInfo(ctx, 0, new StoreInfoDelegate() {
      public void onInfoLoaded(ArrayList<StoreInfo> list, int tag) { all.addAll(list); }
      public void onInfoLoadFailed(String message, int code, int tag) {}
      public void onInfoLoadProgress(StoreInfo info, int tag) {}
    });
    // The load answers asynchronously, so this waits up to 10 s for the list.
    assertTrue(Screen.waitFor(() -> !all.isEmpty(), 10000));
    for (String id : ids)
      for (StoreInfo s : all)
        if (s.id().equals(id))
          chosen.add(s);
    Data.instance().setStoreInfoList(chosen);
    Data.instance().setSelectedStoreList(chosen);
    AppCache.saveSelectedStores(ctx, chosen);
  }

  /** The screen the activity started, of the class expected, set up. */
  static <T extends Activity> T next(Activity from, Class<T> cls) {
    assertTrue(Screen.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(cls.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  /** Taps the shown view whose text is the one given. */
  static void tap(Activity activity, String text) {
    ArrayList<View> found = new ArrayList<>();
    // findViewsWithText matches a case-insensitive substring, so the exact text is compared below
    // before clicking.
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    for (View v : found)
      if (v.isShown() && ((TextView) v).getText().toString().equals(text)) {
        v.performClick();
        return;
      }
    // No shown view carried exactly that text, so the failure lists what the screen showed.
    throw new AssertionError(text + " not shown in\n" + Screen.texts(activity));
  }

  /** The shown row of My pharmacies for the store at that place in the favourites. */
  static View row(MyStoresActivity stores, int position) {
    ListView list = stores.findViewById(R.id.mystores_list);
    // setSelection scrolls the row into view; the wait lets layout create it, and children are
    // counted from the first visible position.
    list.setSelection(position);
    assertTrue(Screen.waitFor(() -> list.getChildCount() > position - list.getFirstVisiblePosition(), 10000));
    return list.getChildAt(position - list.getFirstVisiblePosition());
  }

  static void type(Activity activity, int field, String text) {
    ((EditText) activity.findViewById(field)).setText(text);
  }

  static boolean shows(Activity activity, String text) {
    return Screen.waitFor(() -> Screen.texts(activity).contains(text), 10000);
  }

  /**
   * Clicks the given button of the latest dialog, which must be an AlertDialog.
   */
  static void answer(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
  }

  @Test
  public void startShowsButtonsVersionAndAsksOnceForNotifications() {
    StartActivity activity = start();
    String shown = Screen.texts(activity);
    for (String button : new String[] {"Pharmacy locator", "My pharmacies", "Quick refill", "Sign in", "Help", "Privacy", "Version 1.0",
        "[dialog]\nDo you wish to receive notifications ?\nNo\nYes"})
      assertTrue(button + " in\n" + shown, shown.contains(button));
    // Answering No leaves the link offering to turn notifications on.
    answer(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(shows(activity, "Turn notifications on"));

    // Each button must start its screen; getNextStartedActivity removes each intent, so every
    // check reads only its own button's start.
    Class<?>[] screens = {StoreInfoActivity_DynamicWithGps.class, QuickRefillActivity.class, ExtendedSigninActivity.class};
    int[] buttons = {R.id.storesButton, R.id.gotoRefillButton, R.id.gotoSigninButton};
    for (int i = 0; i < buttons.length; ++i) {
      activity.findViewById(buttons[i]).performClick();
      assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
    // A second start screen does not ask again.
    assertFalse(Screen.texts(start()).contains("Do you wish"));
  }

  @Test
  public void privacyHelpAndSplashScreens() {
    StartActivity start = start();
    start.findViewById(R.id.privacyButton).performClick();
    assertTrue(shows(next(start, PrivacyActivity.class), "Privacy\nLiberty Pharmacy\nThis app sends the details you type"));
    start.findViewById(R.id.helpButton).performClick();
    assertTrue(shows(next(start, HelpActivity.class), "Help\nLiberty Pharmacy\nTo refill a prescription, tap Quick refill"));
    // The splash screen shows only one line of text.
    assertEquals("Liberty Pharmacy\n", Screen.texts(Robolectric.buildActivity(SplashscreenActivity.class).setup().get().getWindow().getDecorView()));
  }

  /** What the stand-in server recorded, one action a line. */
  static String records() {
    try {
      return StandInServerListener.records();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static long tokensSent() {
    // Counts the lines exactly equal to an upload of the current token; the log is shared by the
    // whole run, so callers compare before and after.
    String sent = "token token=" + FirebaseInstanceId.getInstance().getToken() + " active=true type=android build=release bundle_id=com.evrira.pharmacy.liberty_client";
    return records().lines().filter(sent::equals).count();
  }

  @Test
  public void notificationsOnSendTheTokenAndTheLinkTurnsThemOff() {
    StartActivity activity = start();
    long before = tokensSent();
    answer(DialogInterface.BUTTON_POSITIVE);
    // Answering Yes uploads the token.
    assertTrue(Screen.waitFor(() -> tokensSent() > before, 10000));
    TextView link = activity.findViewById(R.id.notifications_switch_link);
    assertEquals("Turn notifications off", link.getText().toString());
    // The link turns notifications off and on, and a new start screen shows the stored setting.
    link.performClick();
    assertEquals("Turn notifications on", link.getText().toString());
    link = start().findViewById(R.id.notifications_switch_link);
    assertEquals("Turn notifications on", link.getText().toString());
    link.performClick();
    assertEquals("Turn notifications off", link.getText().toString());

    long refreshed = tokensSent();
    // A token refresh from the service uploads the token again.
    Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
    assertTrue(Screen.waitFor(() -> tokensSent() > refreshed, 10000));
  }

  /** The question dismissed without an answer: notifications off, the favourites still refreshed. */
  @Test
  public void notificationsQuestionDismissedStillLoadsTheStores() throws Exception {
    ArrayList<StoreInfo> cached = new ArrayList<>();
    // The cached favourite has an old name and cannot refill; the refresh from the server has to
    // replace it.
    cached.add(new StoreInfo("{\"id\":\"102\",\"name\":\"Old name\",\"hours\":\"\",\"rawhours\":\"\",\"canrefill\":false,\"canlogin\":false}"));
    AppCache.saveSelectedStores(RuntimeEnvironment.getApplication(), cached);
    Data.instance().unsetAutoRefreshStoreList(null);
    StartActivity activity = start();
    // Cancelling the question counts as No, yet the favourites are still reloaded, which the test
    // sees as canRefill becoming true.
    ShadowDialog.getLatestDialog().cancel();
    assertTrue(shows(activity, "Turn notifications on"));
    assertTrue(Screen.waitFor(() -> Data.instance().getSelectedStoreInfoList().get(0).canRefill(), 10000));
    Data.instance().unsetAutoRefreshStoreList(null);
  }

  /** Uploads of the token until none comes for a second. */
  static long settled() {
    // -1 never equals a count, so the loop reads at least twice, one second apart, and stops once
    // no new upload arrived in that second.
    long n = -1;
    while (n != tokensSent()) {
      n = tokensSent();
      Screen.waitFor(() -> false, 1000);
    }
    return n;
  }

  /** A start screen gone (turned or closed) sends no more tokens: a refresh is sent as often as before. */
  @Test
  public void startScreenGoneSendsNoToken() {
    start();
    answer(DialogInterface.BUTTON_POSITIVE);
    MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
    long before = settled();
    service.onTokenRefresh();
    // How many uploads a single refresh causes while one start screen is alive.
    long once = settled() - before;
    // A second start screen is created and destroyed; the refresh afterwards must add exactly the
    // same number of uploads as before.
    Robolectric.buildActivity(StartActivity.class).setup().pause().stop().destroy();
    before = settled();
    service.onTokenRefresh();
    assertEquals(once, settled() - before);
  }

  @Test
  public void settingsAgreeWithTheShippedStrings() {
    StartActivity a = start();
    AppConfig config = AppConfig.instance();
    // The settings object and the helpers reading the app's strings must agree: stores come from a
    // dynamic, location-based source, email orders and website pages are off, push notifications
    // and extended sign-in are on, and the header's bottom row is shown.
    assertEquals(StoreInfo.SourceType.DynamicWithLocation, config.getSourceType());
    assertEquals(config.getSourceType(), AppConfig.getStoreInfoSource(a));
    assertFalse(config.useEmailOrders() || AppConfig.hasEmailOrders(a));
    assertFalse(config.useWebsiteAndFlyerPage() || AppConfig.hasWebsiteAndEflyer(a));
    assertTrue(config.usePushNotifications() && AppConfig.hasExtendedSignin(a));
    assertFalse(AppConfig.hideHeaderBottomRow(a));
  }
}
