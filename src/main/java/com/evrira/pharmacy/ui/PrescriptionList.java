/*
 * Lists the user's prescriptions under store headers, lets refillable ones be selected, and starts
 * an order for the selection. The selection is the adapter's live set, which onItemClick,
 * clearSelection, the autoorder path and makeOrder read or change directly. makeOrder turns that
 * set into indexes into Data's prescription list for OrderActivity. The order button rejects an
 * empty selection and asks a yes/no question when the prescriptions span several stores; the
 * answer returns through the dialog click handler. onResume can reset the selection and reload
 * stores, with the result arriving through the StoreDelegate callbacks.
 */
package com.evrira.pharmacy.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.PharmacyApp;
import com.evrira.pharmacy.model.Prescription;
import com.evrira.pharmacy.model.StoreDelegate;

import fr.marvinlabs.widget.InertCheckBox;

import java.util.ArrayList;
import java.util.Arrays;

public class PrescriptionList extends ClientActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnClickListener, StoreDelegate {

	private ListView mPrescriptionListView = null;
	private PrescriptionListAdapter mListViewAdapter = null;
	private Button mOrderButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prescriptionlist);
		limitLayout(R.id.prescription_list_layout);

		// Initialize data
		mPrescriptionListView = (ListView)findViewById(R.id.prescription_listview);
		// The adapter gets this activity as its click listener, so taps on a row's name or details
		// button reach onClick(View) with the prescription index as tag.
		mListViewAdapter = new PrescriptionListAdapter(this, this);
		mPrescriptionListView.setAdapter(mListViewAdapter);
		mPrescriptionListView.setOnItemClickListener(this);
		mPrescriptionListView.setItemsCanFocus(false);
		mPrescriptionListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		mOrderButton = (Button)findViewById(R.id.order_button);
		mOrderButton.setOnClickListener(this);
		mOrderButton.setEnabled(true);

		findViewById(R.id.back_header_button).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		TextView headerText = (TextView) findViewById(R.id.header_title);
		headerText.setText(getResources().getString(R.string.prescriptionlist_caption));
		
		// With the autoorder extra every row is checked and every refillable prescription goes into
		// the adapter's selection set, which makeOrder reads; an order starts at once.
		if (this.getIntent().getBooleanExtra("autoorder", false)) {
			for (int i = 0; i < mPrescriptionListView.getCount(); i++)
				mPrescriptionListView.setItemChecked(i, true);
			for (int i = 0; i < Data.instance().prescriptionCount(); i++)
				if (Data.instance().prescriptionAt(i).refillable())
					mListViewAdapter.selectedItems().add(Data.instance().prescriptionAt(i));
			makeOrder();
		}
	}
	
	/**
	 * Copies the adapter's set into a new list; the order follows HashSet iteration, not display
	 * order.
	 */
	private ArrayList<Prescription> getOrderList() {
		ArrayList<Prescription> orderList = new ArrayList<Prescription>();

		for (Prescription prescription : mListViewAdapter.selectedItems()) {
			orderList.add(prescription);
		}
		return orderList;
	}

	private void clearSelection() {
		for (int i = 0; i < mListViewAdapter.getCount(); i++)
			mPrescriptionListView.setItemChecked(i, false);
		mListViewAdapter.selectedItems().clear();
	}
	
	/**
	 * An empty selection starts nothing. Example: three selected with one no longer found in Data
	 * gives a two-element index array.
	 */
	private void makeOrder() {
		Intent intent = new Intent(PrescriptionList.this, OrderActivity.class);
		if (mListViewAdapter.selectedItems().size() == 0)
			return;
		
		// Sized to the selection, then cut to the prescriptions found (index -1 is skipped).
		int[] array = new int[mListViewAdapter.selectedItems().size() ];
		
		int count = 0;
		for (Prescription prescription : mListViewAdapter.selectedItems() ) {
			int index = Data.instance().indexOfPrescription(prescription);
			if ( index != -1 )
				array[count++ ] = index;
		}
		intent.putExtra("prescriptionIndexes", Arrays.copyOf(array, count));
		
		startActivity(intent);
	}

	/**
	 * Views other than the order button must carry an Integer prescription index as their tag.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.order_button) {
			ArrayList<Prescription> prescriptions = getOrderList();
			
			if (prescriptions.size() == 0) {
				showError(getResources().getString(R.string.check_at_least_one_rx));
				return;
			}
			else if (!Data.instance().isSingleStore(prescriptions)) {
				AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
				dialog_builder.setMessage(R.string.multiple_store_question);
				dialog_builder.setNegativeButton(R.string.no, this);
				dialog_builder.setPositiveButton(R.string.yes, this);
				dialog_builder.show();
				return;
			}
			
			makeOrder();
		}
		else {
			Integer tag = (Integer)view.getTag();
			Intent intent = new Intent(this, PrescriptionDetailActivity.class);
			intent.putExtra("index", tag.intValue());
			startActivity(intent);
		}
	}

	/**
	 * The row tag is the prescription index set in getView, not the list position, since header
	 * rows shift positions. The checkbox is flipped on the visible row directly because the
	 * adapter only rebuilds it from the set on its next getView.
	 */
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		int index = (Integer)v.getTag();
		Prescription prescription = Data.instance().prescriptionAt(index);
		if (prescription.refillable()) {
			InertCheckBox cb = (InertCheckBox)v.findViewById(R.id.itemCheckBox);
			boolean isChecked = mListViewAdapter.selectedItems().contains(prescription);
			cb.setChecked(!isChecked);
			if (isChecked)
				mListViewAdapter.selectedItems().remove(prescription);
			else
				mListViewAdapter.selectedItems().add(prescription);
		}
		getOrderList();
	}

	/**
	 * The negative answer starts nothing and leaves the selection as it was.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE)
			makeOrder();
	}

	@Override
	public void onResume() {
		super.onResume();
		PharmacyApp pharmacyApp = (PharmacyApp)getApplicationContext();
		
		// Clearing the application-wide flag before reloading makes the reset happen once, so
		// later resumes keep the selection.
		if (pharmacyApp.getClearPrescriptionChoice()) {
			clearSelection();
			pharmacyApp.setClearPrescriptionChoice( false );
			showProgressDialog("Loading...");
			Data.instance().loadStoreList(this, Data.instance().getRequestedStoreList(), this);
		}
	}

	public void onStoreLoad() {
		// runOnUiThread keeps the dialog and adapter calls on the UI thread whichever thread
		// reports the load.
		runOnUiThread(new Runnable() {

			public void run() {
				mProgressDialog.hide();
				mListViewAdapter.notifyDataSetChanged();
			}
		});
	}

	public void onStoreFailed(final String error) {
		runOnUiThread(new Runnable() {

			public void run() {
				mProgressDialog.hide();
				showError(error);
			}
		});
	}

}
