/*
 * Tests the two sources of the store list, chosen by the config_store_source string: resources
 * (Fixed) or a server query (Dynamic), checking what the store screens show and launch. They also
 * check the app cache that carries stores across starts, the lifetime of cached entries, and how
 * fetch failures reach a StoreInfoDelegate. The last test parses server rows and round-trips them
 * through their saved string. Strings overrides single resource strings for a test. start()
 * empties the shared Data singleton before each simulated launch, and shippedSetting restores the
 * shipped strings and config afterwards, so singleton state does not carry from one test into the
 * next.
 */
package com.evrira.pharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AppCache;
import com.evrira.pharmacy.model.AppConfig;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.model.StoreInfoDelegate;
import com.evrira.pharmacy.ui.StartActivity;
import com.evrira.pharmacy.ui.StoreInfoActivity;
import com.evrira.pharmacy.ui.StoreInfoActivity_Dynamic;
import com.evrira.pharmacy.ui.StoreInfoActivity_DynamicWithGps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** Store lists from resources (Fixed) and from the server (Dynamic), refreshed and cached across starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp", shadows = StoreSourceTest.Strings.class)
public class StoreSourceTest {

  /** String resources as the app reads them, with some of them set otherwise by a test. */
  @Implements(Resources.class)
  public static class Strings extends ShadowResources {
    /**
     * Keyed by resource id and static, so a test writes here and every Resources shadow reads it;
     * shippedSetting clears it, or an override would reach the next test.
     */
    static final Map<Integer, String> set = new HashMap<>();
    @RealObject Resources real;

    @Implementation
    protected String getString(int id) {
      // Only overridden ids get the test value; any other id falls through to the real resource
      // text, so putting "Fixed" under config_store_source changes that one string and nothing
      // else.
      return set.containsKey(id) ? set.get(id) : real.getText(id).toString();
    }
  }

  final Application app = RuntimeEnvironment.getApplication();

  /** A new start of the app in the given setting: no stores in memory, no refresh running. */
  StartActivity start(String source) {
    // The override goes in before StartActivity is built, because the setting is read while the
    // activity is set up.
    Strings.set.put(R.string.config_store_source, source);
    // Emptying the stores and favourites in memory and stopping the refresh stands for a new
    // process; otherwise stores loaded by an earlier test would be shown and the Dynamic case
    // would not need to fetch.
    Data.instance().setStoreInfoList(new ArrayList<>());
    Data.instance().setSelectedStoreList(new ArrayList<>());
    Data.instance().unsetAutoRefreshStoreList(null);
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // no notifications
    return start;
  }

  @After
  public void shippedSetting() {
    // Clearing the overrides first lets the two loads below read the shipped strings again,
    // including the store source and query URL that tests replace.
    Strings.set.clear();
    Data.instance().unsetAutoRefreshStoreList(null);
    Data.instance().setStoreInfoList(new ArrayList<>());
    Data.instance().loadConfig(app);
    AppConfig.instance().load(app);
  }

  static Intent next(StartActivity start) {
    // Each call takes the next intent the activity started, so asking twice after one click gives
    // nothing the second time.
    return shadowOf(start).getNextStartedActivity();
  }

