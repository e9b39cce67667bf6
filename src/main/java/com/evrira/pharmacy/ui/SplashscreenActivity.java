/*
 * Shows the splash screen layout; onResume only calls the superclass.
 */
package com.evrira.pharmacy.ui;

import android.app.Activity;
import android.os.Bundle;

import com.evrira.pharmacy.liberty_client.R;

public class SplashscreenActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

}
