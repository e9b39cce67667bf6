/*
 * Drives the store list, prescription list, prescription detail and drug information screens under
 * Robolectric, reusing SigninTest's helpers to sign in, wait for each started activity and match
 * the texts shown. The helpers chain: signIn returns the StoreList, check ticks rows and presses
 * its button, and next or open builds the activity that press started. Prescription is also tested
 * alone, built from a detached DOM element, and the list adapter's mapping of positions to
 * sections and prescription indexes is rendered as a string. The failure test changes the server
 * and code held by the Data singleton and restores both in finally, so later tests in the same JVM
 * see the original values.
 */
package com.evrira.pharmacy;

import static com.evrira.pharmacy.SigninTest.click;
import static com.evrira.pharmacy.SigninTest.next;
import static com.evrira.pharmacy.SigninTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ListView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.Prescription;
import com.evrira.pharmacy.model.Store;
import com.evrira.pharmacy.ui.DrugInfoActivity;
import com.evrira.pharmacy.ui.PrescriptionDetailActivity;
import com.evrira.pharmacy.ui.PrescriptionList;
import com.evrira.pharmacy.ui.PrescriptionListAdapter;
import com.evrira.pharmacy.ui.StoreList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;

/** Choose stores, prescriptions by store, details with the drug image, drug information. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
public class PrescriptionsTest {

  /**
   * Marks each given row checked, then presses the button, and returns the same StoreList so calls
   * can chain; with no rows given, the button is pressed with nothing checked.
   */
  static StoreList check(StoreList s, int... stores) {
    ListView list = s.findViewById(R.id.storelist_listview);
    for (int i : stores)
      list.setItemChecked(i, true);
    click(s, R.id.storelist_button);
    return s;
  }

  /** Ann's prescriptions at the stores checked (0 Maple Hollow, 1 Orrin Falls). */
  static ActivityController<PrescriptionList> prescriptions(int... stores) {
    // Returns the controller rather than the activity, so callers can still drive the list's
    // lifecycle; the tests here only call get().
    return SigninTest.open(check(SigninTest.signIn(), stores), PrescriptionList.class);
  }

  /** The details of the prescription at a row of the list. */
  static PrescriptionDetailActivity details(PrescriptionList p, int row) {
    ((ListView) p.findViewById(R.id.prescription_listview)).getChildAt(row).findViewById(R.id.details_button).performClick();
    // The row counts the list's children with the section headers included, so with two stores
    // checked row 0 is the first store's header and row 1 is its first prescription.
    return next(p, PrescriptionDetailActivity.class);
  }

  @Test
  public void chosenStoresShowPrescriptionsByStoreDetailsAndDrugInfo() throws Exception {
    // Pressing the button with no store checked keeps the store list on screen with a message
    // instead of starting the prescription list.
    StoreList s = check(SigninTest.signIn());
    shows(s, "No pharmacy selected");
    // Rows 0 and 1 are checked on the same StoreList, and the press now starts the prescription
    // list.
    PrescriptionList p = next(check(s, 0, 1), PrescriptionList.class);
    StringBuilder rows = new StringBuilder();
    // Only store headers, Rx numbers, states and the no-repeats line are kept, joined by '|', so
    // one assertion checks both their order and which section each falls under.
    for (String line : Screen.texts(p).split("\n"))
      if (line.matches("Liberty Pharmacy .*|Rx#: .*|Active|Inactive|No repeats .*"))
        rows.append(line).append('|');
    // The first store holds two active prescriptions; the second holds an inactive one with no
    // repeats left, followed by an active one.
    assertEquals("Liberty Pharmacy Maple Hollow|Rx#: 3100101|Active|Rx#: 3100102|Active|Liberty Pharmacy Orrin Falls|"
        + "Rx#: 3100103|Inactive|No repeats left; ask your doctor for a new prescription.|Rx#: 3100104|Active|", rows.toString());
    Screen.screenshot(p, "PrescriptionList");

    // The drug image loads asynchronously, so waitFor keeps running the main looper until a
    // drawable is set, for up to 10 s.
    PrescriptionDetailActivity d = details(p, 1);
    ImageView image = d.findViewById(R.id.drug_image);
    assertTrue(Screen.waitFor(() -> image.getDrawable() != null, 10000));
    // shows matches a substring of the collected texts, so these lines must appear next to each
    // other in view order.
    shows(d, "Amoxilane 500 mg\nRx#:  5001\nDate:  2024-03-02\nDr. Lena Marsh\nRepeats: 2\nActive\n");
    Screen.screenshot(d, "PrescriptionDetailActivity");
    click(d, R.id.drug_info_link);
    DrugInfoActivity i = next(d, DrugInfoActivity.class);
    shows(i, "Uses\nTreats infections caused by bacteria.\nHow to take it\n");
    Screen.screenshot(i, "DrugInfoActivity");

    // The list activity is still set up, and next consumed the earlier intent, so this reads only
    // the start caused by the new click.
    d = details(p, 2);
    shows(d, "Lisinor 10 mg");
    // This drug has no image and no drug information, so the link shows a message and the detail
    // screen stays.
    shows(d, "No image available");
    click(d, R.id.drug_info_link);
    shows(d, "No drug information for this drug");
  }

  /**
   * Takes name and value pairs, for example rx("state", "1") gives an element row with state="1";
   * rx() gives a row with no attributes, which checks the defaults.
   */
  static Prescription rx(String... attributes) throws Exception {
    Element row = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("row");
    for (int i = 0; i < attributes.length; i += 2)
      row.setAttribute(attributes[i], attributes[i + 1]);
    return new Prescription(row);
  }

  @Test
  public void prescriptionStateRefillableAndValidity() throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    // Pairs of a state attribute and the text expected for it: an empty value and "0" both show
    // Active, and "5" shows an empty text.
    String[] names = {"", "Active", "0", "Active", "1", "Inactive", "2", "On hold", "3", "Transferred", "4", "Cancelled", "5", ""};
    for (int i = 0; i < names.length; i += 2)
      assertEquals(names[i + 1], rx("state", names[i]).getStateToDisplay(c));
    // N in either case turns refilling off; Y or a missing attribute leaves it on, and the state
    // colour follows, red when off and green when on.
    assertFalse(rx("refillable", "N").refillable() || rx("refillable", "n").refillable());
    assertTrue(rx("refillable", "Y").refillable() && rx().refillable());
    assertEquals(c.getColor(R.color.red_color), rx("refillable", "N").getStateColorToDisplay(c));
    assertEquals(c.getColor(R.color.green_color), rx().getStateColorToDisplay(c));
    // A prescription is valid only with a non-empty rxnumber; an empty or missing one is invalid.
    assertTrue(rx("rxnumber", "3100101").isValid());
    assertFalse(rx("rxnumber", "").isValid() || rx().isValid());
  }

  /** The list's rows: S and the store of a section (- for none), else the prescription's index. */
  static String layout(PrescriptionList p) {
    PrescriptionListAdapter a = (PrescriptionListAdapter) ((ListView) p.findViewById(R.id.prescription_listview)).getAdapter();
    StringBuilder b = new StringBuilder();
    // The loop runs to getCount() inclusive, so the last token records how the adapter answers one
    // position past its end, which is expected as a section with no store.
    for (int i = 0; i <= a.getCount(); i++) {
      Store s = a.findStoreAt(i);
      // positionToIndex counts prescriptions across sections, so with two stores of two
      // prescriptions each the indexes read 0 1, then 2 3.
      b.append(a.isSectionAt(i) ? "S" + (s == null ? "-" : s.id()) : a.positionToIndex(i)).append(' ');
    }
    return b.toString();
  }

  @Test
  public void listSectionsPositionsAndStores() {
    assertEquals("S101 0 1 S102 2 3 S- ", layout(prescriptions(0, 1).get()));
    // With only the second store checked, its two prescriptions take indexes 0 and 1.
    assertEquals("S102 0 1 S- ", layout(prescriptions(1).get()));
    // Data now holds the list from the latest load, so index 0 is the second store's first
    // prescription.
    assertEquals("3100103", Data.instance().prescriptionAt(0).rxnumber());
  }

  @Test
  public void profileHandlesErrorDocumentHttpFailureAndBadDocument() {
    StoreList s = SigninTest.signIn();
    ((ListView) s.findViewById(R.id.storelist_listview)).setItemChecked(0, true);
    ((ListView) s.findViewById(R.id.storelist_listview)).setItemChecked(1, true);
    // Rows are checked directly, not through check, so the button is pressed only after the server
    // changes; the originals are saved for the finally block.
    String server = Data.instance().getServer(), code = Data.instance().getCode();
    try {
      // A path the server answers with HTTP not found: the status text is shown as the error.
      Data.instance().setServer("https://pharmacy.service.example/none");
      click(s, R.id.storelist_button);
      shows(s, "Error\nNot Found\n");
      // This page is not a single XML document, so the XML parser's message is what appears.
      Data.instance().setServer("https://pharmacy.service.example/erefill/agreement#");
      click(s, R.id.storelist_button);
      shows(s, "Error\nThe markup in the document following the root element must be well-formed.\n");
      Data.instance().setServer(server);
      // With the original server and this code, each checked store comes back empty: its section
      // shows a no-prescriptions line, and the layout holds only section tokens.
      Data.instance().setCode("LIB-0000");
      click(s, R.id.storelist_button);
      PrescriptionList p = next(s, PrescriptionList.class);
      shows(p, "Liberty Pharmacy Maple Hollow\nHas no prescriptions on file\nLiberty Pharmacy Orrin Falls\nHas no prescriptions on file\n");
      assertEquals("S101 S102 S- ", layout(p));
    } finally {
      Data.instance().setServer(server);
      Data.instance().setCode(code);
    }
  }
}
