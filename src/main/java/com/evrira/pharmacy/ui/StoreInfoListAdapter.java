/*
 * Fills a spinner-style list with one row per store, showing its name and street address. An empty
 * list gives a single row with the "no pharmacy selected" text and the address hidden.
 */
package com.evrira.pharmacy.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.StoreInfo;

import java.util.ArrayList;

public class StoreInfoListAdapter extends BaseAdapter
{
    Context mContext = null;
    ArrayList<StoreInfo> mStoreList;
    
    StoreInfoListAdapter(Context context, ArrayList<StoreInfo> storeList, View.OnClickListener listener)
    {
        mContext = context;

        mStoreList = storeList;
    }

    @Override
    public int getCount()
    {
    	// Reports one row for an empty list so the placeholder can be drawn.
    	if (mStoreList.isEmpty())
    	{
    		return 1;
    	}
        return mStoreList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Reuses convertView when given, so it must be a row inflated by this adapter.
        RelativeLayout layout = (convertView != null) ?
                (RelativeLayout) convertView :
                (RelativeLayout) LayoutInflater.from(mContext).inflate(
                        R.layout.storeinfoitemforspinner, parent, false);

    	if (mStoreList.isEmpty())
    	{
            ((TextView) layout.findViewById(R.id.storenameforspinner)).setText(mContext.getResources().getString(R.string.no_pharmacy_selected));
            layout.findViewById(R.id.storeaddressforspinner).setVisibility(View.GONE);
    	}
    	else
    	{
    		StoreInfo info = mStoreList.get(position);
	        ((TextView) layout.findViewById(R.id.storenameforspinner)).setText(info.name());
	        // Made visible again because a recycled placeholder row has the address hidden.
	        layout.findViewById(R.id.storeaddressforspinner).setVisibility(View.VISIBLE);
	        ((TextView) layout.findViewById(R.id.storeaddressforspinner)).setText(info.streetAddress());
    	}
        
        return layout;
    }
}
