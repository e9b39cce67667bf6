/*
 * Shows the results of the last order, one row per OrderResult. Count and rows are read from the
 * Data singleton on every call, so the list reflects whatever Data holds when redrawn. Each row
 * shows the Rx number, the store name, and a status with its color and icon.
 */
package com.evrira.pharmacy.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.OrderResult;

public class OrderListAdapter  extends BaseAdapter 
{
	Context mContext = null;
	OrderListAdapter(Context c) {
		mContext = c;
	}
	
	@Override
	public int getCount() {
		return Data.instance().orderCount();
	}

	@Override
	public Object getItem(int pos) {
		return Data.instance().orderAt(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View orderItemView;
		OrderResult or = Data.instance().orderAt(position);
		// Reuses a recycled row; every text, color and image below is set again for each position,
		// so no earlier state carries over.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
	    	orderItemView = inflater.inflate(R.layout.resultitem, parent, false);
		} else {
			orderItemView = convertView;
		}
        TextView textView = (TextView) orderItemView.findViewById(R.id.resultItem);
        textView.setText("Rx#: " + or.rxnumber());
        TextView statusLabel = (TextView)orderItemView.findViewById(R.id.resultStatus);
        ImageView statusImage = (ImageView)orderItemView.findViewById(R.id.status_image);
        // A failed result shows its own message, or the generic failure string when it has none,
        // in red with a cross. A successful one is red if the prescription was already ordered,
        // and green with a check mark otherwise.
        if (or.failed()) {
            String message = or.message() != null ? or.message() : mContext.getResources().getString(R.string.failed_to_order);
            statusLabel.setText(message);
            statusLabel.setTextColor(mContext.getResources().getColor(R.color.red_color));
            statusImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.redcross));
        } else {
            if (or.isAlreadyOrdered()) {
                statusLabel.setText(R.string.already_ordered);
                statusLabel.setTextColor(mContext.getResources().getColor(R.color.red_color));
                statusImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.redcross));
            } else {
                statusLabel.setText(R.string.ordered);
                statusLabel.setTextColor(mContext.getResources().getColor(R.color.green_color));
                statusImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.checkmark));
            }
        }

      	textView = (TextView)orderItemView.findViewById(R.id.resultStore);
      	textView.setText(or.store().name());    	
        return orderItemView;
    }
}
