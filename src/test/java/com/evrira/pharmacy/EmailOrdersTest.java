package com.evrira.pharmacy;

import static com.evrira.pharmacy.StartTest.*;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.ui.EmailRefillActivity;
import com.evrira.pharmacy.ui.EmailTransferActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Email refill and email transfer (email orders are off as shipped: started by intent). */
@RunWith(RobolectricTestRunner.class)
public class EmailOrdersTest {

  @Test
  public void emailRefillMailsTheRequest() {
    start();
    // Favourites 102, then 101: the screen header names the first one, Orrin Falls.
    favourites("102", "101");
    EmailRefillActivity refill = Robolectric.buildActivity(EmailRefillActivity.class).setup().get();
    assertTrue(shows(refill, "Email refill\nLiberty Pharmacy\nPharmacy\nLiberty Pharmacy Orrin Falls\n55 Millrace Avenue \nOrrin Falls refills"));
    type(refill, R.id.customer_name_edit, "Ann Wexley");
    tap(refill, "Send refill request");
    // The name was typed but the phone was not, so the phone check is the one that fails.
    assertTrue(shows(refill, "Error\nPlease type your phone number."));
    type(refill, R.id.phoneText, "555-010-2001");
    type(refill, R.id.emailText, "ann.wexley@mail.service.example");
    type(refill, R.id.prescriptions, "3100104, 3100103");
    type(refill, R.id.notesText, "Before Friday");
    ((Spinner) refill.findViewById(R.id.locationSpinner)).setSelection(1);
    // The spinner was set to position 1 just before, which picks Maple Hollow, the store the
    // recorded mail is addressed to.
    tap(refill, "Send refill request");
    assertTrue(shows(refill, "Success\nOrder was sent. Thank you!"));
    // In the expected record, \\n is a literal backslash and n, so the message's line breaks
    // appear escaped and only the final real newline ends the record line.
    assertTrue(records().contains("email subject_type=refill message=To pharmacy: Liberty Pharmacy Maple Hollow, (555) 010-1001\\nName: Ann Wexley\\nPhone: 555-010-2001\\n"
        + "Email: ann.wexley@mail.service.example\\nDrugs: 3100104, 3100103\\nNotes: Before Friday\n"));
  }

  @Test
  public void emailTransferMailsThePharmacyToTransferFrom() {
    start();
    favourites("101");
    EmailTransferActivity transfer = Robolectric.buildActivity(EmailTransferActivity.class).setup().get();
    // With only 101 as a favourite, the transfer goes to Maple Hollow.
    assertTrue(shows(transfer, "Email transfer\nLiberty Pharmacy\nTransfer to pharmacy\nLiberty Pharmacy Maple Hollow\n"));
    type(transfer, R.id.pharmacy_phone_from_edit, "555-010-9999");
    type(transfer, R.id.customer_name_edit, "Tom Harrow");
    type(transfer, R.id.phoneText, "555-010-2002");
    type(transfer, R.id.prescriptions, "Atorvin 20 mg");
    tap(transfer, "Send request");
    // The other pharmacy's phone was filled but not its name, so the name check fails.
    assertTrue(shows(transfer, "Error\nPlease type the name of the pharmacy."));
    type(transfer, R.id.pharmacy_name_from_edit, "Old Town Drugs");
    tap(transfer, "Send request");
    assertTrue(shows(transfer, "Success\nOrder was sent. Thank you!"));
    // The email and notes were left empty, and they appear as empty fields rather than being
    // dropped.
    assertTrue(records().contains("email subject_type=transfer message=To pharmacy: Liberty Pharmacy Maple Hollow, (555) 010-1001\\nPharmacy name: Old Town Drugs\\nPharmacy phone: 555-010-9999\\n"
        + "Name: Tom Harrow\\nPhone: 555-010-2002\\nEmail: \\nDrugs: Atorvin 20 mg\\nNotes: \n"));
  }
}
