/*
 * Lists refill results held by the shared Data instance, one row each with the prescription
 * number, a status icon and a status text. The adapter asks Data for the count and for each result
 * every time the list draws, so the rows follow whatever Data holds at that moment. The header's
 * back button finishes the screen.
 */
package com.evrira.pharmacy.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.RefillResult;

public class EmailRefillResultActivity extends ClientActivity
{
	private ListView mRefillListView = null;
	private RefillResultListAdapter mListViewAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refilllist);
		this.limitLayout(R.id.refill_list_layout);
		
		mRefillListView = (ListView) this.findViewById(R.id.refillListView);
		
		mListViewAdapter = new RefillResultListAdapter(this);
		mRefillListView.setAdapter(mListViewAdapter);

		this.findViewById(R.id.back_header_button).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				EmailRefillResultActivity.this.finish();
			}
		});
		
		TextView headerTitle = (TextView) this.findViewById(R.id.header_title);
		headerTitle.setText(this.getResources().getString(R.string.refilllist_caption));
	}
			
	/**
	 * getItem and getView both fetch results by index from Data, so valid indexes run from 0 to
	 * refillCount minus one.
	 */
	public class RefillResultListAdapter extends BaseAdapter
	{
		Context mContext = null;
		
		RefillResultListAdapter(Context context)
		{
			mContext = context;
		}
		
		@Override
		public int getCount()
		{
			return Data.instance().refillCount();
		}

		@Override
		public Object getItem(int index) 
		{
			return Data.instance().getRefillResult(index);
		}

		@Override
		public long getItemId(int id) 
		{
			return id;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) 
		{
			RelativeLayout cell = null;
			
			RefillResult result = Data.instance().getRefillResult(index);
			
			if (view == null)
			{
				cell = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.refillitem, parent, false);
			}
			else
			{
				cell = (RelativeLayout) view;
			}
			
			TextView refillItem = (TextView) cell.findViewById(R.id.refillItem);
			// The label is Rx#: followed by the result number, for example Rx#: 1234 for number
			// 1234.
			refillItem.setText("Rx#: " + result.number());

			TextView refillStatus = (TextView) cell.findViewById(R.id.refillStatus);

			ImageView statusImage = (ImageView) cell.findViewById(R.id.status_image);
			// A failed result shows a red cross and red text with its message, or the
			// failed-to-order string when that message is empty. Any other result shows a green
			// checkmark and the ordered string.
			if(result.failed())
			{
				statusImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.redcross));
				refillStatus.setTextColor(mContext.getResources().getColor(R.color.red_color));
				if(result.message().length() == 0)
				{
					refillStatus.setText(R.string.failed_to_order);
				}
				else
				{
					refillStatus.setText(result.message());
				}
			}
			else
			{
				statusImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.checkmark));
				refillStatus.setTextColor(mContext.getResources().getColor(R.color.green_color));
				refillStatus.setText(R.string.ordered);
			}

			return cell;
		}
	}
}
