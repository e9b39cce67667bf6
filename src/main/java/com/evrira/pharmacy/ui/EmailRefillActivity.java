/*
 * Shows an email refill form with name, email, phone, prescriptions and note fields and a spinner
 * of the selected pharmacies held in the shared Data instance, loading them from AppCache when
 * that list is empty. Picking a spinner row lets LocationListener record its position and show
 * that store's refill title and note, with string resources as the fallback. The order button
 * checks name, phone and prescriptions in that order, then shows a progress dialog and passes the
 * form and the recorded store to Data.refillByEmail. Refill outcomes come back through the
 * RefillDelegate callbacks, which hide the dialog and show a success or error message on the UI
 * thread.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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

public class EmailRefillActivity extends ClientActivity implements OnClickListener, OnItemSelectedListener, RefillDelegate, DialogInterface.OnClickListener, TextWatcher, StoreInfoDelegate 
{
	private EditText mCustomerName = null;
	private EditText mEmail = null;
	private EditText mPhone = null;
	private EditText mPrescription = null;
	private EditText mNote = null;
	private Spinner mStoreList = null;
	private AlertDialog mNoPharmacyAlert = null;
	
	private TextView mRefillTitle = null;
	private TextView mRefillNote = null;
	
	/**
	 * Shared by the spinner and the order button: the position it records picks the store that is
	 * submitted. It starts at 0, which is the first selected store.
	 */
	private LocationListener mLocationListener = new LocationListener(this);
	private Button mRefillButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emailrefill);
		this.limitLayout(R.id.quickrefill_layout);
		
		mCustomerName = (EditText)this.findViewById(R.id.customer_name_edit);
		mRefillNote = (TextView) this.findViewById(R.id.refill_order_message_content);
		mRefillTitle = (TextView) this.findViewById(R.id.refill_order_message_title);
		mEmail = (EditText)this.findViewById(R.id.emailText);
		mPhone = (EditText)this.findViewById(R.id.phoneText);
		mPrescription = (EditText)this.findViewById(R.id.prescriptions);
		mNote = (EditText)this.findViewById(R.id.notesText);
		mStoreList = (Spinner) this.findViewById(R.id.locationSpinner);
		
		// Cached stores are copied in only when the shared list is empty, so stores already there
		// are never duplicated.
		if(Data.instance().getSelectedStoreInfoList().isEmpty())
		{
			ArrayList<StoreInfo> infoList = AppCache.loadSelectedStores(this.getApplicationContext());
			for(StoreInfo info : infoList) 
			{
				Data.instance().getSelectedStoreInfoList().add(info);
			}
		}
		
		this.configureStoreList();
		
		// The title and note come from the first store only when it supplies them; otherwise the
		// layout's own text stays.
		if(Data.instance().getSelectedStoreInfoList().size() > 0)
		{
			StoreInfo first = Data.instance().getSelectedStoreInfoList().get(0);
			if(mRefillTitle != null && first.refillTitle() != null)
			{
				mRefillTitle.setText(first.refillTitle());
			}
			if(mRefillNote != null && first.refillNote() != null)
			{
				mRefillNote.setText(first.refillNote());
			}
		}
		
		this.mRefillButton = (Button) this.findViewById(R.id.makeRefillButton);
		this.mRefillButton.setOnClickListener(this);
		
		mPrescription.addTextChangedListener(this);
		mPhone.addTextChangedListener(this);
		
		this.setupHeader();
		
		// StoreIndex preselects a spinner row, and -1 means none was passed. The spinner then
		// reports the selection to mLocationListener, which updates the title, the note and the
		// position used on submit.
		int index = this.getIntent().getIntExtra("StoreIndex", -1);
		if(index != -1)
		{
			this.mStoreList.setSelection(index);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Also called from onActivityResult. Each call installs a fresh adapter, so the rows follow
	 * the current contents of the shared list.
	 */
	protected void configureStoreList() 
	{
		this.mStoreList.setPrompt(this.getResources().getString(R.string.app_header_name));
		this.mStoreList.setAdapter(new StoreInfoAdapter(this, null));

		this.mStoreList.setOnItemSelectedListener(this.mLocationListener);
		this.mStoreList.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// With no stores, every touch is consumed so the dropdown never opens. The alert
				// is shown only on ACTION_DOWN, so one gesture shows it once.
				if(Data.instance().getSelectedStoreInfoList().isEmpty())
				{
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						EmailRefillActivity.this.showNoPharmacyAlert();
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 1 rebuilds the spinner whatever the result code is, so any change to the
		// selected stores is picked up.
		if(requestCode == 1)
		{
			this.configureStoreList();
		}
	}

	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.makeRefillButton)
		{
			// Checked first because submission indexes into the selected list, and an empty list
			// leaves no store to send to.
			if(Data.instance().getSelectedStoreInfoList().isEmpty())
			{
				this.showNoPharmacyAlert();
				return;
			}
			
			// Fields are trimmed, so whitespace-only input counts as empty. The first empty
			// required field gets focus and an error, and checking stops there; email is read but
			// not required.
			String name = mCustomerName.getText().toString().trim();
			if(name.length() == 0)
			{
				mCustomerName.requestFocus();
				EmailRefillActivity.this.showError(EmailRefillActivity.this.getResources().getString(R.string.type_name));
			}
			else
			{
				String phone = mPhone.getText().toString().trim();
				if(phone.length() == 0)
				{
					mPhone.requestFocus();
					EmailRefillActivity.this.showError(EmailRefillActivity.this.getResources().getString(R.string.type_phone_number));
				}
				else
				{
					String email = mEmail.getText().toString().trim();
					String prescription = mPrescription.getText().toString().trim();
					if(prescription.length() == 0)
					{
						mPrescription.requestFocus();
						EmailRefillActivity.this.showError(EmailRefillActivity.this.getResources().getString(R.string.type_prescriptions));
					}
					else
					{
						String note = mNote.getText().toString().trim();
						EmailRefillActivity.this.showProgressDialog("Ordering...");
						// Uses the store at the listener's recorded position; for example,
						// position 2 sends to the third selected store.
						Data.instance().refillByEmail(EmailRefillActivity.this, EmailRefillActivity.this, Data.instance().getSelectedStoreInfoList().get(mLocationListener.position()), null, null, name, email, phone, prescription, note);
					}
				}
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) 
	{
		view.getId();
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
		
	}

	@Override
	public void onRefillFinished() 
	{
		// runOnUiThread puts hiding the dialog and showing the message on the UI thread, whichever
		// thread reports the outcome.
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				EmailRefillActivity.this.mProgressDialog.hide();
				EmailRefillActivity.this.showSuccess("Order was sent. Thank you!");
			}
		});
	}

	@Override
	public void onRefillFailed(final String reason)
	{
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				EmailRefillActivity.this.mProgressDialog.hide();
				EmailRefillActivity.this.showError(reason);
			}
		});
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
	
	}

	@Override
	public void onInfoLoadProgress(StoreInfo storeInfo, int requestCode) 
	{
	}

	@Override
	public void onInfoLoaded(ArrayList<StoreInfo> storeList, int requestCode) 
	{
		this.mProgressDialog.hide();
		// A fresh adapter redraws the spinner from the shared selected-store list.
		this.mStoreList.setAdapter(new StoreInfoAdapter(this, null));
	}

	@Override
	public void onInfoLoadFailed(String message, int httpCode, int requestCode) 
	{
		this.mProgressDialog.hide();
		this.showError(message);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s) 
	{
	}

	private void setupHeader() 
	{
		this.findViewById(R.id.back_header_button).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				EmailRefillActivity.this.finish();
			}
		});
		
		TextView headerTitle = (TextView) this.findViewById(R.id.header_title);
		headerTitle.setText(this.getResources().getString(R.string.email_refill));
	}

	/**
	 * Records the spinner position for onClick and keeps the refill title and note in step with
	 * the chosen store.
	 */
	public class LocationListener implements OnItemSelectedListener
	{
		private int mPosition = 0;
		private EmailRefillActivity mActivity = null;
		
		public LocationListener(EmailRefillActivity activity)
		{
			mActivity = activity;
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		{
			mPosition = position;
			
			// The adapter's row id equals its position, and an empty list still shows one
			// placeholder row with id 0. With a list size of 0 this check skips that row and
			// leaves the texts untouched.
			if(id < Data.instance().getSelectedStoreInfoList().size())
			{
				StoreInfo info = Data.instance().getSelectedStoreInfoList().get((int)id);
				// Falling back to the default strings stops a store without its own text from
				// showing the previous store's title or note.
				if(mRefillTitle != null)
				{
					if(info.refillTitle() != null)
					{
						mRefillTitle.setText(info.refillTitle());
					}
					else
					{
						mRefillTitle.setText(R.string.refill_message_title);
					}
				}
				if(mRefillNote != null)
				{
					if(info.refillNote() != null)
					{
						mRefillNote.setText(info.refillNote());
					}
					else
					{
						mRefillNote.setText(R.string.refill_message_content);
					}
				}
			}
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
	
    /**
     * Spinner rows drawn straight from the shared selected-store list, each showing the store name
     * and street address.
     */
    private class StoreInfoAdapter extends BaseAdapter  
    {
        Context mContext = null;

        StoreInfoAdapter(Context context, OnClickListener quickRefillListener)
        {
            mContext = context;
        }

        /**
         * An empty list yields one placeholder row, so the spinner still has something to show and
         * tap; otherwise there is one row per store.
         */
        @Override
        public int getCount()
        {
			if(Data.instance().getSelectedStoreInfoList().isEmpty())
			{
				return 1;
			}
			else
			{
				return Data.instance().getSelectedStoreInfoList().size();
			}
        }

        @Override
        public Object getItem(int index)
        {
            return null;
        }

        @Override
        public long getItemId(int index)
        {
            return index;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent)
        {
            RelativeLayout cell = null;

            if (view == null)
            {
                cell = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.storeinfoitemforspinner, parent, false);
            }
            else
            {
                cell = (RelativeLayout) view;
            }

			if(Data.instance().getSelectedStoreInfoList().isEmpty())
			{
				// The placeholder row shows the no-pharmacy string and hides the address line.
				TextView name = (TextView) cell.findViewById(R.id.storenameforspinner);
				name.setText(EmailRefillActivity.this.getResources().getString(R.string.no_pharmacy_selected));
				TextView address = (TextView) cell.findViewById(R.id.storeaddressforspinner);
				address.setVisibility(View.GONE);
			}
			else
			{
	            StoreInfo store = Data.instance().getSelectedStoreInfoList().get(index);

	            TextView name = (TextView) cell.findViewById(R.id.storenameforspinner);
	            name.setText(store.name());

	            TextView address = (TextView) cell.findViewById(R.id.storeaddressforspinner);
	            // Visibility is restored because a recycled placeholder cell arrives with its
	            // address hidden.
	            address.setVisibility(View.VISIBLE);
	            address.setText(store.streetAddress());
			}

            return cell;
        }
    }
}
