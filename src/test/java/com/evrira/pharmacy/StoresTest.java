/*
 * UI tests of the store locator, favourites, My pharmacies and store details, each checked through
 * what the screens show, the intents they start, the Data singleton and the app cache. locator()
 * grants location, opens the locator from the home screen and reloads its nearby page at a
 * simulated GPS fix. myStores() ticks two favourites there, simulates a new process and opens My
 * pharmacies. search() drives one search page of the locator, and details() opens a store's
 * details while checking that its text is set on the main thread. stopRefresh runs after each test
 * so an auto refresh started by StartActivity stops before the next test.
 */
package com.evrira.pharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AppCache;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.ui.MapActivity;
import com.evrira.pharmacy.ui.MyStoresActivity;
import com.evrira.pharmacy.ui.QuickRefillActivity;
import com.evrira.pharmacy.ui.StartActivity;
import com.evrira.pharmacy.ui.StoreDetailsActivity;
import com.evrira.pharmacy.ui.StoreInfoActivity_DynamicWithGps;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** The pharmacy locator, favourites and My pharmacies, store details; their maps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class StoresTest {
  /**
   * One id per action button of a My pharmacies row; the test builds its visibility strings in
   * this order, one character per id.
   */
  static final int[] ROW_BUTTONS = {R.id.storeitem2_actions_refill, R.id.storeitem2_actions_signin, R.id.storeitem2_flyers,
      R.id.storeitem2_send_new_rx_button, R.id.storeitem2_call_1800_button, R.id.storeitem2_get_offers_button};

  /** The locator from the home screen, its nearby page loaded after the GPS found us at Maple Hollow. */
  static ActivityController<StoreInfoActivity_DynamicWithGps> locator() {
    Application app = RuntimeEnvironment.getApplication();
    // Permissions and the GPS provider are set before the locator is built, so it can read the
    // location without asking.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    start.findViewById(R.id.storesButton).performClick();
    ActivityController<StoreInfoActivity_DynamicWithGps> c = Robolectric.buildActivity(StoreInfoActivity_DynamicWithGps.class,
        shadowOf(start).getNextStartedActivity()).setup();
    ListView nearby = c.get().findViewById(R.id.searchbygps_listview);
    // The nearby page first fills with three stores before any fix has come.
    assertTrue(Screen.waitFor(() -> nearby.getCount() == 3, 10000));
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(45.1);
    here.setLongitude(-75.2);
    // The fix is placed at 45.1, -75.2, so the first listed store shows 0.00 km later.
    shadowOf(lm).simulateLocation(here);
    Screen.waitFor(() -> true, 0); // delivered on the main looper
    c.get().findViewById(R.id.gps_button).performClick(); // reload with the new location
    // Waiting for three rows again confirms the reload at the new fix has finished before callers
    // read the list.
    assertTrue(Screen.waitFor(() -> nearby.getCount() == 3, 10000));
    return c;
  }

  /**
   * Reads only the rows laid out now (getChildCount), not every adapter item; the shared name
   * prefix is stripped, and ";" ends each entry, so an empty list gives "".
   */
  static String names(ListView list, int label) {
    String names = "";
    for (int i = 0; i < list.getChildCount(); ++i)
      names += ((TextView) list.getChildAt(i).findViewById(label)).getText().toString().replace("Liberty Pharmacy ", "") + ";";
    return names;
  }

  static String ids(ArrayList<StoreInfo> stores) {
    // Gives ids in list order, as in "101;103;", so order is part of every comparison.
    String ids = "";
    for (StoreInfo store : stores)
      ids += store.id() + ";";
    return ids;
  }

  /** Types a search on a page of the locator and gives the stores it lists. */
  static String search(Activity locator, int page, int edit, int list, String text) {
    ((ViewPager) locator.findViewById(R.id.search_pager)).setCurrentItem(page);
    // The pattern match is false while the page's list is not yet created, so the wait lasts until
    // it exists and holds all three stores.
    assertTrue(Screen.waitFor(() -> locator.findViewById(list) instanceof ListView l && l.getCount() == 3, 10000));
    EditText box = locator.findViewById(edit);
    box.setText(text);
    box.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // empties the list until the answer comes
    ListView found = locator.findViewById(list);
    // Waits for any row, because the search first empties the list and then fills it with the
    // answer.
    assertTrue(Screen.waitFor(() -> found.getCount() > 0, 10000));
    return names(found, R.id.storename_label);
  }

  @After
  public void stopRefresh() {
    // Without this, a refresh started by a StartActivity in one test could keep running into the
    // next.
    Data.instance().unsetAutoRefreshStoreList(null);
  }

  static Intent next(Activity activity) {
    // Takes the intent off the activity's record, so each call gives the next one started.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void locatorFindsPharmaciesNearbyByCityPostalCodeAndNameAndMapsThem() throws Exception {
    StoreInfoActivity_DynamicWithGps locator = locator().get();
    ListView nearby = locator.findViewById(R.id.searchbygps_listview);
    assertEquals("Maple Hollow;Orrin Falls;Tamsworth Creek;", names(nearby, R.id.storename_label));
    // The four padding spaces after each distance are removed before comparing.
    assertEquals("0.00 km;9.62 km;45.75 km;", names(nearby, R.id.storedistance_label).replace("    ", ""));
    Screen.screenshot(locator, "Locator");

    locator.findViewById(R.id.map_button).performClick();
    Intent map = next(locator);
    // The map intent carries the fix's latitude, and MapActivity.getStoreList then holds the
    // stores to draw.
    assertEquals(45.1, map.getDoubleExtra("lat", 0), 1e-9);
    assertEquals("101;102;103;", ids(MapActivity.getStoreList()));
    Screen.screenshot(Robolectric.buildActivity(MapActivity.class, map).setup().get(), "LocatorMap");

    // Pages 1, 2 and 3 are the city, postal code and name searches; the name search matches
    // "maple" in lower case.
    assertEquals("Orrin Falls;", search(locator, 1, R.id.searchbycity_cityname, R.id.searchbycity_listview, "Orrin Falls"));
    assertEquals("Tamsworth Creek;", search(locator, 2, R.id.searchbypostalcode_postalcode, R.id.searchbypostalcode_listview, "T8R"));
    assertEquals("Maple Hollow;", search(locator, 3, R.id.searchbyname_name, R.id.searchbyname_listview, "maple"));
    Screen.screenshot(locator, "LocatorByName");
  }

  /** The location refused: told so, and the nearby page lists the stores around the last or a default place. */
  @Test
  public void locatorRefusedTheLocationStillListsStores() {
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    start.findViewById(R.id.storesButton).performClick();
    StoreInfoActivity_DynamicWithGps locator = Robolectric.buildActivity(StoreInfoActivity_DynamicWithGps.class, next(start)).setup().get();
    // With no permission granted, the locator asks for it, and the request is recorded as its next
    // started intent.
    Intent ask = next(locator);
    // The reply denies both requested permissions, taking the locator's refused path.
    shadowOf(locator).receiveResult(ask, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
    assertEquals("GPS permission not granted.", ShadowToast.getTextOfLatestToast());
    ListView nearby = locator.findViewById(R.id.searchbygps_listview);
    // Even without a location, the nearby page lists all three stores.
    assertTrue(Screen.waitFor(() -> nearby.getCount() == 3, 10000));
  }

  /** A new process, the location allowed only after the first look (no fix then, the default place): the locator then uses the device's fix. */
  @Test
  public void locatorAllowedLateUsesTheDevicesLocation() throws Exception {
    // The field is static, so a location from an earlier test would otherwise stay; setting it to
    // null stands for a new process.
    Field known = StoreInfoActivity_DynamicWithGps.class.getDeclaredField("mLastKnownLocation");
    known.setAccessible(true);
    known.set(null, null); // a new process: no location known yet
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    start.findViewById(R.id.storesButton).performClick();
    StoreInfoActivity_DynamicWithGps locator = Robolectric.buildActivity(StoreInfoActivity_DynamicWithGps.class, next(start)).setup().get();
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(45.15);
    here.setLongitude(-75.1);
    Application app = RuntimeEnvironment.getApplication();
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // The fix and the permission are set only after the locator first looked, so only the late
    // grant path can find them.
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    Intent ask = next(locator);
    shadowOf(locator).receiveResult(ask, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
    locator.findViewById(R.id.map_button).performClick();
    // The map opens at the device's fix, 45.15, not at the default place.
    assertEquals(45.15, next(locator).getDoubleExtra("lat", 0), 1e-9);
    ListView nearby = locator.findViewById(R.id.searchbygps_listview);
    assertTrue(Screen.waitFor(() -> nearby.getCount() == 3 && !ShadowDialog.getLatestDialog().isShowing(), 10000)); // its search ends in this test
  }

  /** Favourites Maple Hollow and Tamsworth Creek picked in the locator, then My pharmacies after a new start of the app. */
  static ActivityController<MyStoresActivity> myStores() {
    ActivityController<StoreInfoActivity_DynamicWithGps> locator = locator();
    ListView nearby = locator.get().findViewById(R.id.searchbygps_listview);
    // Rows 0 and 2 are ticked as favourites.
    nearby.getChildAt(0).findViewById(R.id.storeselected_checkbox).performClick();
    nearby.getChildAt(2).findViewById(R.id.storeselected_checkbox).performClick();
    // Ending the locator before the new start leaves the favourites to the cache.
    locator.pause().stop().destroy();

    // A new start: the process is gone, the favourites are only in the cache, no refresh runs yet.
    Data.instance().setSelectedStoreList(new ArrayList<>());
    // No refresh runs now, so the refresh asserted below must come from this start.
    Data.instance().unsetAutoRefreshStoreList(null);
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    // The refresh on start gives the favourites back in the server's order.
    assertTrue(Screen.waitFor(() -> ids(Data.instance().getSelectedStoreInfoList()).equals("101;103;"), 10000));
    start.findViewById(R.id.myStoresButton).performClick();
    // The intent from the My pharmacies button is replayed to build the screen as the app would.
    return Robolectric.buildActivity(MyStoresActivity.class, next(start)).setup();
  }

  @Test
  public void myPharmaciesShowTheFavouritesWithHoursAndTheirButtons() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Telephony and the call permission are set before myStores builds the screens.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    ActivityController<MyStoresActivity> c = myStores();
    MyStoresActivity my = c.get();
    ListView list = my.findViewById(R.id.mystores_list);
    // Waits until the first row's offers button is shown before any row is read.
    assertTrue(Screen.waitFor(() -> list.getChildAt(0).findViewById(R.id.storeitem2_get_offers_button).isShown(), 10000));
    assertEquals("Maple Hollow;Tamsworth Creek;", names(list, R.id.storeitem2_name_label));
    String shown = Screen.texts(list);
    // Hours show one per day; Maple Hollow's "Mon-Fri" range fills five days.
    assertTrue(shown, shown.contains("Sunday\n9am-9pm\n9am-9pm\n9am-9pm\n9am-9pm\n9am-9pm\n10am-6pm\n11am-5pm\n"));
    assertTrue(shown, shown.contains("9am-6pm\n10am-4pm\n10am-4pm\n"));
    // Refill, sign in, flyers, new Rx, call centre, offers: all for Maple Hollow; new Rx only for Tamsworth Creek (options inactive).
    for (int row = 0; row < 2; ++row) {
      String visible = "";
      for (int id : ROW_BUTTONS)
        visible += list.getChildAt(row).findViewById(id).isShown() ? "1" : "0";
      // The first row shows all six buttons, "111111"; the second shows only the fourth, new Rx,
      // "000100".
      assertEquals(row == 0 ? "111111" : "000100", visible);
    }
    Screen.screenshot(my, "MyStores");

    View row = list.getChildAt(0);
    row.findViewById(R.id.storeitem2_phonenumber_label).performClick();
    // The tel: link holds only the digits of "(555) 010-1001".
    assertEquals("tel:5550101001", next(my).getDataString());
    row.findViewById(R.id.storeitem2_email_label).performClick();
    assertEquals("mailto:maplehollow@pharmacy.service.example", next(my).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
    row.findViewById(R.id.storeitem2_flyers).performClick(); // no browser here: the screen names the flyer it cannot open
    assertTrue(Screen.waitFor(() -> Screen.texts(my).contains("https://flyers.service.example/flyer?store=mh-101"), 10000));
    row.findViewById(R.id.storeitem2_actions_refill).performClick();
    // The refill opens on index 0, Maple Hollow's place among the favourites.
    assertEquals(0, next(my).getIntExtra("StoreIndex", -1));
    row.findViewById(R.id.storeitem2_actions_signin).performClick();
    assertTrue(next(my).getComponent().getClassName().endsWith("ExtendedSigninActivity"));
    row.findViewById(R.id.storeitem2_send_new_rx_button).performClick();
    assertEquals(Intent.ACTION_CHOOSER, next(my).getAction());
    row.findViewById(R.id.storeitem2_get_offers_button).performClick();
    assertEquals("5550101001", next(my).getStringExtra("storephone"));
    row.findViewById(R.id.storeitem2_call_1800_button).performClick();
    // The call centre button dials one fixed number, whichever store's row it is on.
    assertEquals("tel:+18665550100", next(my).getDataString());

    my.findViewById(R.id.map_button).performClick();
    Screen.screenshot(Robolectric.buildActivity(MapActivity.class, next(my)).setup().get(), "MyStoresMap");
    // The map shows only the two favourites, in their order.
    assertEquals("101;103;", ids(MapActivity.getStoreList()));
    // Tearing the screen down here ends its lifecycle within this test.
    c.pause().stop().destroy();
  }

  /** Favourites shown before their refresh came (stale names), the screen left and shown again: the refresh redraws them. */
  @Test
  public void myPharmaciesShownAgainGetTheRefreshedFavourites() throws Exception {
    Data.instance().setSelectedStoreList(new ArrayList<>());
    Data.instance().unsetAutoRefreshStoreList(null);
    StartTest.start(); // no favourites yet: no refresh runs
    StartTest.favourites("101", "103");
    ArrayList<StoreInfo> stale = new ArrayList<>();
    for (StoreInfo store : Data.instance().getSelectedStoreInfoList())
      stale.add(new StoreInfo(store.saveToString().replace(store.name(), "Old name")));
    Data.instance().setSelectedStoreList(stale);
    ActivityController<MyStoresActivity> c = Robolectric.buildActivity(MyStoresActivity.class).setup();
    ListView list = c.get().findViewById(R.id.mystores_list);
    assertEquals("Old name;Old name;", names(list, R.id.storeitem2_name_label));
    // The screen is left and shown again before the refresh starts, so the new names must come
    // from the refresh's result, not from the first show.
    c.pause().stop().restart().start().resume();
    // The refresh is started here by hand, after the screen is back.
    Data.instance().setAutoRefreshStoreList(RuntimeEnvironment.getApplication());
    assertTrue(Screen.waitFor(() -> names(list, R.id.storeitem2_name_label).equals("Maple Hollow;Tamsworth Creek;"), 10000));
  }

  /** A favourite shown without hours, then refreshed with them: its row shows the hours. */
  @Test
  public void myPharmaciesShowHoursThatCameWithARefresh() throws Exception {
    Data.instance().setSelectedStoreList(new ArrayList<>());
    Data.instance().unsetAutoRefreshStoreList(null);
    StartTest.start(); // no favourites yet: no refresh runs
    StartTest.favourites("101");
    ArrayList<StoreInfo> fresh = Data.instance().getSelectedStoreInfoList(), noHours = new ArrayList<>();
    // The saved JSON with hours and rawhours emptied stands for a favourite kept without hours.
    noHours.add(new StoreInfo(new JSONObject(fresh.get(0).saveToString()).put("hours", "").put("rawhours", "").toString()));
    Data.instance().setSelectedStoreList(noHours);
    ListView list = Robolectric.buildActivity(MyStoresActivity.class).setup().get().findViewById(R.id.mystores_list);
    // A store without hours has its hours block hidden.
    assertFalse(list.getChildAt(0).findViewById(R.id.storehours_layout).isShown());
    Data.instance().setSelectedStoreList(fresh); // as the refresh leaves it, and then announces
    // The screen redraws on this local broadcast; setting the list alone would not change the row.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("ACTION_SELECTEDINFO_LOADED"));
    assertTrue(Screen.waitFor(() -> list.getChildAt(0).findViewById(R.id.storehours_layout).isShown(), 10000));
  }

  /** Quick refill from a store's locator row and from its details opens the refill screen on that store, a favourite. */
  @Test
  public void quickRefillFromLocatorRowAndDetailsOpensOnThatStore() {
    ListView nearby = locator().get().findViewById(R.id.searchbygps_listview);
    // Favourites 101 and 102 make Orrin Falls, row 1 of the nearby list, the second favourite.
    StartTest.favourites("101", "102");
    nearby.getChildAt(1).findViewById(R.id.refillbutton).performClick();
    // The row's refill button opens on StoreIndex 1, its place among the favourites.
    assertEquals(1, next((Activity) nearby.getContext()).getIntExtra("StoreIndex", -1));
    StoreDetailsActivity orrin = details(nearby, 1);
    StartTest.tap(orrin, "Quick refill");
    // The refill screen names the store it opened on, so both ways reach Orrin Falls.
    assertTrue(StartTest.shows(StartTest.next(orrin, QuickRefillActivity.class), "Liberty Pharmacy Orrin Falls\n55 Millrace Avenue"));
  }

  /** On a short screen a ticked row scrolled away and back is still ticked, and the favourite is kept. */
  @Test
  @Config(qualifiers = "w360dp-h420dp")
  public void locatorTicksSurviveRecycledRows() {
    ActivityController<StoreInfoActivity_DynamicWithGps> c = locator();
    ListView nearby = c.get().findViewById(R.id.searchbygps_listview);
    nearby.getChildAt(0).findViewById(R.id.storeselected_checkbox).performClick(); // Maple Hollow
    // On this 420dp screen not every row fits, so selecting row 2 scrolls the first row out of
    // view and its view can be reused.
    nearby.setSelection(2);
    assertTrue(Screen.waitFor(() -> nearby.getFirstVisiblePosition() == 1, 2000));
    nearby.setSelection(0);
    assertTrue(Screen.waitFor(() -> nearby.getFirstVisiblePosition() == 0, 2000));
    // Back at the top, the row's box is ticked again, so a reused view must take its tick from the
    // data, not from the last store it showed.
    assertTrue(((CheckBox) nearby.getChildAt(0).findViewById(R.id.storeselected_checkbox)).isChecked());
    c.pause().stop().destroy();
    // Only Maple Hollow is kept as a favourite once the locator ends.
    assertEquals("101;", ids(Data.instance().getSelectedStoreInfoList()));
  }

  /** Favourites kept from an earlier start are refreshed from the server when the app starts. */
  @Test
  public void favouritesAreRefreshedFromTheServerAtStart() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ArrayList<StoreInfo> cached = new ArrayList<>();
    // The cached favourite has a stale name and both flags false.
    cached.add(new StoreInfo("{\"id\":\"102\",\"name\":\"Old name\",\"hours\":\"\",\"rawhours\":\"\",\"canrefill\":false,\"canlogin\":false}"));
    AppCache.saveSelectedStores(app, cached);
    Data.instance().unsetAutoRefreshStoreList(null);
    Robolectric.buildActivity(StartActivity.class).setup();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // no notifications
    // canRefill turning true shows the server's copy has replaced the cached one.
    assertTrue(Screen.waitFor(() -> Data.instance().getSelectedStoreInfoList().get(0).canRefill(), 10000));
    assertEquals("Liberty Pharmacy Orrin Falls", Data.instance().getSelectedStoreInfoList().get(0).name());
    // The refreshed favourite is also saved back to the cache for the next start.
    assertEquals("Liberty Pharmacy Orrin Falls", AppCache.loadSelectedStores(app).get(0).name());
  }

  @Test
  public void myPharmaciesWithoutFavouritesOfferTheLocator() {
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    start.findViewById(R.id.myStoresButton).performClick();
    // With no favourites, the home screen tells so and offers the locator in a dialog.
    assertTrue(Screen.texts(start).contains("No pharmacy selected"));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The positive button starts the locator, perhaps not at once, so the wait polls for the
    // started intent.
    assertTrue(Screen.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null, 10000));
    assertTrue(next(start).getComponent().getClassName().endsWith("StoreInfoActivity_DynamicWithGps"));
  }

  /**
   * Set by the text watcher in details when the services text changes off the main looper; the |=
   * keeps a single such change as true.
   */
  static boolean offMainThread = false;

  static StoreDetailsActivity details(ListView nearby, int row) {
    nearby.getChildAt(row).findViewById(R.id.storedetails_button).performClick();
    // Only created, so the watcher can be attached before start and resume load the services.
    ActivityController<StoreDetailsActivity> c = Robolectric.buildActivity(StoreDetailsActivity.class, next((Activity) nearby.getContext())).create();
    // The services come on a network thread; the screen must show them from the UI thread.
    ((TextView) c.get().findViewById(R.id.servicesoffered_label)).addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      public void afterTextChanged(Editable s) {
        offMainThread |= !Looper.getMainLooper().isCurrentThread();
      }
    });
    // The remaining lifecycle steps run after the watcher is in place, so every change to the
    // services text is seen.
    StoreDetailsActivity details = c.start().postCreate(null).resume().visible().get();
    assertTrue(Screen.waitFor(() -> Screen.texts(details).contains("Languages\nEnglish"), 10000));
    // Fails when any services text was set from a network thread.
    assertFalse(offMainThread);
    return details;
  }

  @Test
  public void storeDetailsShowServicesLanguagesOptionsAndLinks() throws Exception {
    ListView nearby = locator().get().findViewById(R.id.searchbygps_listview);
    StoreDetailsActivity maple = details(nearby, 0);
    assertTrue(Screen.waitFor(() -> maple.findViewById(R.id.storedetails_get_offers_button).isShown(), 10000));
    String shown = Screen.texts(maple);
    // The services keep the "\r\n" separators the server sends.
    for (String text : new String[] {"(555) 010-1001", "http://www.service.example/maple-hollow", "Quick refill\nSign in\nFlyers\nSend new Rx\nCall centre\nOffers\n",
        "Sunday\n11am-5pm", "Flu shots\r\nBlister packs\r\nFree delivery", "English, French"})
      assertTrue(text + " in\n" + shown, shown.contains(text));
    String social = "";
    for (int id : new int[] {R.id.facebook_button, R.id.twitter_button, R.id.linkedin_button, R.id.instagram_button})
      social += maple.findViewById(id).isShown() ? "1" : "0";
    // Facebook, Twitter and LinkedIn are shown and Instagram is not, giving "1101".
    assertEquals("1101", social);
    Screen.screenshot(maple, "StoreDetails");
    maple.findViewById(R.id.facebook_button).performClick();
    assertEquals("https://www.facebook.service.example/libertymaple", next(maple).getDataString());
    maple.findViewById(R.id.website_label).performClick();
    assertEquals("http://www.service.example/maple-hollow", next(maple).getDataString());
    maple.findViewById(R.id.storedetails_get_offers_button).performClick();
    assertEquals("5550101001", next(maple).getStringExtra("storephone"));
    maple.findViewById(R.id.map_button).performClick();
    Screen.screenshot(Robolectric.buildActivity(MapActivity.class, next(maple)).setup().get(), "StoreDetailsMap");
    // The details map shows only this store.
    assertEquals("101;", ids(MapActivity.getStoreList()));

    // Tamsworth Creek: no refill or sign-in, options inactive, hours given on lines, only a LinkedIn page.
    StoreDetailsActivity tamsworth = details(nearby, 2);
    shown = Screen.texts(tamsworth);
    // Tamsworth Creek's hours, "Mon-Fri" on one line and "Weekend" on the next, fill Friday to
    // Sunday.
    assertTrue(shown, shown.contains("+1 555 010 1003\nEmail\ntamsworth@pharmacy.service.example\nSend new Rx\nHours\n")
        && shown.contains("Friday\n9am-6pm\nSaturday\n10am-4pm\nSunday\n10am-4pm\nServices\nFlu shots\r\n\nLanguages\nEnglish\n"));
    // Only the LinkedIn button of the two checked is shown.
    assertTrue(tamsworth.findViewById(R.id.linkedin_button).isShown() && !tamsworth.findViewById(R.id.facebook_button).isShown());
    Screen.screenshot(tamsworth, "StoreDetails103");
  }
}