  @Test
  public void fixedStoresComeFromTheResources() throws Exception {
    StartActivity start = start("Fixed");
    // In the Fixed setting the stores button opens StoreInfoActivity; its intent is passed to
    // buildActivity so the screen starts as the app would start it.
    start.findViewById(R.id.storesButton).performClick();
    StoreInfoActivity stores = Robolectric.buildActivity(StoreInfoActivity.class, next(start)).setup().get();
    String shown = Screen.texts(stores);
    // The hours text keeps the tab after "Mon-Fri:" as the resources hold it, and a blank line
    // separates the first store from the second.
    assertTrue(shown, shown.contains("Liberty Pharmacy Main Street\n12 Main Street, Springfield\n(555) 201-1000\nEmail the store\nHours\n"
        + "Mon-Fri:\t 9am to 6pm Sat: 10am to 4pm Sun: Closed\n\nLiberty Pharmacy Harbour\n4 Harbour Road, Portsmouth\n(555) 202-2000\n"));
    Screen.screenshot(stores, "StoreInfoFixed");
    ListView list = stores.findViewById(R.id.storeinfo_list);
    // The email link opens through a chooser, so the mailto address sits in the wrapped
    // EXTRA_INTENT, not in the chooser's own data.
    list.getChildAt(1).findViewById(R.id.storeemail).performClick();
    assertEquals("mailto:harbour@pharmacy.service.example", shadowOf(stores).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
    list.getChildAt(1).performClick(); // the row: quick refill at that store
    Intent refill = shadowOf(stores).getNextStartedActivity();
    assertTrue(refill.getComponent().getClassName().endsWith("QuickRefillActivity"));
    // StoreIndex is the tapped row's position: 1 for the second store.
    assertEquals(1, refill.getIntExtra("StoreIndex", -1));
  }

  /** The Dynamic list started by its intent in a new process (the favourite only in the cache) shows the favourite ticked. */
  @Test
  public void dynamicListTicksTheCachedFavourite() {
    start("DynamicWithLocation");
    StartTest.favourites("101", "102");
    // A copy of only the first store, saved below as the sole favourite in the cache.
    ArrayList<StoreInfo> favourite = new ArrayList<>(Data.instance().getStoreInfoList().subList(0, 1));
    AppCache.saveSelectedStores(app, favourite);
    // With the in-memory favourites emptied, only the cache holds the favourite, so a ticked box
    // shows that the list reads the cache.
    Data.instance().setSelectedStoreList(new ArrayList<>());
    ListView list = Robolectric.buildActivity(StoreInfoActivity_Dynamic.class).setup().get().findViewById(R.id.store_listview);
    String ticked = "";
    for (int i = 0; i < 2; ++i)
      ticked += ((CheckBox) list.getChildAt(i).findViewById(R.id.storeselected_checkbox)).isChecked() ? "1" : "0";
    // One character per row, "1" when ticked: the first store is ticked and the second is not.
    assertEquals("10", ticked);
  }

  @Test
  public void dynamicStoresComeFromTheServerAndAreCachedAcrossStarts() throws Exception {
    StartActivity start = start("Dynamic");
    // The Dynamic setting fetches on start; waitFor polls for up to 10000 ms until the three
    // server stores are in memory.
    assertTrue(Screen.waitFor(() -> Data.instance().getStoreInfoList().size() == 3, 10000));
    // The fetched stores are already cached under the "AllStore" key, in the server's order.
    assertEquals("101;102;103;", StoresTest.ids(AppCache.loadStores(app, "AllStore")));
    start.findViewById(R.id.storesButton).performClick();
    // In this setting the stores button opens MyStoresActivity, not the store list.
    assertTrue(next(start).getComponent().getClassName().endsWith("MyStoresActivity"));
    StoreInfoActivity_Dynamic list = Robolectric.buildActivity(StoreInfoActivity_Dynamic.class).setup().get();
    assertEquals("Maple Hollow;Orrin Falls;Tamsworth Creek;", StoresTest.names(list.findViewById(R.id.store_listview), R.id.storename_label));
    Screen.screenshot(list, "StoreInfoDynamic");

    // In this setting each page of the locator lists all the stores.
    StoreInfoActivity_DynamicWithGps locator = Robolectric.buildActivity(StoreInfoActivity_DynamicWithGps.class).setup().get();
    ((ViewPager) locator.findViewById(R.id.search_pager)).setCurrentItem(1);
    // Page 1 of the pager is the city search; here it fills with all three stores without any
    // query typed.
    ListView city = locator.findViewById(R.id.searchbycity_listview);
    assertTrue(Screen.waitFor(() -> city.getCount() == 3, 10000));
    Screen.screenshot(locator, "LocatorDynamic");

    // The next start has the stores from the cache before the server answers: no loading.
    Data.instance().setStoreInfoList(new ArrayList<>());
    // Built on an emptied list, so the stores it has can only come from the cache.
    StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
    assertFalse(Screen.texts(again).contains("Loading store information"));
    assertEquals("101;102;103;", StoresTest.ids(Data.instance().getStoreInfoList()));
    // Data.loadConfig, with which each start begins, reads the same cache.
    Data.instance().setStoreInfoList(new ArrayList<>());
    // Called with the activity as context; it must still find the entry saved under the
    // application context.
    Data.instance().loadConfig(again);
    assertEquals("101;102;103;", StoresTest.ids(Data.instance().getStoreInfoList()));
  }

  @Test
  public void cachedStoresLastTheirLifetime() throws Exception {
    ArrayList<StoreInfo> stores = new ArrayList<>();
    stores.add(new StoreInfo("1", "One", "1 Main Street", "", "555", "555", "", ""));
    // Saved with a lifetime of 60, the entry loads back at once.
    AppCache.saveStores(app, "AllStore", 60, stores);
    assertEquals("1;", StoresTest.ids(AppCache.loadStores(app, "AllStore")));
    // A lifetime of 0 makes the same entry read as expired, so loadStores gives an empty list and
    // ids gives "".
    AppCache.saveStores(app, "AllStore", 0, stores);
    assertEquals("", StoresTest.ids(AppCache.loadStores(app, "AllStore")));
  }

  @Test
  public void storeListFailuresReachTheDelegate() {
    // Each case pairs a query URL with the expected start of "tag code message": a server answer
    // that asks for coordinates, a missing page, a document that is not a store list, and a
    // refused connection.
    String[][] cases = {{"https://stores.service.example/stores/search.php", "7 0 lat and lng are needed"},
        {"https://stores.service.example/stores/none.php", "7 404 Server error"},
        {"http://pharmacy-images.example/offers/spring.png", "7 500 Bad document: "},
        {"https://127.0.0.1:1/", "7 503 Failed to connect"}};
    for (String[] c : cases) {
      Strings.set.put(R.string.storelistquery, c[0]);
      // loadConfig is called again after each override, or the query URL from the previous case
      // would stay in use.
      Data.instance().loadConfig(app);
      // A one-element array, so the anonymous delegate can write a result the lambda below reads.
      String[] failed = {null};
      Data.instance().loadStoreInfo(app, 7, new StoreInfoDelegate() {
        public void onInfoLoaded(ArrayList<StoreInfo> list, int tag) {
          // A success after a failure prefixes the text with "then", so the startsWith check below
          // fails.
          failed[0] = "then an empty list after " + failed[0];
        }
        public void onInfoLoadProgress(StoreInfo store, int tag) {}
        public void onInfoLoadFailed(String message, int code, int tag) {
          failed[0] = tag + " " + code + " " + message;
        }
      });
      assertTrue(c[0], Screen.waitFor(() -> failed[0] != null, 10000));
      // A condition that never holds makes this a plain 300 ms wait, giving a late onInfoLoaded
      // time to arrive before the check.
      Screen.waitFor(() -> false, 300);
      assertTrue(failed[0], failed[0].startsWith(c[1]));
    }
  }

  /** A store row as the server sends it: child elements named as StoreInfo reads them. */
  static StoreInfo row(String... fields) throws Exception {
    // Builds "<row><id>101</id>...</row>" from name/value pairs, so fields must come in pairs or
    // the loop reads past the array's end.
    String xml = "<row>";
    for (int i = 0; i < fields.length; i += 2)
      xml += "<" + fields[i] + ">" + fields[i + 1] + "</" + fields[i] + ">";
    // Values go in unescaped, so markup in a value, such as the list in user2, parses as child
    // elements.
    return new StoreInfo(DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream((xml + "</row>").getBytes("UTF-8"))).getDocumentElement());
  }

