/*
 * Lists the outcome of each prescription in a refill, reading the count and every row straight
 * from Data.instance(). The screen therefore shows whatever refill results Data holds when the
 * list is drawn. RefillResultListAdapter turns each RefillResult into a row with its number, a
 * status icon and a status text, and the header's back button closes the screen.
 */
package com.evrira.pharmacy.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.RefillResult;

public class QuickRefillResultActivity
        extends ClientActivity
{
    public class RefillResultListAdapter
            extends BaseAdapter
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
        public long getItemId(int index)
        {
            // The position itself serves as the id, since rows carry no other key.
            return index;
        }

        @Override
        public Object getItem(int index)
        {
            return Data.instance().getRefillResult(index);
        }

        @Override
        public View getView(int position,
                            View cachedView,
                            ViewGroup parent)
        {
            // Rows are recycled: a cached view is reused and every field is set again, so no text,
            // color or icon from an earlier row carries over.
            RefillResult result = Data.instance().getRefillResult(position);

            RelativeLayout view = null;

            if (cachedView == null)
            {
                view = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.refillitem, parent, false);
            }
            else
            {
                view = (RelativeLayout)cachedView;
            }

            TextView text = (TextView)view.findViewById(R.id.refillItem);
            text.setText("Rx#: " + result.number());
            
            TextView resultText = (TextView)view.findViewById(R.id.refillStatus);

            ImageView resultImage = (ImageView)view.findViewById(R.id.status_image);

            // A failed result shows a red cross and red text with the result's message, or the
            // default failure string when the message is empty. A success shows a green checkmark
            // and the ordered string.
            if (result.failed())
            {
                resultImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.redcross));
                resultText.setTextColor(mContext.getResources().getColor(R.color.red_color));
                if (result.message().length() == 0)
                    resultText.setText(R.string.failed_to_order);
                else
                    resultText.setText(result.message());
            }
            else
            {   
                resultImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.checkmark));
                resultText.setTextColor(mContext.getResources().getColor(R.color.green_color));
                resultText.setText(R.string.ordered);
            }

            return view;
        }
    }

    private ListView           mRefillListView = null;
    private RefillResultListAdapter mListViewAdapter = null;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refilllist);
        limitLayout(R.id.refill_list_layout);
        
        // The adapter takes this activity as context for inflating rows and loading drawables and
        // colors.
        mRefillListView = (ListView)findViewById(R.id.refillListView);
        mListViewAdapter = new RefillResultListAdapter(this);
        mRefillListView.setAdapter(mListViewAdapter);
        
        // Create the header for our screen.
        findViewById(R.id.back_header_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        } );
       
        TextView text = (TextView)findViewById(R.id.header_title);
        {
            text.setText(getResources().getString(R.string.refilllist_caption));
        }
    }
}
