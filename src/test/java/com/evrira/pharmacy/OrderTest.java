package com.evrira.pharmacy;

import static com.evrira.pharmacy.SigninTest.click;
import static com.evrira.pharmacy.SigninTest.next;
import static com.evrira.pharmacy.SigninTest.open;
import static com.evrira.pharmacy.SigninTest.shows;
import static com.evrira.pharmacy.SigninTest.started;
import static com.evrira.pharmacy.SigninTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.ui.OrderActivity;
import com.evrira.pharmacy.ui.OrderResultActivity;
import com.evrira.pharmacy.ui.PrescriptionList;
import com.evrira.pharmacy.ui.StoreList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Order refills of chosen prescriptions, and the results. Orders Rx 3100102 and 3100104. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
public class OrderTest {

  /** Taps the rows (as placed in the list: Rx 3100101, 3100102 at 1, 2; 3100103, 3100104 at 4, 5), then Order. */
  static void order(PrescriptionList p, int... rows) {
    ListView list = p.findViewById(R.id.prescription_listview);
    // Each tapped row is passed as both its position and its id.
    for (int row : rows)
      list.performItemClick(list.getChildAt(row), row, row);
    click(p, R.id.order_button);
  }

  static void yes(PrescriptionList p, String question) {
    shows(p, question);
    // This taps the positive button of the latest alert dialog, accepting the question just
    // checked.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  static String records(String from) throws Exception {
    String records = StandInServerListener.records();
    // from must be in the records: with it absent, lastIndexOf gives -1 and substring throws
    // StringIndexOutOfBoundsException.
    return records.substring(records.lastIndexOf(from));
  }

  @Test
  public void orderAtTwoStoresThenBackToReloadedListAndOrderAgain() throws Exception {
    ActivityController<PrescriptionList> pc = PrescriptionsTest.prescriptions(0, 1);
    PrescriptionList p = pc.get();
    // Rows 2, 4 and 5 span both stores, which brings up the confirm dialog; the result lists only
    // Rx 3100102 and 3100104.
    order(p, 2, 4, 5);
    yes(p, "more than one pharmacy");
    ActivityController<OrderActivity> oc = open(p, OrderActivity.class);
    // The list is paused and stopped as it would be behind OrderActivity, so returning later goes
    // through restart and resume.
    pc.pause().stop();
    OrderActivity o = oc.get();
    shows(o, "Pickup\nEmail\nann.wexley@mail.service.example\n");
    // This two-store order offers one shipping method, so it goes out as pickup (P).
    assertEquals(1, ((Spinner) o.findViewById(R.id.shippingMethod)).getCount());
    type(o, R.id.instructionsText, "Call when ready");
    Screen.screenshot(o, "OrderActivity");
    click(o, R.id.order_button);
    OrderResultActivity r = next(o, OrderResultActivity.class);
    oc.pause().stop();
    shows(r, "Rx#: 3100102\nLiberty Pharmacy Maple Hollow\nOrdered\nRx#: 3100104\nLiberty Pharmacy Orrin Falls\nOrdered\n");
    Screen.screenshot(r, "OrderResultActivity");
    // Each store gets its own order line with its own rxids, and the delivery address and note are
    // repeated in both.
    assertEquals("order card=1000001 store=101 rxids=5002 ordered=5002 pickupdelivery=P email=ann.wexley@mail.service.example"
        + " deladdress=Canada NR Maple Hollow 12 Birchwood Lane Unit 3  note=Call when ready\norder card=1000001 store=102 rxids=5004"
        + " ordered=5004 pickupdelivery=P email=ann.wexley@mail.service.example deladdress=Canada NR Maple Hollow 12 Birchwood Lane Unit 3 "
        + " note=Call when ready\n", records("order card=1000001 store=101 rxids=5002 ordered=5002"));

    click(r, R.id.back_to_prescriptionlist_button);
    // Resuming the order screen after the back button must find both it and the result screen
    // finishing.
    oc.restart().resume();
    assertTrue(r.isFinishing() && o.isFinishing());
    pc.restart().resume();
    shows(p, "Metforan 500 mg");
    click(p, R.id.order_button);
    // With no row checked, Order shows a prompt instead of opening OrderActivity.
    shows(p, "Please check at least one prescription.");
    order(p, 2);
    o = next(p, OrderActivity.class);
    ((Spinner) o.findViewById(R.id.shippingMethod)).setSelection(1);
    click(o, R.id.order_button);
    // Rx 3100102 was ordered in the first round, so the result reads Already ordered and the
    // record's ordered= field is empty.
    shows(next(o, OrderResultActivity.class), "Rx#: 3100102\nLiberty Pharmacy Maple Hollow\nAlready ordered\n");
    // Records from the last "order card=" cover only this latest order.
    assertTrue(records("order card=").startsWith("order card=1000001 store=101 rxids=5002 ordered= pickupdelivery=D "));
  }

  @Test
  public void autoorderOrdersTheRefillablePrescriptions() {
    StoreList s = PrescriptionsTest.check(SigninTest.signIn(), 0, 1);
    // PrescriptionList is built from the intent StoreList started, plus the autoorder flag; it
    // must start the next screen with the indexes of the prescriptions to order.
    PrescriptionList p = Robolectric.buildActivity(PrescriptionList.class, started(s).putExtra("autoorder", true)).setup().get();
    int[] indexes = started(p).getIntArrayExtra("prescriptionIndexes");
    // The indexes are sorted so the check does not depend on the order they were sent in.
    Arrays.sort(indexes);
    assertEquals("[0, 1, 3]", Arrays.toString(indexes));
  }

  /** Each store's order fails (HTTP failure, bad document, error document): failed rows with the message, for both stores. */
  @Test
  public void orderFailuresShowFailedRows() throws Exception {
    PrescriptionList p = PrescriptionsTest.prescriptions(0, 1).get();
    // Server and code are saved so the finally block can restore them for later tests.
    String server = Data.instance().getServer(), code = Data.instance().getCode();
    // Each row holds a server address, a code and the message both failed rows must show: a
    // missing page, a document that is not well-formed, and a code the server rejects.
    String[][] failures = {{"https://pharmacy.service.example/none", code, "Not Found"},
        {"https://pharmacy.service.example/erefill/agreement#", code, "The markup in the document following the root element must be well-formed."},
        {server, "LIB-0000", "Invalid card or PIN"}};
    // Rows 1 and 5 are Rx 3100101 and 3100104 at different stores, so the confirm dialog appears
    // in each round.
    order(p, 1, 5);
    try {
      for (String[] failure : failures) {
        yes(p, "more than one pharmacy");
        OrderActivity o = next(p, OrderActivity.class);
        Data.instance().setServer(failure[0]);
        Data.instance().setCode(failure[1]);
        click(o, R.id.order_button);
        OrderResultActivity r = next(o, OrderResultActivity.class);
        shows(r, "Rx#: 3100101\nLiberty Pharmacy Maple Hollow\n" + failure[2] + "\nRx#: 3100104\nLiberty Pharmacy Orrin Falls\n" + failure[2] + "\n");
        Screen.screenshot(r, "OrderResultActivity-failed");
        // Clicking Order on the list again, with the same rows checked, brings up the next round's
        // confirm dialog.
        click(p, R.id.order_button);
      }
    } finally {
      // Restoring here keeps a failing round from leaving a bad server or code for other tests.
      Data.instance().setServer(server);
      Data.instance().setCode(code);
    }
  }
}
