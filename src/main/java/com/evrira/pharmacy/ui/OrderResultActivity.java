/*
 * Lists the order results through OrderListAdapter under a header whose back button simply closes
 * the screen. Its onClick handles the back-to-prescription-list button by setting the
 * application's clear-prescription flag before finishing, which makes OrderActivity finish itself
 * on resume as well.
 */
package com.evrira.pharmacy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.PharmacyApp;

public class OrderResultActivity extends ClientActivity 
    implements View.OnClickListener {
	private ListView mOrderListView = null;
	private OrderListAdapter mListViewAdapter = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resultlist);
        limitLayout(R.id.result_list_layout);
        mOrderListView = (ListView) findViewById(R.id.resultListView); 
        mListViewAdapter= new OrderListAdapter(this);
        mOrderListView.setAdapter(mListViewAdapter);

        final View backButton = findViewById(R.id.back_header_button);
        backButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            finish();
          }
        });
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText(getResources().getString(R.string.resultlist_caption));
    }

	@Override
	public void onClick(View v) {

		// The flag must be set before finish, because OrderActivity reads it in its onResume once
		// this screen is gone.
		if (v.getId() == R.id.back_to_prescriptionlist_button) {
			((PharmacyApp)getApplicationContext()).setClearPrescriptionChoice(true);
			this.finish();
		}
	}
}
