/*
 * Exercises quick refill through its screen and through Data.refill directly, using StartTest's
 * helpers for starting screens, picking favourite stores, typing, tapping and reading the server's
 * action records. The screen test picks two favourites, so the location spinner offers both,
 * switches to the second and orders two Rx numbers, then checks both the per-number results shown
 * and the line the server recorded. The second test passes a callback to Data.refill and checks
 * the error text and the per-number results it keeps after each failure. The server address held
 * in Data is restored in finally.
 */
package com.evrira.pharmacy;

import static com.evrira.pharmacy.StartTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.RefillDelegate;
import com.evrira.pharmacy.ui.QuickRefillActivity;
import com.evrira.pharmacy.ui.QuickRefillResultActivity;
import com.evrira.pharmacy.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** Quick refill by Rx numbers (orders Rx 3100105), and Data's answers to a refill that goes wrong. */
@RunWith(RobolectricTestRunner.class)
public class QuickRefillTest {

  @Test
  public void quickRefillOrdersByRxNumberAtTheChosenPharmacy() {
    StartActivity start = start();
    // Saving these two stores as the selected favourites gives the location spinner these two
    // entries, in this order.
    favourites("101", "102");
    start.findViewById(R.id.gotoRefillButton).performClick();
    QuickRefillActivity refill = next(start, QuickRefillActivity.class);
    Spinner stores = refill.findViewById(R.id.locationSpinner), delivery = refill.findViewById(R.id.deliverySpinner);
    assertTrue(shows(refill, "Liberty Pharmacy Maple Hollow\n210 Orchard Street Suite 4\nMaple Hollow refills"));
    // The first store offers two delivery choices, while the second is pickup only and offers one.
    assertEquals(2, delivery.getCount());
    stores.setSelection(1);
    assertTrue(shows(refill, "Liberty Pharmacy Orrin Falls\n55 Millrace Avenue \nOrrin Falls refills\nPickup only;"));
    assertEquals(1, delivery.getCount());

    type(refill, R.id.prescriptions, "3100105, 3100103");
    type(refill, R.id.emailText, "tom.harrow@mail.service.example");
    // An order without a phone number is refused with an error, and the screen stays.
    tap(refill, "Order refill");
    assertTrue(shows(refill, "Error\nPlease type your phone number."));
    type(refill, R.id.phoneText, "555-010-2002");
    tap(refill, "Order refill");
    QuickRefillResultActivity results = next(refill, QuickRefillResultActivity.class);
    // Each number gets its own result: 3100105 is ordered, and 3100103 has no repeats left.
    assertTrue(shows(results, "Rx#: 3100105\nOrdered\nRx#: 3100103\nNo repeats left; ask your doctor for a new prescription.\n"));
    // The server's record lists both numbers requested but only 3100105 as ordered, with pickup
    // (pdel=P).
    assertTrue(records().contains("refill storetelephone=5550101002 rxnums=3100105,3100103 ordered=3100105 "
        + "telephone=555-010-2002 email=tom.harrow@mail.service.example pdel=P"));
  }

  /** Data.refill's answer: the error, or "finished". */
  static String refill(String... rxNumbers) {
    // The callback may run off the main thread, so the answer goes through an AtomicReference;
    // waitFor runs the main looper until it is set, and the test fails after 10 s.
    AtomicReference<String> answer = new AtomicReference<>();
    Data.instance().refill(RuntimeEnvironment.getApplication(), new RefillDelegate() {
      public void onRefillFinished() { answer.set("finished"); }
      public void onRefillFailed(String error) { answer.set(error); }
    }, "5550101001", "", "555-010-2001", new ArrayList<>(Arrays.asList(rxNumbers)), "P", "", "", "");
    assertTrue(Screen.waitFor(() -> answer.get() != null, 10000));
    return answer.get();
  }

  @Test
  public void refillReportsAnErrorDocumentAnHttpFailureAndAnUnreadableAnswer() {
    start();
    String server = Data.instance().getServer();
    try {
      // With no Rx numbers, the error comes back and refillCount stays 0.
      assertEquals("No Rx numbers were given", refill());
      assertEquals(0, Data.instance().refillCount());
      Data.instance().setServer("https://pharmacy.service.example/nowhere");
      // An unknown path reports the HTTP status text.
      assertEquals("Not Found", refill("3100101"));
      // The agreement page is HTML, not one XML document.
      Data.instance().setServer("https://pharmacy.service.example/erefill/agreement?");
      assertTrue(refill("3100101", "3100102").contains("root element"));
      // A result is kept for each number even when the request fails, in the order given, and each
      // is marked failed.
      assertEquals(2, Data.instance().refillCount());
      assertEquals("3100102", Data.instance().getRefillResult(1).number());
      assertTrue(Data.instance().getRefillResult(0).failed() && Data.instance().getRefillResult(1).failed());
    } finally {
      Data.instance().setServer(server);
    }
  }
}
