/*
 * Shows Website and E-flyer buttons for the first store in Data's store info list, and opens the
 * chosen address with an ACTION_VIEW intent. The website is the "Website" tag in the store's user5
 * text, or the store's website field when that tag is empty. The flyer link comes from
 * getFlyerUrl. An empty address hides its button.
 */
package com.evrira.pharmacy.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;

/**
 * Opens the main store's website and e-flyer; a link the store does not have is hidden.
 */
public class WebsiteAndEflyerActivity extends ClientActivity {

	/**
	 * The store's e-flyer link from its user4 field, or empty when it has none.
	 */
	public static String getFlyerUrl(Context context, StoreInfo store) {
		return store.getFlyerUrl(context.getResources().getString(R.string.url_flyer_with_store_id), "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.websiteandeflyer);
		limitLayout(R.id.websiteandeflyer_layout);

		findViewById(R.id.back_header_button).setOnClickListener(v -> finish());
		((TextView) findViewById(R.id.header_title)).setText(R.string.app_header_name);

		String website = "";
		String flyer = "";
		// With no stores, both addresses stay empty and both buttons are hidden.
		if (!Data.instance().getStoreInfoList().isEmpty()) {
			StoreInfo store = Data.instance().getStoreInfoList().get(0);
			website = StoreInfo.getTagValue(store.user5(), "Website");
			// The user5 tag takes precedence; the plain website field is used only when the tag
			// gives an empty string.
			if (website.isEmpty())
				website = store.website();
			flyer = getFlyerUrl(this, store);
		}
		setLink(R.id.website_button, website);
		setLink(R.id.eflyer_button, flyer);
	}

	private void setLink(int buttonId, final String url) {
		View button = findViewById(buttonId);
		// GONE rather than INVISIBLE, so a hidden button takes up no space. Its listener is still
		// set but cannot be reached.
		button.setVisibility(url.isEmpty() ? View.GONE : View.VISIBLE);
		// url is final because the lambda captures it; Uri.parse runs only on a tap.
		button.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
	}
}