  static String describe(StoreInfo s) {
    // Joins fields with "|", except the four flags, which run together: refill, login, pickup
    // only, new Rx, as in "truetruefalsetrue".
    return s.id() + "|" + s.name() + "|" + s.getHoursArray() + "|" + s.rawHours() + "|" + s.phoneAsStoreId() + "|" + s.canRefill() + s.canLogin() + s.pickupOnly() + s.isNewRxSendingPossible() + "|" + s.facebookUrl() + "|" + s.twitterUrl() + "|" + s.linkedinUrl()
        + "|" + s.refillTitle() + "|" + s.distance() + "|" + s.website() + "|" + s.getFlyerUrl("https://flyers/%s", "") + "|" + s.location().getLatitude();
  }

  @Test
  public void storesAreReadFromServerRowsAndSurviveTheirSavedString() throws Exception {
    StoreInfo[] stores = {
        row("id", "101", "name", "Maple", "address1", "1 Elm St", "address2", "Unit 4", "city", "Maple Hollow", "state", "NR", "zip", "T9Q",
            "telephone", "(555) 010-1001", "email", "m@x", "user1", "Y", "user3", "y", "user7", "Y", "user10", "Y", "user4", "Y", "user6", "mh-101",
            "user5", "#Facebook=https://fb/m#Twitter=https://tw/m#RefillTitle=Refills", "user8", "45.1", "user9", "-75.2", "distance", "3.456", "website", "www.m",
            "user2", "<ul><li>Mon-Fri: 9am to 9pm</li><li>Sat: 10am to 6pm</li><li>Sun: 11am to 5pm</li></ul>"),
        row("id", "102", "name", "Orrin", "address1", "55 Mill Ave", "city", "Orrin Falls", "state", "NR", "zip", "T9Q", "telephone", "+1 555 010 1002",
            "user1", "N", "user4", "https://flyers/orrin", "user8", "45.15", "user9", "-75.1", "user2", "Mon-Fri: 8am to 8pm ^Sat: 9am to 5pm ^Sun: closed"),
        row("id", "103", "telephone", "555-010-1003", "user5", "#linkedin=https://li/t", "user8", "45.4", "user9", "-75.6",
            "user2", "Mon-Fri: 9am to 6pm\nWeekend: 10am to 4pm"),
        row("id", "104", "telephone", "555", "user8", "1", "user9", "2", "user2", "Mon-Thu: 9 am to 5 pm Fri: 9am to 9pm Sat: 10am to 1pm Sun: CLOSED")};
    String[] expected = {
        "101|Maple|[9am-9pm, 9am-9pm, 9am-9pm, 9am-9pm, 9am-9pm, 10am-6pm, 11am-5pm]| Mon-Fri: 9am to 9pm  Sat: 10am to 6pm  Sun: 11am to 5pm |5550101001|"
            + "truetruefalsetrue|https://fb/m|https://tw/m||Refills|3.46 km    |http://www.m|https://flyers/mh-101|45.1",
        "102|Orrin|[8am-8pm, 8am-8pm, 8am-8pm, 8am-8pm, 8am-8pm, 9am-5pm, closed]|Mon-Fri: 8am to 8pm \nSat: 9am to 5pm \nSun: closed|5550101002|"
            + "falsefalsetruefalse|||||null||https://flyers/orrin|45.15",
        "103||[9am-6pm, 9am-6pm, 9am-6pm, 9am-6pm, 9am-6pm, 10am-4pm, 10am-4pm]|Mon-Fri: 9am to 6pm\nWeekend: 10am to 4pm|5550101003|"
            + "falsefalsetruefalse|||https://li/t||null|||45.4",
        "104||[9am-5pm, 9am-5pm, 9am-5pm, 9am-5pm, 9am-9pm, 10am-1pm, CLOSED]|Mon-Thu: 9 am to 5 pm Fri: 9am to 9pm Sat: 10am to 1pm Sun: CLOSED|555|"
            + "falsefalsetruefalse|||||null|||1.0"};
    for (int i = 0; i < stores.length; ++i) {
      assertEquals(expected[i], describe(stores[i]));
      // The second check rebuilds each store from saveToString, so the saved form must keep every
      // field describe reads.
      assertEquals(expected[i], describe(new StoreInfo(stores[i].saveToString())));
    }
    // Empty elements read as empty; a delivery attribute of 0 makes the store pickup only.
    StoreInfo store = new StoreInfo(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
        "<row delivery=\"0\"><id>105</id><address2/><website></website><user7>Y</user7></row>".getBytes("UTF-8"))).getDocumentElement());
    // The empty website element reads as "", and delivery="0" makes the store pickup only.
    assertEquals("105||true", store.id() + "|" + store.website() + "|" + store.pickupOnly());
  }
}
