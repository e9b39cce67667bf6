/*
 * Shows the shared store list from Data.instance() in a ListView, with rows built by an inner
 * adapter that reads that list by position on every call. onCreate sets up the views. Unless the
 * store info source is Fixed, and only when the data has expired, it shows a progress dialog and
 * asks Data to reload, with this activity as the delegate. The load callbacks hide the dialog and
 * then either refresh the adapter or show the error. Row taps come back to onClick, which opens
 * QuickRefillActivity with the row position as the "StoreIndex" extra.
 */
package com.evrira.pharmacy.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AppConfig;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.model.StoreInfoDelegate;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;

/**
 * Controller for the activity which presents the list of store info objects.
 */
public class StoreInfoActivity extends ClientActivity implements StoreInfoDelegate, View.OnClickListener {

	private ListView mListView = null;
	private StoreInfoAdapter mListViewAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.storeinfolist);
		limitLayout(R.id.storeinfolist_layout);
		
		mListView = (ListView)findViewById(R.id.storeinfo_list);
		// The activity is both the context and the row click listener, so every row tap reaches
		// onClick below.
		mListViewAdapter = new StoreInfoAdapter(StoreInfoActivity.this, StoreInfoActivity.this);
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mListView.setItemsCanFocus(false);
		mListView.setAdapter(mListViewAdapter);
		
		View backButton = findViewById(R.id.back_header_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		TextView titleText = (TextView)findViewById(R.id.header_title);
		titleText.setText(getResources().getString(R.string.storeinfolabel));
		
		// Reload the store info only when it isn't fixed and has expired.
		if (AppConfig.getStoreInfoSource(this) != StoreInfo.SourceType.Fixed) {
			if (Data.instance().isStoreInfoExpired()) {
				showProgressDialog("Loading...");
				// Request code 0 is handed back in the callbacks, which do not look at it.
				Data.instance().loadStoreInfo(this, 0, this);
			}
		}
	}

	@Override
	public void onInfoLoaded(ArrayList<StoreInfo> storeList, int requestCode) {
		mProgressDialog.hide();
		// The adapter reads Data's list directly, so notifying it is enough to redraw with the
		// loaded stores; the storeList argument is not needed.
		mListViewAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onInfoLoadFailed(String message, int errorCode, int requestCode) {
		mProgressDialog.hide();
		showError(message);
	}
	
	@Override
	public void onInfoLoadProgress(StoreInfo storeToShow, int requestCode) {
		// Ignore
	}
	
	/**
	 * In this instance, this really means go to a refill activity.
	 */
	@Override
	public void onClick(View view) {
		// The tag holds the list position set in getView, and QuickRefillActivity receives it as
		// the store index.
		int index = (Integer)view.getTag();
		Intent intent = new Intent(StoreInfoActivity.this, QuickRefillActivity.class);
		intent.putExtra("StoreIndex", index);
		startActivity(intent);
	}

	/**
	 * Keeps no list of its own: the count and each row come straight from
	 * Data.instance().getStoreInfoList(), so a reload there is seen after notifyDataSetChanged.
	 */
	private class StoreInfoAdapter extends BaseAdapter {

		Context mContext = null;
		View.OnClickListener mListener = null;
		
		StoreInfoAdapter(Context context, View.OnClickListener listener) {
			mContext = context;
			mListener = listener;
		}
		
		@Override
		public int getCount() {
			return Data.instance().getStoreInfoList().size();
		}

		@Override
		public Object getItem(int position) {
			// getItem exposes no items; getView fetches the store itself by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Splits the hours at each newline, then each line at its first colon only, and puts a tab
		 * after that colon; lines without a colon are kept as they are. Every line, the last
		 * included, ends with a newline. Example: "Mon: 9:00-5\nSun closed" becomes "Mon:\t
		 * 9:00-5\nSun closed\n", and the limit of 2 keeps the colon in 9:00.
		 */
		private String formatStoreHours(String hours) {
			
			String[] hoursArray = hours.split("\n");
			StringBuilder b = new StringBuilder();
			for (String dayHours : hoursArray) {
				String[] dayHoursArray = dayHours.split(":", 2);
				if (dayHoursArray.length == 2) {
					b.append(dayHoursArray[0]).append(":\t").append(dayHoursArray[1]);
				} else {
					b.append(dayHours);
				}
				b.append("\n");
			}
			
			return b.toString();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			RelativeLayout layout;
			final StoreInfo store = Data.instance().getStoreInfoList().get(position);

			// A recycled row keeps what an earlier store set on it, so each branch below sets
			// visibility, text and listeners again.
			if (convertView == null) {
				
				LayoutInflater li = LayoutInflater.from(mContext);
				layout = (RelativeLayout)li.inflate(R.layout.storeinfoitem, parent, false);
			} else {
				layout = (RelativeLayout)convertView;
			}
			// A tap on the row opens the refill screen for the store at this position.
			layout.setTag(position);
			layout.setOnClickListener(mListener);

			TextView storeNameText = (TextView)layout.findViewById(R.id.storename);
			storeNameText.setText(store.name());

			TextView streetNameText = (TextView)layout.findViewById(R.id.streetname);
			streetNameText.setText(store.streetAddress());
			
			TextView cityNameText = (TextView)layout.findViewById(R.id.cityname);
			cityNameText.setText(store.cityName());
			
			TextView stateNameText = (TextView)layout.findViewById(R.id.statename);
			stateNameText.setText(store.stateName());
			
			ArrayList<String> storehours = store.getHoursArray();
			
			// Only exactly seven entries use the grid, read in order Monday to Sunday; any other
			// count, including zero, falls back to the text block.
			if (storehours.size() == 7) {
				// One entry per weekday: show the grid.
				layout.findViewById(R.id.storehours).setVisibility(View.GONE);
				layout.findViewById(R.id.storehours_grid).setVisibility(View.VISIBLE);
				
				// The label and hours arrays are indexed in parallel with the hours list, so entry
				// i fills the i-th day.
				int[] labels = { R.id.monday_text_label, R.id.tuesday_text_label, R.id.wednesday_text_label, R.id.thursday_text_label,
								R.id.friday_text_label, R.id.saturday_text_label, R.id.sunday_text_label };
				
				int[] hours = { R.id.monday_label, R.id.tuesday_label, R.id.wednesday_label,
								R.id.thursday_label, R.id.friday_label, R.id.saturday_label, R.id.sunday_label };

				for (int i = 0; i < 7; i++) {
					String hoursText = storehours.get(i);					
					TextView dayLabel = (TextView)layout.findViewById(labels[i]);
					TextView hoursLabel = (TextView)layout.findViewById(hours[i]);
					
					// The null checks let a layout that lacks a day's views still bind the rest.
					if (dayLabel != null) {
						dayLabel.setVisibility(View.VISIBLE);
					}
					if (hoursLabel != null) {
						hoursLabel.setVisibility(View.VISIBLE);
						hoursLabel.setText(hoursText);
					}
				}
				
			} else {
				// Otherwise show the hours as formatted text.
				layout.findViewById(R.id.storehours).setVisibility(View.VISIBLE);
				layout.findViewById(R.id.storehours_grid).setVisibility(View.GONE);
				
				TextView hoursText = (TextView)layout.findViewById(R.id.storehours);
				// The text block uses the raw hours string, not the hours array.
				hoursText.setText(formatStoreHours(store.hours()));
			}
			
			String phoneNumber = store.phone();
			TextView phoneText = (TextView)layout.findViewById(R.id.storephone);
			if (phoneText != null) {
				phoneText.setText(phoneNumber);
				phoneText.setTag(position);
				
				// Clicking the phone number calls the store, once the call permission is granted.
				phoneText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						
						// The call is tried only on devices with telephony; elsewhere the tap does
						// nothing.
						if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

							// The dialled number comes from phoneToDial, not the displayed phone
							// text.
							final String uri = "tel:" + store.phoneToDial();

					        // CALL_PHONE is requested at tap time. ACTION_CALL places the call
					        // directly, so it starts only when the permission is granted;
					        // otherwise a toast explains why.
					        new RxPermissions(StoreInfoActivity.this)
				        	.request(Manifest.permission.CALL_PHONE)
			    			.subscribe(granted -> {
				    			if (granted) {
				    				// User granted perm.
				    				Intent intent = new Intent(Intent.ACTION_CALL);
									intent.setData(Uri.parse(uri));
									startActivity(intent);
				    			} else {
			    					Toast.makeText(StoreInfoActivity.this, R.string.need_call_permissions, Toast.LENGTH_LONG).show();
				    			}
				    		});
						}

					}
				});
			}
			
			TextView emailText = (TextView)layout.findViewById(R.id.storeemail);
			if (emailText != null) {
				// An empty address hides the link. INVISIBLE keeps its space, so rows keep the
				// same height, and disabling it stops the listener from an earlier store.
				if (store.email().length() > 0) {
					emailText.setVisibility(View.VISIBLE);
					emailText.setEnabled(true);
					emailText.setLines(1);
					emailText.setText(getResources().getString(R.string.email_to_store));
					emailText.setTag(position);
					emailText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
							// The address comes from emailToUse, while whether the link shows
							// depends on email().
							emailIntent.setData(Uri.parse("mailto:" + store.emailToUse())); // only email apps should handle this
							
							// The chooser lets the user pick the email app each time.
							startActivity(Intent.createChooser(emailIntent, "Send email"));
						}
						
					});
					
				} else {
					emailText.setText("");
					emailText.setVisibility(View.INVISIBLE);
					emailText.setEnabled(false);
				}
			}

			return layout;
		}
		
	}
	
}
