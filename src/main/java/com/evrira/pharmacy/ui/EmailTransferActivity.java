/*
 * Collects a prescription request (source pharmacy name and phone, customer name, phone and email,
 * prescriptions, notes) and sends it by email through Data.instance().refillByEmail for a store
 * chosen in a spinner. The store list is the shared list in the Data singleton, restored from
 * AppCache when empty, and both the spinner adapter and the touch guard read it live.
 * LocationListener records the chosen spinner position and updates the refill title and note, and
 * the submit handler later reads that position. Send results come back through the RefillDelegate
 * callbacks and are posted to the UI thread. When no store is saved, tapping the spinner or
 * submitting shows an alert whose locator button starts another activity with request code 1, and
 * the adapter is rebuilt when it returns.
 */
package com.evrira.pharmacy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AppCache;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.RefillDelegate;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.model.StoreInfoDelegate;

import java.util.ArrayList;

/**
 * Store selection is handled by mLocationListener, the listener registered on the spinner, not by
 * this class's own onItemSelected.
 */
public class EmailTransferActivity extends ClientActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, RefillDelegate, DialogInterface.OnClickListener, TextWatcher,
        StoreInfoDelegate {
    // Widgets
    private EditText mPharmacyName = null;
    private EditText mPharmacyPhone = null;
    private EditText mCustomerName = null;
    private EditText mEmail = null;
    private EditText mPhone = null;
    private EditText mPrescription = null;
    private EditText mNote = null;
    private Spinner  mStoreList = null;
    /**
     * Holds the dialog from the latest showNoPharmacyAlert call; each call replaces it, and
     * showPharmacyLocator hides it.
     */
    private AlertDialog mNoPharmacyAlert = null;
    
    /**
     * Refill title and note views are null-checked before every use here.
     */
    private TextView mRefillTitle = null;
    private TextView mRefillNote = null;
    
    /**
     * Created at field initialisation, so it exists before configureStoreList registers it; its
     * position() picks the store that is submitted.
     */
    private LocationListener mLocationListener = new LocationListener(this);
    
    private Button mRefillButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.emailtransfer);
        limitLayout(R.id.quickrefill_layout);
        
        mPharmacyName = (EditText) findViewById(R.id.pharmacy_name_from_edit);
        mPharmacyPhone= (EditText) findViewById(R.id.pharmacy_phone_from_edit);
        mCustomerName = (EditText) findViewById(R.id.customer_name_edit);
        mRefillNote = (TextView) findViewById(R.id.refill_order_message_content);
        mRefillTitle = (TextView) findViewById(R.id.refill_order_message_title);
        mEmail = (EditText) findViewById(R.id.emailText);
        mPhone = (EditText) findViewById(R.id.phoneText);
        mPrescription = (EditText) findViewById(R.id.prescriptions);
        mNote = (EditText) findViewById(R.id.notesText);
        mStoreList  = (Spinner) findViewById(R.id.locationSpinner);
        
        // Restores saved stores only when the shared list is empty, so stores already in memory
        // are not added twice.
        if (Data.instance().getSelectedStoreInfoList().isEmpty()) {
            ArrayList<StoreInfo> savedStores = AppCache.loadSelectedStores(getApplicationContext());
            for(StoreInfo store : savedStores) Data.instance().getSelectedStoreInfoList().add(store);
        }
        
        // Runs after the restore so the adapter and touch guard, which read the shared list live,
        // see the restored stores.
        configureStoreList();
        
        // Shows the first store's texts up front; here a null title or note keeps the layout's own
        // text, unlike LocationListener, which falls back to string resources.
        if (Data.instance().getSelectedStoreInfoList().size() > 0) {
            StoreInfo store = Data.instance().getSelectedStoreInfoList().get(0);
            if (mRefillTitle != null && store.refillTitle() != null) {
                mRefillTitle.setText(store.refillTitle());
            }
            if (mRefillNote != null && store.refillNote() != null) {
                mRefillNote.setText(store.refillNote());
            }
        }
        
        mRefillButton = (Button) findViewById(R.id.makeRefillButton);
        mRefillButton.setOnClickListener(this);
        
        mPrescription.addTextChangedListener(this);
        mPhone.addTextChangedListener(this);
        
        setupHeader();
        
        // An optional "StoreIndex" extra preselects a spinner row; the default of -1 means none
        // was passed.
        int storeIndex = getIntent().getIntExtra("StoreIndex", -1);
        if (storeIndex != -1) {
            mStoreList.setSelection(storeIndex);
        }
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    protected void configureStoreList() {
        // Set a prompt
        mStoreList.setPrompt(getResources().getString(R.string.app_header_name));
        
        // Set the adapter
        mStoreList.setAdapter(new StoreInfoAdapter(this, null));
        mStoreList.setOnItemSelectedListener(mLocationListener);

        // With no saved stores, every touch is consumed so the spinner never opens, and the alert
        // shows only on ACTION_DOWN so one tap gives one dialog rather than one per move or up
        // event. Returning false otherwise lets the spinner handle the touch normally.
        mStoreList.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                if (Data.instance().getSelectedStoreInfoList().isEmpty()) {
                    
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        showNoPharmacyAlert();
                    }
                    return true;
                }
                return false;
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the locator started by showPharmacyLocator; on return the adapter and
        // listeners are rebuilt so the spinner shows any stores now in the shared list. The result
        // code is not checked.
        switch (requestCode) {
            case 1:
                configureStoreList();
                break;
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.makeRefillButton) {
            
            // Checked first, so an empty store list shows the alert before any field is validated.
            if (Data.instance().getSelectedStoreInfoList().isEmpty()) {
                showNoPharmacyAlert();
                return;
            }
            
            // Required fields are trimmed and checked in screen order; the first empty one gets
            // focus and its own message, and the method returns, so only one error shows per tap.
            // For example, a pharmacy name of "  " trims to length 0 and shows type_pharmacy_name.
            String pharmacyName = mPharmacyName.getText().toString().trim();
            if (pharmacyName.length() == 0) {
                mPharmacyName.requestFocus();
                showError(getResources().getString(R.string.type_pharmacy_name));
                return;
            }
            String pharmacyPhone =  mPharmacyPhone.getText().toString().trim();
            if (pharmacyPhone.length() == 0) {
                mPharmacyPhone.requestFocus();
                showError(getResources().getString(R.string.type_pharmacy_phone));
                return;
            }
            String customerName = mCustomerName.getText().toString().trim();
            if (customerName.length() == 0) {
                mCustomerName.requestFocus();
                showError(getResources().getString(R.string.type_name));
                return;
            }
            String customerPhone = mPhone.getText().toString().trim();
            if (customerPhone.length() == 0) {
                mPhone.requestFocus();
                showError(getResources().getString(R.string.type_phone_number));
                return;
            }
            // Email is optional: it is trimmed but never checked, so an empty string can be sent.
            String customerEmail = mEmail.getText().toString().trim();
            
            String prescriptions = mPrescription.getText().toString().trim();
            if (prescriptions.length() == 0) {
                mPrescription.requestFocus();
                showError(getResources().getString(R.string.type_prescriptions));
                return;
            }
            
            // Notes are optional in the same way as email.
            String notes =  mNote.getText().toString().trim();
            
            // The progress dialog stays up until onRefillFinished or onRefillFailed hides it.
            showProgressDialog("Loading...");
            // The store is the shared list entry at the listener's last recorded position. The
            // arguments pass email before phone, the reverse of the order the fields are read
            // above.
            Data.instance().refillByEmail(this, this, Data.instance().getSelectedStoreInfoList().get(mLocationListener.position()), pharmacyName, pharmacyPhone, customerName, customerEmail, customerPhone, prescriptions, notes);
        }
    }
    

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        if (view.getId() != R.id.locationSpinner) {
            view.getId();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        
    }
    
    //
    // Activity specific
    //

    @Override
    public void onRefillFinished() {
        // Posted with runOnUiThread so the dialog and message run on the UI thread whatever thread
        // invokes the callback.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mProgressDialog.hide();
                showSuccess("Order was sent. Thank you!");
            }
            
        });
        
    }

    @Override
    public void onRefillFailed(final String errorMessage) {
        // errorMessage is final so the posted Runnable can capture it.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mProgressDialog.hide();
                showError(errorMessage);
            }
            
        });
        
    }
    
    //
    // StoreInfoDelegate
    //
    
    @Override
    public void onInfoLoadProgress(StoreInfo store, int requestCode) {
    }
    
    @Override
    public void onInfoLoaded(ArrayList<StoreInfo> stores, int requestCode) {
        // Installs a fresh adapter so the spinner redraws from the current shared list; the stores
        // argument itself is not read.
        mProgressDialog.hide();
        
        // Reset our spinner
        mStoreList.setAdapter(new StoreInfoAdapter(this, null));
    }
    
    @Override
    public void onInfoLoadFailed(String errorMessage, int errorCode,
            int requestCode) {
        mProgressDialog.hide();
        showError(errorMessage);
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }
    
    @Override
    public void afterTextChanged(Editable s) {
      
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        
    }
    
    //
    // Pharmacy adapter
    //
    
    private class StoreInfoAdapter extends BaseAdapter {
        
        /**
         * Used only to get a LayoutInflater for new rows.
         */
        Context mContext = null;
        
        StoreInfoAdapter(Context context, View.OnClickListener listener) {
            mContext = context;
        }
        
        @Override
        public int getCount() {
            // An empty list still yields one placeholder row saying no pharmacy is selected, so
            // the spinner is never blank. For example, 0 stores gives a count of 1 and 3 stores
            // gives 3.
            if (Data.instance().getSelectedStoreInfoList().isEmpty()) {
                return 1;
            }
            return Data.instance().getSelectedStoreInfoList().size();
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            // The id equals the position; LocationListener compares this id with the list size to
            // tell real rows from the placeholder.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            RelativeLayout row = null;
            LayoutInflater inflater;
            
            // Reuses convertView when the spinner supplies one and inflates a new row only
            // otherwise.
            if (convertView == null) {
                inflater = LayoutInflater.from(mContext);
                row = (RelativeLayout) inflater.inflate(R.layout.storeinfoitemforspinner, parent, false);
                
            } else {
                row = (RelativeLayout) convertView;
            }
            
            // Set up the view
            if (Data.instance().getSelectedStoreInfoList().isEmpty()) {
                ((TextView) row.findViewById(R.id.storenameforspinner)).setText(getResources().getString(R.string.no_pharmacy_selected));
                // Hides the address line on the placeholder row.
                row.findViewById(R.id.storeaddressforspinner).setVisibility(View.GONE);
                
                
            } else {
                
                StoreInfo store = Data.instance().getSelectedStoreInfoList().get(position);
                
                ((TextView) row.findViewById(R.id.storenameforspinner)).setText(store.name());
                // Makes the address visible again because a recycled row may have been the
                // placeholder with its address hidden.
                row.findViewById(R.id.storeaddressforspinner).setVisibility(View.VISIBLE);
                ((TextView) row.findViewById(R.id.storeaddressforspinner)).setText(store.streetAddress());
            }
            
            return row;
        }
    }
    
    /**
     * Registered as the spinner's selection listener; it also writes the activity's refill title
     * and note views.
     */
    public class LocationListener implements AdapterView.OnItemSelectedListener {

        private int mPosition = 0;
        private EmailTransferActivity mActivity = null;

        public LocationListener(EmailTransferActivity activity) {
           mActivity = activity; 
        }
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            // The position is stored before the bounds check, so selecting the placeholder still
            // sets it to 0.
            mPosition = position;
            
            // Skips the lookup for the placeholder: with an empty list, id 0 is not below size 0.
            // With 2 stores, id 1 passes because 1 < 2.
            if (id < Data.instance().getSelectedStoreInfoList().size()) {
                StoreInfo store = Data.instance().getSelectedStoreInfoList().get((int) id);
                
                // Set the refill note/title
                if (mRefillTitle != null) {
                    // Falls back to the default string resources so that moving from a store with
                    // custom text to one without leaves no stale text.
                    if (store.refillTitle() != null) {
                        mRefillTitle.setText(store.refillTitle());
                    } else {
                        mRefillTitle.setText(R.string.refill_message_title);
                    }
                }
                if (mRefillNote != null) {
                    if (store.refillNote() != null) {
                        mRefillNote.setText(store.refillNote());
                    } else {
                        mRefillNote.setText(R.string.refill_message_content);
                    }
                }
            }
        }
        
        public int position() {
            return mPosition;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            
        }
    }
    
    //
    // No pharmacy selected alert
    //
    
    @Override
    public void showPharmacyLocator() {
        // Hides the alert before leaving; request code 1 is the one onActivityResult checks to
        // rebuild the store list.
        mNoPharmacyAlert.hide();
        Intent infoIntent = new Intent(this, StoreInfoActivity_DynamicWithGps.class);
        startActivityForResult(infoIntent, 1);
    }
    
    @Override
    public void showNoPharmacyAlert() {
        
        // Builds and shows a new dialog on every call. The OK button only cancels; the locator
        // button cancels and then opens the locator.
        mNoPharmacyAlert =
            new AlertDialog.Builder(this).setCancelable(true)
                                         .setTitle(R.string.no_pharmacy_selected)
                                         .setMessage(R.string.no_pharmacy_selected_message)
                                         .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                             
                                             @Override
                                             public void onClick(DialogInterface dialog, int which) {
                                                 dialog.cancel();
                                             }
                                         })
                                         .setPositiveButton(R.string.pharmacy_locator, new DialogInterface.OnClickListener() {
                                             
                                             @Override
                                             public void onClick(DialogInterface dialog, int which) {
                                                 dialog.cancel();
                                                 showPharmacyLocator();
                                             }
                                         })
                                         .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
    }
    
    //
    // Header
    //
    
    private void setupHeader() {
        
        // The back button finishes the activity without setting a result.
        findViewById(R.id.back_header_button).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // The "refill" extra chooses the header: true shows email_refill, and false or absent
        // shows email_transfer.
        if (getIntent().getBooleanExtra("refill", false)) {
            ((TextView) findViewById(R.id.header_title)).setText(getResources().getString(R.string.email_refill));
        } else {
            ((TextView) findViewById(R.id.header_title)).setText(getResources().getString(R.string.email_transfer));
        }
    }
}
