/*
 * Lets the patient order the prescriptions chosen on an earlier screen. onCreate reads their
 * indexes from the intent, prefills address and email from Data, and offers pickup always but
 * delivery only when none of the prescriptions' stores is pickup-only. The order button sends the
 * list and form fields to Data.order with this activity as the OrderDelegate. Its callbacks hide
 * the progress dialog on the UI thread, then report success, report an error, or open
 * OrderResultActivity. onResume closes this screen when the application's clear-prescription flag
 * is set.
 */
package com.evrira.pharmacy.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.OrderDelegate;
import com.evrira.pharmacy.model.PharmacyApp;
import com.evrira.pharmacy.model.Prescription;
import com.evrira.pharmacy.model.Store;
import com.evrira.pharmacy.model.StoreInfo;

import java.util.ArrayList;

public class OrderActivity extends ClientActivity 
    implements View.OnClickListener, DialogInterface.OnClickListener, OrderDelegate {
	private EditText mDeliveryAddress = null;
	private EditText mEmail = null;
	private EditText mInstructions = null;
	private Spinner 	mShippingMethod = null;
	private ArrayList<Prescription> mOrderList = new ArrayList<Prescription>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.order);
        limitLayout(R.id.profile_order_layout);
        mDeliveryAddress = (EditText)findViewById(R.id.deliveryText);
        mDeliveryAddress.setText(Data.instance().patientAddress());
        mEmail = (EditText)findViewById(R.id.emailText);
        mEmail.setText(Data.instance().patientEmail());
        mInstructions = (EditText)findViewById(R.id.instructionsText);
        mShippingMethod = (Spinner) findViewById(R.id.shippingMethod);
    	
	    ArrayList<Store> stores = new ArrayList<Store>();
	    
	    // Each index refers to a prescription in Data; its store is collected in the same order
	    // for the delivery check below.
	    int [] prescriptionIndexes = this.getIntent().getIntArrayExtra("prescriptionIndexes");
	    		
        for (int i = 0; i < prescriptionIndexes.length; i++) {
            Prescription p = Data.instance().prescriptionAt(prescriptionIndexes[i]);
            Log.i("Pharmacy","Store ID: " + p.storeId());
            mOrderList.add(p);
            stores.add(Data.instance().findStoreById(p.storeId()));
        }
        // One pickup-only store is enough to drop delivery. The flag is ORed across every store,
        // from its StoreInfo (or the selected store's info when that lookup returns null) and from
        // the store itself. For example, two stores where only the second is pickup-only leave
        // just the pickup entry.
        boolean includePickupOnly = false;
        for(Store s: stores) {
        	StoreInfo info = Data.instance().findStoreInfo(s);
        	if (info != null) {
        		includePickupOnly |= info.pickupOnly();
        	} else {
				info = Data.instance().findSelectedStoreInfo(s);
        		if (info != null) {
            		includePickupOnly |= info.pickupOnly();
        		}
        	}
        	includePickupOnly |= s.getPickupOnly();
        }
        
	    ArrayList<String> items = new ArrayList<String>();
	    items.add(getResources().getString(R.string.pickup));
	    if (!includePickupOnly)
	    	items.add(getResources().getString(R.string.delivery));
	    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
	    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mShippingMethod.setAdapter(spinnerArrayAdapter);
	    // Pickup is always the first entry, so it is also the prompt and the initial selection.
	    mShippingMethod.setPrompt(items.get(0));

	    mShippingMethod.getChildCount();

        final View backButton = findViewById(R.id.back_header_button);
        backButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            finish();
          }
        });

        Button order_btn = (Button)findViewById(R.id.order_button);
        order_btn.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText(getResources().getString(R.string.order_prescription));
    }

	@Override
	public void onResume() {
		super.onResume();
		// OrderResultActivity sets this flag when the user asks to go back to the prescription
		// list, so returning here closes this screen too.
		if (((PharmacyApp)getApplicationContext()).getClearPrescriptionChoice())
			this.finish();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.order_button) {
			// The shipping code sent is the first character of the selected label, so the leading
			// letters of the pickup and delivery strings act as the codes; with no selection it
			// falls back to P.
			String shippingCode = (String)mShippingMethod.getSelectedItem();
			if (shippingCode == null) {
				shippingCode = "P";
			}
			shippingCode = shippingCode.substring(0, 1);
	        showProgressDialog("Ordering...");
			Data.instance().order(this, 
					mOrderList, 
    				this,
    				mEmail.getText().toString().trim(), 
				    mDeliveryAddress.getText().toString(), 
				    shippingCode, 
				    "2011-07-22",  
				    "14:00", 
				    mInstructions.getText().toString());
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	/**
	 * Delegate callbacks post to the UI thread before touching the dialog and views.
	 */
	public void onOrderSuccess() {
        runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.hide();
        		showSuccess("Your Prescriptions have been ordered successfully!");
            }
        });
	}

    public void onOrderFailed(final String error) {
        runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.hide();
                showError(error);
            }
        });
    }

	@Override
	public void onOrderFinished(ArrayList<?> orders) {
        runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.hide();
                Intent intent = new Intent(OrderActivity.this, OrderResultActivity.class);
                startActivity(intent);
            }
        });
	}  
}
