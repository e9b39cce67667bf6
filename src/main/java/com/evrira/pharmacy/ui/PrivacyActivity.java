/*
 * Shows the privacy screen with its header caption and closes when the header's back button is
 * tapped.
 */
package com.evrira.pharmacy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;

public class PrivacyActivity extends ClientActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy);
		limitLayout(R.id.privacy_layout);

		// finish returns to the screen that started this one.
		findViewById(R.id.back_header_button).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		TextView headerText = (TextView) findViewById(R.id.header_title);
		headerText.setText(getResources().getString(R.string.privacy_caption));
	}
}
