/*
 * Shows a scrolling list of drug information entries, each with a title and content, read from the
 * shared Data singleton. The adapter keeps no copy: getCount and getView read Data's drug-info
 * list each time the ListView asks, so rows reflect the list at that moment. A counselling label
 * is hidden when its text is empty.
 */
package com.evrira.pharmacy.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;

public class DrugInfoActivity extends ClientActivity
{
	private DrugInfoAdapter mListAdapter = null;
	private ListView mListView = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.druginfo);

		limitLayout(R.id.druginfo_centered_layout);

		View backButton = findViewById(R.id.back_header_button);
		backButton.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View v) 
			{
				finish();
			}
		});
    	TextView headerTitle = (TextView)findViewById(R.id.header_title);
    	headerTitle.setText(this.getResources().getString(R.string.help_caption));
 		
    	TextView counsellingView = (TextView)findViewById(R.id.counselling_label);
    	if (counsellingView != null)
    	{
    		// The label's text comes from the layout; when it is empty the view is set to GONE so
    		// it takes no space.
    		if (counsellingView.getText().length() == 0)
    			counsellingView.setVisibility(View.GONE);
    	}
		mListAdapter = new DrugInfoAdapter(this);
    	mListView = (ListView)findViewById(R.id.druginfo_list);
    	mListView.setAdapter(mListAdapter);
	}
    

    /**
     * Positions map directly to indexes in Data's drug-info list, so count and rows stay
     * consistent only while that list is unchanged between calls.
     */
    private class DrugInfoAdapter extends BaseAdapter
    {
    	Context mContext = null;
    	
		public DrugInfoAdapter(Context ctx)
		{
			mContext = ctx;
		}
		
		public int getCount() 
		{
			return Data.instance().getDrugInfo().size();
		}

		/**
		 * No item objects are exposed; any caller using getItem gets null, and item ids are just
		 * positions.
		 */
		public Object getItem(int position) 
		{
			return null;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View view, ViewGroup layout) 
		{
			// A recycled row is reused as is. A new row is inflated against the parent for its
			// layout params but not attached, because the ListView adds it.
			if (view == null)
			{
		    	LayoutInflater inflater = LayoutInflater.from(mContext);
		    	view = inflater.inflate(R.layout.druginfoitem, layout, false); 
			}
	     
			Data.DrugInfo info = Data.instance().getDrugInfo().get(position);

			// The cast requires the root of druginfoitem to be a LinearLayout, or binding throws.
			LinearLayout itemLayout = (LinearLayout)view;
			TextView titleView = (TextView)itemLayout.findViewById(R.id.druginfo_title);
			titleView.setText(info.name());
			TextView contentView = (TextView)itemLayout.findViewById(R.id.druginfo_content);
			contentView.setText(info.content());
			
			return itemLayout;
		}
    }
}
