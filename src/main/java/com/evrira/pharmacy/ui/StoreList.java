/*
 * Shows the signed-in patient's stores from Data as a multiple-choice list. The button asks Data
 * to load the checked stores, with this activity as the StoreDelegate. A progress dialog shows
 * during the load; success opens PrescriptionList, and failure hides the dialog and shows the
 * error text. List rows and Data's stores share indexes, so row i stands for storeAt(i).
 */
package com.evrira.pharmacy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.Store;
import com.evrira.pharmacy.model.StoreDelegate;

import java.util.ArrayList;

/**
 * Opened after sign-in: lists the patient's stores, and loads the prescriptions of the stores the
 * user checks before showing them.
 */
public class StoreList extends ClientActivity implements StoreDelegate {

	private ListView mStoreListView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storelist);
		limitLayout(R.id.storelist_layout);

		findViewById(R.id.back_header_button).setOnClickListener(v -> finish());
		((TextView) findViewById(R.id.header_title)).setText(R.string.mystores_caption);

		ArrayList<String> names = new ArrayList<String>();
		// Names are added in Data's order, which loadPrescriptions relies on when it maps checked
		// positions back to stores.
		for (int i = 0; i < Data.instance().storesCount(); ++i)
			names.add(Data.instance().storeAt(i).name());

		mStoreListView = (ListView) findViewById(R.id.storelist_listview);
		mStoreListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mStoreListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		// A single store is checked for the user.
		if (names.size() == 1)
			mStoreListView.setItemChecked(0, true);

		findViewById(R.id.storelist_button).setOnClickListener(v -> loadPrescriptions());
	}

	private void loadPrescriptions() {
		ArrayList<Store> stores = new ArrayList<Store>();
		// getCheckedItemPositions holds only positions that were set; get(i) gives false for any
		// other, so untouched rows count as unchecked.
		SparseBooleanArray checked = mStoreListView.getCheckedItemPositions();
		for (int i = 0; i < Data.instance().storesCount(); ++i) {
			if (checked.get(i))
				stores.add(Data.instance().storeAt(i));
		}

		// With nothing checked, no request is made and the progress dialog never appears.
		if (stores.isEmpty()) {
			showError(getResources().getString(R.string.no_pharmacy_selected));
			return;
		}

		showProgressDialog("Loading...");
		Data.instance().loadStoreList(this, stores, this);
	}

	public void onStoreLoad() {
		// runOnUiThread posts to the UI thread when the callback arrives on another thread, so the
		// dialog and the next activity are touched only there.
		runOnUiThread(() -> {
			hideProgressDialog();
			startActivity(new Intent(StoreList.this, PrescriptionList.class));
		});
	}

	public void onStoreFailed(final String error) {
		// The progress dialog is hidden before the error shows, so the user can act on the
		// message.
		runOnUiThread(() -> {
			hideProgressDialog();
			showError(error);
		});
	}
}
