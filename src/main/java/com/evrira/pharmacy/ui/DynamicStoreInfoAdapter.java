/*
 * Backs a list of pharmacy stores in which each row shows the store's name, a three-line address
 * with phone, an optional distance, a selection checkbox and action buttons for refill, sign-in,
 * flyers and details. Selection lives in a set of store ids that the caller hands in through
 * setStoreList or applySelected and reads back through getSelectedIds. Ticking a checkbox does not
 * change that set; the change is only reported to the OnStoreSelectionChangedListener. The
 * store-info source from AppConfig, read for every row, switches rows between a read-only Dynamic
 * form with the checkbox and action buttons hidden and an interactive form. Tapping a row's
 * details button opens StoreDetailsActivity with the store serialized through saveToString.
 */
package com.evrira.pharmacy.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AppConfig;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DynamicStoreInfoAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, OnClickListener
{
    Context mContext = null;
    ArrayList<StoreInfo> mStoreList = null;
    /**
     * Ids of selected stores. The set object is shared with the caller by reference and stays null
     * until setStoreList, applySelected or addStore supplies one.
     */
    Set<String> mSelectedIds = null;
    OnStoreSelectionChangedListener mOnStoreSelectionChangedListener = null;
	/**
	 * When true, a row loses its checkbox only if its store can neither refill nor log in; a store
	 * with either ability keeps it.
	 */
	boolean mHideCheckboxOnNonrefillableItems = false;
	/**
	 * Distance is shown only when this is true and the store also has a distance value.
	 */
	boolean mUseDistance = false;
	
	/**
	 * Row callbacks: onStoreSelectionChanged fires when a checkbox is toggled, and onStoreWillShow
	 * fires just before the details screen opens for a store.
	 */
	public interface OnStoreSelectionChangedListener
	{
		public void onStoreSelectionChanged(StoreInfo storeInfo, boolean selected);
		public void onStoreWillShow(StoreInfo storeInfo);
	}

	public DynamicStoreInfoAdapter(ArrayList<StoreInfo> storeList, Context context, OnClickListener quickRefillListener, boolean hideCheckboxOnNonrefillable)
    {
        mStoreList = storeList;
        mContext = context;
		mHideCheckboxOnNonrefillableItems = hideCheckboxOnNonrefillable;
    }
	
	public void useDistance(boolean use)
	{
		mUseDistance = use;
	}
    
    /**
     * Replaces both the list and the selection set by reference and redraws. A null list gives
     * zero rows, and a null set makes getView skip restoring checkbox states.
     */
    public void setStoreList(ArrayList<StoreInfo> list, Set<String> selectedIds)
    {
    	mStoreList = list;
    	mSelectedIds = selectedIds;
    	this.notifyDataSetChanged();
    }

    public ArrayList<StoreInfo> getStoreList()
    {
    	return mStoreList;
    }
    
    public Set<String> getSelectedIds()
    {
    	return mSelectedIds;
    }
    
    /**
     * Creates the list and the set lazily, so this works before setStoreList has been called. A
     * store added with selected false does not clear an earlier selection of the same id.
     */
    public  void addStore(StoreInfo store, boolean selected)
    {
        if (mStoreList == null)
        {
            mStoreList = new ArrayList<StoreInfo>();
        }

        if (mSelectedIds == null)
        {
            mSelectedIds = new HashSet<String>();
        }

        mStoreList.add(store);
        if (selected)
        {
            if (!mSelectedIds.contains(store.id()))
            {
                mSelectedIds.add(store.id());
            }
        }

        this.notifyDataSetChanged();
    }

	public void setStoreSelectionChangedListener(OnStoreSelectionChangedListener delegate)
	{
		mOnStoreSelectionChangedListener = delegate;
	}

	/**
	 * Swaps in a new selection set by reference and redraws, so every visible checkbox is re-read
	 * from it.
	 */
	public void applySelected(Set<String> selectedStoreIds)
	{
		mSelectedIds = selectedStoreIds;
		this.notifyDataSetChanged();
	}

	/**
	 * A null list counts as zero rows, so the list can be shown before any stores arrive.
	 */
	@Override
	public int getCount() 
	{
		int count = 0;
		
		if (mStoreList != null)
		{
			count = mStoreList.size();
		}
		
		return count;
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
        StoreInfo.SourceType infoType = AppConfig.getStoreInfoSource(mContext);
		
        if (view == null)
		{
			cell = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.shortstoreinfoitem, parent, false);
		}
		else
		{
			cell = (RelativeLayout) view;
		}
		
		StoreInfo store = mStoreList.get(index);
		
		TextView name = (TextView) cell.findViewById(R.id.storename_label);
		name.setText(store.name());
		
		String addr = store.streetAddress() + "\n" + store.cityName() + "\n" + store.stateName() + " " + store.phone();  
		TextView address = (TextView) cell.findViewById(R.id.storeaddress_label);
		address.setText(addr);

        // When distance is absent or disabled the label is emptied, so a recycled cell does not
        // show the previous store's distance.
        if (store.distance() != null && mUseDistance)
        {
            TextView distance = (TextView) cell.findViewById(R.id.storedistance_label);
            distance.setText(store.distance());
        }
        else
            ((TextView) cell.findViewById(R.id.storedistance_label)).setText("");

		CheckBox checkbox = (CheckBox) cell.findViewById(R.id.storeselected_checkbox);
		
		store.name().contains("Fisher");
		// Hidden checkboxes use INVISIBLE, which keeps their space in the row, and are disabled as
		// well. Example: with hiding on, canRefill false and canLogin true, the checkbox stays
		// visible; the Dynamic source hides it regardless of the store.
		if ((mHideCheckboxOnNonrefillableItems && !store.canRefill() && !store.canLogin()) || infoType == StoreInfo.SourceType.Dynamic)
		{
			checkbox.setVisibility(View.INVISIBLE);
			checkbox.setEnabled(false);
		}
		else
		{
			checkbox.setVisibility(View.VISIBLE);
			checkbox.setEnabled(true);
		}

		ImageButton refillButton = (ImageButton)cell.findViewById(R.id.refillbutton);
		ImageButton signinButton = (ImageButton)cell.findViewById(R.id.signinbutton);
		ImageButton flyerButton = (ImageButton)cell.findViewById(R.id.flyersbutton);
        // In the Dynamic source all three action buttons are removed from the layout with GONE,
        // unlike the flyer button's INVISIBLE further down.
        if (infoType == StoreInfo.SourceType.Dynamic) {
            if (refillButton != null) {
                refillButton.setEnabled(false);
                refillButton.setVisibility(View.GONE);
            }

            if (signinButton != null) {
                signinButton.setEnabled(false);
                signinButton.setVisibility(View.GONE);
            }

            if (flyerButton != null) {
                flyerButton.setEnabled(false);
                flyerButton.setVisibility(View.GONE);
            }
        }
        else
        {
            // The null checks let a row work when findViewById finds no such button. A store
            // lacking the ability gets a disabled button, and the click listener is attached only
            // in the enabled case; each listener reads the store back from the button's tag.
            if (refillButton != null) {
                if (store.canRefill()) {
                    refillButton.setEnabled(true);
                    refillButton.setTag(store);
                    refillButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gotoRefill(view);
                        }
                    });
                } else {
                    refillButton.setEnabled(false);
                }
            }

            if (signinButton != null) {
                if (store.canLogin()) {
                    signinButton.setEnabled(true);
                    signinButton.setTag(store);
                    signinButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gotoSignin(view);
                        }
                    });
                } else {
                    signinButton.setEnabled(false);
                }
            }

            if (flyerButton != null) {
                // The store builds the flyer URL from two string resources. An empty result hides
                // the button with INVISIBLE, and gotoFlyers rebuilds the same URL from the tag
                // when the button is tapped.
                String url = store.getFlyerUrl(mContext.getResources().getString(R.string.url_flyer_with_store_id), mContext.getResources().getString(R.string.url_flyer));
                if (url.length() > 0) {
                    flyerButton.setEnabled(true);
                    flyerButton.setVisibility(View.VISIBLE);
                    flyerButton.setTag(store);
                    flyerButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gotoFlyers(view);
                        }
                    });
                } else {
                    flyerButton.setEnabled(false);
                    flyerButton.setVisibility(View.INVISIBLE);
                }
            }
        }

		// The listener is attached after setChecked below, so restoring a recycled row's state
		// reports no selection change.
		checkbox.setOnCheckedChangeListener(null);
		// onCheckedChanged recovers the row's store from this tag.
		checkbox.setTag(store);
		
		if (mSelectedIds != null)
		{
			checkbox.setChecked(mSelectedIds.contains(store.id()));
		}
		checkbox.setOnCheckedChangeListener(this);

		// The details button and the stub view both route to onClick, and only a view tagged with
		// a StoreInfo leads anywhere.
		ImageButton b = (ImageButton) cell.findViewById(R.id.storedetails_button);
		b.setTag(store);
		b.setOnClickListener(this);

		cell.findViewById(R.id.stub_view).setOnClickListener(this);
		
		return cell;
	}

	private void gotoRefill(View view)
	{
		// The refill screen lists the selected stores; it opens on the tapped one when it is
		// among them.
		StoreInfo store = (StoreInfo)view.getTag();
        Data.instance().setStoreInfo(store);
		Intent intent = new Intent(mContext, QuickRefillActivity.class);
		// The index comes from Data's selected-store list, not from this adapter's position,
		// because this adapter may show a different list.
		intent.putExtra("StoreIndex", Data.instance().indexOfSelectedStoreInfo(store));
		mContext.startActivity(intent);
	}

	private void gotoSignin(View view)
	{
		// Sign-in opens the same screen whichever row is tapped; the button's tag is not used.
		Intent intent = ExtendedSigninActivity.makeIntent(mContext);
		mContext.startActivity(intent);
	}

	private void gotoFlyers(View view)
	{
		String flyerUrl = mContext.getResources().getString(R.string.url_flyer_with_store_id);
		StoreInfo store = (StoreInfo)view.getTag();
		String link = store.getFlyerUrl(flyerUrl, mContext.getResources().getString(R.string.url_flyer));
		Uri uriFlyer = Uri.parse(link);
		Intent intent = new Intent(Intent.ACTION_VIEW, uriFlyer);
		mContext.startActivity(intent);
	}

	/**
	 * Only reports the change and leaves mSelectedIds as it is. A listener that wants recycled
	 * rows to keep the new state must update the set or call applySelected.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) 
	{
		StoreInfo store = (StoreInfo)button.getTag();
		
		if (mOnStoreSelectionChangedListener != null)
		{
			mOnStoreSelectionChangedListener.onStoreSelectionChanged(store, checked);
		}
	}

	/**
	 * onStoreWillShow fires before StoreDetailsActivity starts, and the store travels as its
	 * saveToString text under the store_image extra. A view with a null tag makes the tap do
	 * nothing.
	 */
	@Override
	public void onClick(View view) 
	{
        StoreInfo store = (StoreInfo)view.getTag();
        if (store != null)
        {
            if (mOnStoreSelectionChangedListener != null)
            {
                mOnStoreSelectionChangedListener.onStoreWillShow(store);
            }
            Intent i = new Intent(mContext, StoreDetailsActivity.class);
            i.putExtra("store_image", store.saveToString());
            mContext.startActivity(i);
        }
	}
}
