/*
 * Adapts Data's prescription list into a ListView with a header row before each run of
 * prescriptions sharing a store id, followed by header rows for requested stores without
 * prescriptions. isSectionAt and positionToIndex replay the same walk over the prescriptions to
 * map a list position to a header or a prescription index, and findStoreAt builds on them to pick
 * a header's store. getView builds either kind of row and hides the checkbox of prescriptions that
 * are not refillable or already ordered. Selected prescriptions sit in a set changed by both the
 * checkboxes and the owning activity.
 */
package com.evrira.pharmacy.ui;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.Prescription;
import com.evrira.pharmacy.model.Store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class PrescriptionListAdapter extends BaseAdapter {
	Context mContext = null;
	View.OnClickListener mClickListener = null;
	/**
	 * The live selection: selectedItems returns this same set, and getView restores each checkbox
	 * from it.
	 */
	HashSet<Prescription> mSelectedItems = new HashSet<Prescription>();

	PrescriptionListAdapter(Context context, View.OnClickListener clickListener) {
		mContext = context;
		mClickListener = clickListener;
	}

	Collection<Prescription> selectedItems() {
		return mSelectedItems;
	}

	/**
	 * A header takes a position whenever the store id changes, ignoring case, and each
	 * prescription takes the next one. Example with store ids A, A, B: 0 header, 1 and 2
	 * prescriptions, 3 header, 4 prescription. Positions past the walk are trailing store headers,
	 * hence true at the end.
	 */
	public boolean isSectionAt(int position) {
		int c = 0;
		String currentStore = "";
		for (int i = 0; i < Data.instance().prescriptionCount(); i++) {
			if ( !Data.instance().prescriptionAt(i).storeId().equalsIgnoreCase(currentStore) ) {
				if ( c == position ) return true;
				currentStore = Data.instance().prescriptionAt(i).storeId();
				c++;
			}
			if ( c == position ) return false;
			c++;
		}
		return true;
	}

	/**
	 * In the A, A, B example position 4 gives index 2; header positions and positions past the
	 * walk give -1.
	 */
	public int positionToIndex(int position) {
		int c = 0;
		String currentStore = "";
		for (int i = 0; i < Data.instance().prescriptionCount(); i++) {
			if ( !Data.instance().prescriptionAt(i).storeId().equalsIgnoreCase(currentStore) ) {
				if ( c == position ) return -1;
				currentStore = Data.instance().prescriptionAt(i).storeId();
				c++;
			}
			if ( c == position ) return i;
			c++;
		}
		return -1;
	}
	
	/**
	 * Separate view types keep recycled header and prescription rows apart, so a convertView
	 * already has the right layout.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	public int getItemViewType(int position) {
		return isSectionAt(position) ? 1 : 0;
	}

	/**
	 * The count matches the walk only when each requested store with prescriptions has them in one
	 * consecutive run.
	 */
	public int getCount() {
		return Data.instance().prescriptionCount() + Data.instance().getRequestedStoreList().size();
	}

	public Object getItem(int position) {
		if (isSectionAt(position))
			return null;
		return Data.instance().prescriptionAt(positionToIndex(position));
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Inside the walk, the position after a header is that store's first prescription, whose store
	 * id names the store.
	 */
	public Store findStoreAt(int p) {
		int index = positionToIndex(p+1);
		if ( index == -1 ) {
			// Sections after the prescriptions list stores that have none on file
			p -= Data.instance().prescriptionCount()-1;
			ArrayList<Store> storeList = Data.instance().getRequestedStoreList();
			for ( Store store : storeList ) {
				if ( Data.instance().findNumberOfPrescriptionsForStore(store.id()) > 0 )
					p--;
			}
			for ( Store store : storeList ) {
				if (Data.instance().findNumberOfPrescriptionsForStore(store.id()) == 0) {
					if ( --p == 0 )
						return store;
				}
			}
			return null;
		}
		else {
			return Data.instance().findStoreById( Data.instance().prescriptionAt(index).storeId() );
		}
	}
	
	/**
	 * The checkbox's tag holds its prescription; the set keeps each one at most once.
	 */
	public void onPrescriptionSelectionChanged(View v) {
		if ( mSelectedItems.contains(v.getTag()) )
			mSelectedItems.remove(v.getTag());
		else
			mSelectedItems.add(((Prescription)v.getTag()));
	
	}

	public void onCheckboxClicked(View v) {
		
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		RelativeLayout newView;
		boolean isSection = isSectionAt(position);
		if (convertView == null)
			newView = (RelativeLayout)LayoutInflater.from(mContext).inflate((isSection ? R.layout.prescriptionsection : R.layout.prescriptionitem), parent, false);
		else
			newView = (RelativeLayout)convertView;
		
		if ( isSection ) {
			Store store = findStoreAt(position);
			
			if (store != null) {
				{
					TextView storeName = (TextView)newView.findViewById(R.id.sectionName);
					if ( storeName != null ) {
						storeName.setTextAppearance(mContext, R.style.BoldText);
						storeName.setText( Data.instance().findNumberOfPrescriptionsForStore(store.id()) == 0 ? (store.name() + "\nHas no prescriptions on file") : store.name());
					}
					TextView menuTitle = (TextView)newView.findViewById(R.id.sectionTitle);
					menuTitle.setVisibility(store.refillTitle().length() > 0 ? View.VISIBLE : View.GONE);
					menuTitle.setText(store.refillTitle());

					TextView menuNote = (TextView)newView.findViewById(R.id.sectionNote);
					menuNote.setVisibility(store.refillNote().length() > 0 ? View.VISIBLE : View.GONE);
					menuNote.setText(store.refillNote());
				}
			}
		}
		else {
			int pos = positionToIndex(position);
			
			Prescription prescription = Data.instance().prescriptionAt(pos);
			boolean isRefillable = prescription.refillable();
			boolean isAlreadyOrdered = false;
			// Already ordered prescriptions are treated as not refillable below, hiding the
			// checkbox and showing the reason line.
			if (!isRefillable)
				prescription.reason();
			else if (Data.instance().hasBeenOrdered(prescription.rxnumber())){
				isRefillable = false;
				isAlreadyOrdered = true;
			}
			
			{
				TextView medicineItem = (TextView)newView.findViewById(R.id.prescriptionItem);
				StringBuilder stringBuilder = new StringBuilder();
				// Uses the generic name when the trade name has length zero; strength is appended
				// only when non-null.
				stringBuilder.append(prescription.tradename().length() == 0?prescription.genericname():prescription.tradename());
				if (prescription.drugStrength() != null) {
					stringBuilder.append(" ");
					stringBuilder.append(prescription.drugStrength());
				}
				String medName = stringBuilder.toString();
				medicineItem.setText(new SpannableString(medName));
				medicineItem.setClickable(true);
				medicineItem.setOnClickListener(mClickListener);
			}

			TextView rxNumberItem = (TextView)newView.findViewById(R.id.rxnumberItem);
			rxNumberItem.setText("Rx#: " + prescription.rxnumber());

			TextView repeatsItem = (TextView)newView.findViewById(R.id.repeatsItem);
			repeatsItem.setText("Repeats: " + prescription.repeats());

			TextView instructionsItem = (TextView)newView.findViewById(R.id.instructionItem);
			if (prescription.instructions() != null)
				instructionsItem.setText(prescription.instructions());
			else
				instructionsItem.setText("");

			View cb = newView.findViewById(R.id.itemCheckBox);
			cb.setVisibility(isRefillable ? View.VISIBLE : View.GONE);
			cb.setTag(prescription);
			((Checkable)cb).setChecked(mSelectedItems.contains(prescription));
			cb.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					onPrescriptionSelectionChanged(view);
				}
			});
			
			TextView stateItem = (TextView)newView.findViewById(R.id.stateItem);
			if (isAlreadyOrdered) {
				stateItem.setText(mContext.getResources().getString(R.string.already_ordered));
				stateItem.setTextColor(mContext.getResources().getColor(R.color.red_color));
			}
			else {
				stateItem.setText(prescription.getStateToDisplay(mContext));
				stateItem.setTextColor(prescription.getStateColorToDisplay(mContext));
			}

			TextView reasonItem = (TextView)newView.findViewById(R.id.reasonItem);
			if (isRefillable)
				reasonItem.setVisibility(View.GONE);
			else {
				reasonItem.setVisibility(View.VISIBLE);
				reasonItem.setText(prescription.reason());
			}

			// Details button, name text and row all carry the index into Data, which the
			// activity's click handlers read back.
			View detailsButton = newView.findViewById(R.id.details_button);
			detailsButton.setOnClickListener(mClickListener);
			detailsButton.setTag(new Integer(pos));

			newView.findViewById(R.id.prescriptionItem).setTag(new Integer(pos));
			newView.setTag(new Integer(pos));
		}
		return newView;
	}
}
