/*
 * Lists the shared stores in a multi-choice ListView and tracks the user's picks in a map keyed by
 * store id. onCreate loads the saved picks from AppCache, builds the adapter over Data's list and
 * marks the picks that appear in it. Each selection change updates the map, pushes it to Data and
 * saves it through AppCache. The map button sets mMapMode and opens MapActivity. While that mode
 * is set, onPause does not push the picks to Data, but it still saves them; onStart and onResume
 * clear the mode.
 */
package com.evrira.pharmacy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AppCache;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * The activity which presents the store information list.
 */
public class StoreInfoActivity_Dynamic extends ClientActivity implements View.OnClickListener, DynamicStoreInfoAdapter.OnStoreSelectionChangedListener {

	/**
	 * Keyed by store id, so selecting the same store again keeps a single entry.
	 */
	private Hashtable<String, StoreInfo> mSelectedStores = new Hashtable<String, StoreInfo>();
	private boolean mMapMode = false;
	
	private DynamicStoreInfoAdapter mListAdapter = null;
	private ListView mListView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.storeinfolist_dynamic);
		limitLayout(R.id.dsil_layout);
		
		// The back button closes this screen.
		View backButton = findViewById(R.id.back_header_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		TextView titleText = (TextView)findViewById(R.id.header_title);
		
		String titleTextString = getResources().getString(R.string.storeinfolabel);
		titleText.setText(titleTextString.replace("\n", " "));
		
		findViewById(R.id.map_button).setVisibility(View.VISIBLE);
		findViewById(R.id.headerlogo_image).setVisibility(View.INVISIBLE);
		findViewById(R.id.map_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				showMap();
			}
		});
		
		// The location button is not used in this controller.
		findViewById(R.id.gps_button).setVisibility(View.INVISIBLE);
		
		for (StoreInfo store : AppCache.loadSelectedStores(getApplicationContext())) {
			mSelectedStores.put(store.id(), store);
		}
		
		mListAdapter = new DynamicStoreInfoAdapter(Data.instance().getStoreInfoList(), StoreInfoActivity_Dynamic.this, StoreInfoActivity_Dynamic.this, true);
		mListView = (ListView)findViewById(R.id.store_listview);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setItemsCanFocus(false);
		
		mListView.setAdapter(mListAdapter);
		mListAdapter.setStoreSelectionChangedListener(this);
		
		// Collect the ids of listed stores that are among the selected stores, and mark them as selected.
		Set<String> idsToCheck = new HashSet<String>(16);
		for (StoreInfo store : Data.instance().getStoreInfoList()) {
			
			for (StoreInfo selectedStore : mSelectedStores.values()) {
				if (store.id().equals(selectedStore.id())) {
					// This item should be marked as checked.
					idsToCheck.add(store.id());
				}
			}
		}
		
		// Saved picks missing from the current list are not checked, but they stay in
		// mSelectedStores and are still saved on pause.
		mListAdapter.applySelected(idsToCheck);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		mMapMode = false;	// Reset this when coming back from the map.
	}
	
	@Override
	public void onPause() {
		if (!mMapMode) {	// In "map mode" the selected store list is left as it is.
			Data.instance().setSelectedStoreList(new ArrayList<StoreInfo>(mSelectedStores.values()));
		}
		// Saving runs in both modes, so the picks persist even while the map is open.
		AppCache.saveSelectedStores(getApplicationContext(), mSelectedStores.values());
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mMapMode = false;
	}
	
	@Override
	public void onClick(View view) {
		// The view's tag is read as the position and passed as StoreIndex, as in the other store
		// list screen.
		int index = (Integer)view.getTag();
		Intent intent = new Intent(StoreInfoActivity_Dynamic.this, QuickRefillActivity.class);
		intent.putExtra("StoreIndex", index);
		startActivity(intent);
	}
	
	@Override
	public void onStoreSelectionChanged(StoreInfo store, boolean selected) {
		
		// The contains checks make repeated events for one store harmless.
		if (selected) {
			if (!mSelectedStores.containsKey(store.id())) {
				mSelectedStores.put(store.id(), store);
			}
		} else {
			if (mSelectedStores.containsKey(store.id())) {
				mSelectedStores.remove(store.id());
			}
		}
		
		// Data is updated and saved on each change, not only on pause, so the map opened next sees
		// the current picks.
		Data.instance().setSelectedStoreList(new ArrayList<StoreInfo>(mSelectedStores.values()));
		AppCache.saveSelectedStores(getApplicationContext(), Data.instance().getSelectedStoreInfoList());
	}

	public void showMap() {
		// Set before starting MapActivity, so the onPause that follows leaves Data's selected list
		// alone.
		mMapMode = true;
		MapActivity.setStoreList(Data.instance().getSelectedStoreInfoList());
		startActivity(new Intent(this, MapActivity.class));
	}

	@Override
	public void onStoreWillShow(StoreInfo store) {
		
	}

}
