/*
 * Collects a refill order (prescription numbers, phone, email, note, store, and pickup or
 * delivery) and submits it through Data.instance().refill, with this activity receiving the result
 * callbacks. The store spinner lists Data's selected stores, which are reloaded from AppCache when
 * memory holds none. Picking a store through LocationListener updates the refill title and note
 * and rebuilds the delivery spinner through updateDeliveryMethods. The two listener objects
 * remember spinner positions that onClick later reads to choose the store id and delivery code.
 * Refill and store-info callbacks are moved onto the UI thread before they touch dialogs or views.
 */
package com.evrira.pharmacy.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AppCache;
import com.evrira.pharmacy.model.AppConfig;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.RefillDelegate;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.model.StoreInfoDelegate;

import java.util.ArrayList;

public class QuickRefillActivity
        extends ClientActivity
        implements View.OnClickListener,
                   AdapterView.OnItemSelectedListener,
                   RefillDelegate,
                   DialogInterface.OnClickListener,
                   TextWatcher,
                   StoreInfoDelegate
{
    /**
     * Tracks the store spinner's position for onClick. When the selection matches an entry in
     * Data's selected-store list, it shows that store's refill title and note, or the default
     * strings when the store supplies none, and then rebuilds the delivery choices for that store.
     */
    public class LocationListener
            implements AdapterView.OnItemSelectedListener
    {
        private int mPosition = 0;
        private QuickRefillActivity mActivity = null;
        
        public LocationListener(QuickRefillActivity activity)
        {
            mActivity = activity;
        }
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
        {
            mPosition = position;
            
            // The row id serves as the list index, so it must be below the list size before
            // get((int) id); a selection outside the list only updates mPosition.
            if (id < Data.instance().getSelectedStoreInfoList().size())
            {
                StoreInfo info = Data.instance().getSelectedStoreInfoList().get((int)id);
                
                if (null != mRefillTitle)
                {
                    if (null != info.refillTitle())
                        mRefillTitle.setText(info.refillTitle());
                    else
                        mRefillTitle.setText(R.string.refill_message_title);
                    
                }
            
                if (null != mRefillNote)
                {
                    if (null != info.refillNote())
                        mRefillNote.setText(info.refillNote());
                    else
                        mRefillNote.setText(R.string.refill_message_content);
                    
                }
                
                mActivity.updateDeliveryMethods(info);
            }
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
        
        /**
         * Last position the spinner reported; it stays 0 until a selection arrives.
         */
        public int position()
        {
            return mPosition;
        }
    }
    
    /**
     * Remembers the delivery spinner's position so onClick can read the chosen entry from
     * mDeliveryAdapter.
     */
    public class DeliveryListener
            implements AdapterView.OnItemSelectedListener
    {
        private int mPosition = 0;
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
        {
            mPosition = position;
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
        
        public int position()
        {
            return mPosition;
        }
    }
	
	private EditText   mEmail        = null;
	private EditText   mPhone        = null;
	private EditText   mPrescription = null;
	private EditText   mNote         = null;
	private Spinner    mStoreList    = null;
	private Spinner    mDeliveryList = null;
	private AlertDialog mNoPharmacyAlert = null;
	/**
	 * Replaced on every updateDeliveryMethods call; onClick reads the chosen entry from whichever
	 * adapter is current.
	 */
	private ArrayAdapter<CharSequence> mDeliveryAdapter = null;
	private TextView mRefillTitle = null;
	private TextView mRefillNote = null;
	/**
	 * Holds this activity so a store change can call updateDeliveryMethods; its position picks the
	 * store id in onClick.
	 */
	private LocationListener mLocationListener = new LocationListener(this);
	private DeliveryListener mDeliveryListener = new DeliveryListener();
	private Button mRefillButton = null;
	
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quickrefill);
        limitLayout(R.id.quickrefill_layout);

        mRefillNote = (TextView)findViewById(R.id.refill_order_message_content);
        mRefillTitle = (TextView)findViewById(R.id.refill_order_message_title);
        
        mEmail        = (EditText)findViewById(R.id.emailText);
        mPhone        = (EditText)findViewById(R.id.phoneText);
        mPrescription = (EditText)findViewById(R.id.prescriptions);
        mNote         = (EditText)findViewById(R.id.notesText);
        mStoreList    = (Spinner)findViewById(R.id.locationSpinner);

        if (Data.instance().getSelectedStoreInfoList().isEmpty())
        {   // nothing selected in memory, reload the saved selection
            Data.instance().setSelectedStoreList(AppCache.loadSelectedStores(getApplicationContext()));
        }

        configureStoreList();
        
        // Before any selection arrives, the first stored entry seeds the title, note and delivery
        // choices. Unlike LocationListener, a null title or note leaves the layout's own text in
        // place. With no stores, info stays null and only Pickup is offered.
        StoreInfo info = null;
        if (Data.instance().getSelectedStoreInfoList().size() > 0)
        {
            info = Data.instance().getSelectedStoreInfoList().get(0);
            if ((null != mRefillTitle) && (null != info.refillTitle()))
                mRefillTitle.setText(info.refillTitle());
            if ((null != mRefillNote) && (null != info.refillNote()))
                mRefillNote.setText(info.refillNote());
        }

        // updateDeliveryMethods sets this spinner's adapter, so the spinner has to be looked up
        // before the call below.
        mDeliveryList = (Spinner)findViewById(R.id.deliverySpinner);
        mDeliveryList.setOnItemSelectedListener(mDeliveryListener);
        updateDeliveryMethods(info);
        
        mRefillButton = (Button) findViewById(R.id.makeRefillButton);
        mRefillButton.setOnClickListener(this);
        mPrescription.addTextChangedListener(this);
        mPhone.addTextChangedListener(this);
        
        setupHeader();
        
        // preselect the store passed by the caller, if any
        int storeIndex = getIntent().getIntExtra("StoreIndex", -1);
        // The default -1 means the caller passed no index; setting a selection makes the spinner
        // report it to LocationListener.
        if (storeIndex != -1)
        	mStoreList.setSelection(storeIndex);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    /**
     * Points the store spinner at the current selected-store list and attaches the selection and
     * touch handlers. onActivityResult calls it again so the spinner picks up a changed list.
     */
    protected void configureStoreList()
    {
        mStoreList.setPrompt(getResources().getString(R.string.app_header_name));
        mStoreList.setAdapter(new StoreInfoListAdapter(this, Data.instance().getSelectedStoreInfoList(), null));
        
        mStoreList.setOnItemSelectedListener(mLocationListener);
        mStoreList.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // we only have to care if "no stores" is shown and the user wants to select
                // any of them.
                if (Data.instance().getSelectedStoreInfoList().isEmpty())
                {
                    // Alerting only on ACTION_DOWN shows one alert per touch gesture. Returning
                    // true consumes every event, so the empty dropdown never opens; with stores
                    // present, returning false lets the spinner behave normally.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        showNoPharmacyAlert();
                    }
                    
                    return true;
                }
                
                return false;
            }
        } );
    }
    
    
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        // Only request code 1 rebuilds the store spinner; other results are ignored.
        if (requestCode == 1)
        {
            configureStoreList();
        }
    }
	
    
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.makeRefillButton)
		{
		    // With no stores, this shows the same alert as the touch handler and submits nothing.
		    if (Data.instance().getSelectedStoreInfoList().isEmpty())
		    {
		        showNoPharmacyAlert();
		        return;
		    }
	        
	        ArrayList<String> prescriptions = new ArrayList<String>();
	        
	        String rxList = mPrescription.getText().toString();
	        // Input made only of separators, such as " , ", splits into no tokens, so the list
	        // stays empty and the error below is shown. A leading separator, as in ", 12", yields
	        // an empty first token before "12".
	        if (rxList.length() > 0)
	        {
	            // Numbers may be separated by comma, period, plus or space, or a run of them:
	            // "12, 34" yields "12", "34".
	            String[] tokens = rxList.split("[,.\\+ ]+");
	            for (String token : tokens)
	            {
	                prescriptions.add(token);
	            }
	        }
	        
	        if (prescriptions.size() == 0)
	        {   // no prescription numbers typed
	            mPrescription.requestFocus();
	            showError(getResources().getString(R.string.type_at_least_one_rx));
	            return;
	        }

	        // Because of trim(), a phone field of only spaces counts as empty; the trimmed text is
	        // also what gets sent.
	        if (mPhone.getText().toString().trim().length() == 0)
            {   // no phone number typed
                mPhone.requestFocus();
                showError(getResources().getString(R.string.type_phone_number));
                return;
            }
	        
	        // The dialog stays up until onRefillFinished or onRefillFailed hides it.
	        showProgressDialog("Ordering...");
	        
	        String storeId;
	        // The remembered spinner position is checked against the list size before indexing;
	        // when it is out of range, the fixed fallback id is used instead.
	        if (Data.instance().getSelectedStoreInfoList().size() > mLocationListener.position())
	        {
	            StoreInfo info = Data.instance().getSelectedStoreInfoList().get(mLocationListener.position());
	            storeId = info.phoneAsStoreId();
	        }
	        else
	            storeId = "00000000";
	        
	        // The delivery code sent is the first character of the chosen entry, so "Pickup" gives
	        // "P" and "Delivery" gives "D".
	        CharSequence enumValueRaw = mDeliveryAdapter.getItem(mDeliveryListener.position());
	        CharSequence enumValue = enumValueRaw.subSequence(0,1);
	        
	        // This activity is passed twice; as a RefillDelegate, its callbacks below report how
	        // the request ended.
	        Data.instance().refill(this,
                                   this,
                                   storeId,
                                   mEmail.getText().toString().trim(),
                                   mPhone.getText().toString().trim(),
                                   prescriptions,
                                   enumValue.toString(),
                                   "07/22/2011",
                                   "12:00 AM",
                                   mNote.getText().toString());
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent,
	                           View v,
	                           int position,
	                           long id)
    {
        if (v.getId() == R.id.locationSpinner)
        {
            
        }
        else
        if (v.getId() == R.id.deliverySpinner)
        {
            
        }
    }

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * The work is posted with runOnUiThread so views are touched only on the UI thread, whatever
	 * thread calls back. A refill count of zero is shown as a failure; otherwise
	 * QuickRefillResultActivity opens and reads the per-prescription results from Data.
	 */
	@Override
	public void onRefillFinished()
	{
	    runOnUiThread(new Runnable()
        {
            
            @Override
            public void run()
            {
                mProgressDialog.hide();
                
                if (Data.instance().refillCount() == 0)
                {
                    showError(getResources().getString(R.string.refill_failed_msg));
                }
                else
                {   // show the result of each prescription
                    Intent intent = new Intent(QuickRefillActivity.this, QuickRefillResultActivity.class);
                    startActivity(intent);
                }
            }
        });
	}

	/**
	 * Hides the progress dialog and shows the error text the refill reported, on the UI thread.
	 */
	@Override
	public void onRefillFailed(String error)
	{
	    runOnUiThread(new Runnable()
        {
            
            @Override
            public void run()
            {
                mProgressDialog.hide();
                showError(error);
            }
        });
	}

	@Override
	public void onClick(DialogInterface dialog,
	                    int which)
	{
	}
	
    public void afterTextChanged(Editable s)
    {
    }
    
    public void beforeTextChanged(CharSequence s,
                                  int start,
                                  int count,
                                  int after)
    {
    }
    
    public void onTextChanged(CharSequence s,
                              int start,
                              int before,
                              int count)
    {
    }

    /**
     * The passed list is not used; after the progress dialog is hidden, the spinner is rebuilt
     * from Data's selected-store list.
     */
    @Override
    public void onInfoLoaded(ArrayList<StoreInfo> list, int requestCode)
    {
        runOnUiThread(new Runnable()
        {
            
            @Override
            public void run()
            {
                mProgressDialog.hide();
                mStoreList.setAdapter(new StoreInfoListAdapter(QuickRefillActivity.this, Data.instance().getSelectedStoreInfoList(), null));
            }
        });
    }

    @Override
    public void onInfoLoadProgress(StoreInfo info,
                                   int requestCode)
    {   // no progress display on this screen
    }

    @Override
    public void onInfoLoadFailed(String errorMessage,
                                  int httpCode,
                                  int requestCode)
    {
        // Hides the progress dialog and shows the load error on the UI thread.
        runOnUiThread(new Runnable()
        {
            
            @Override
            public void run()
            {
                mProgressDialog.hide();
                showError(errorMessage);
            }
        });
    }

    /**
     * Wires the shared header: the back button closes this screen, the title shows the
     * quick-refill caption, and the bottom row is hidden when AppConfig asks for that. The title
     * and bottom row are only touched when findViewById finds them.
     */
    private void setupHeader()
    {
    	View v = findViewById(R.id.back_header_button);
    	v.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		} ); 

		TextView text = (TextView) findViewById(R.id.header_title);
		if (text != null)
			text.setText(getResources().getString(R.string.quick_refill));

		// do they not want us to use a bottom row in the header?
		if (AppConfig.hideHeaderBottomRow(this))
        {
			View bottomRow = findViewById(R.id.header_bottomrow);
			if (bottomRow != null)
        	{
        		bottomRow.setVisibility(View.GONE);
        	}
		}
	}
    
    /**
     * Builds a fresh delivery adapter for the given store, and a null store gets Pickup alone.
     * Since the adapter is replaced on every call, onClick's index lookup always refers to the
     * list built here.
     */
    public void updateDeliveryMethods(StoreInfo info)
    {
        mDeliveryAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        // pickup is always offered, delivery only where the store allows it
        mDeliveryAdapter.add("Pickup");
        if (info != null && !info.pickupOnly())
        	mDeliveryAdapter.add("Delivery");
        mDeliveryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDeliveryList.setAdapter(mDeliveryAdapter);
    }
}
