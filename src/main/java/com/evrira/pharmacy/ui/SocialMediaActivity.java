/*
 * Shows links to social media profiles and a website, and opens them in an installed app or a
 * browser when tapped. URLs come from string resources. When store info is dynamic and stores are
 * loaded, a resource equal to the "db" marker is replaced by the matching field of the first
 * store. Each link row is hidden when its final URL is empty. Facebook and Twitter taps use the
 * native-app link when that app is installed and the link is set, and otherwise fall back to the
 * web URL.
 */
package com.evrira.pharmacy.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AppConfig;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;

public class SocialMediaActivity extends ClientActivity {
    public final static String DbWithMainKey = "db/main";
    /**
     * Marker in a URL resource meaning the value comes from the store record, compared ignoring
     * case.
     */
    public final static String DbKey = "db";
    private String mFacebookUrl = "";
    private String mFacebookNative = "";
    private String mTwitterUrl = "";
    private String mTwitterNative = "";
    private String mLinkedinUrl = "";
    private String mInstagramUrl = "";
    private String mWebsiteUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.socialmedia);
        limitLayout(R.id.socialmedia_layout);

		findViewById(R.id.back_header_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView headerTitle = (TextView)findViewById(R.id.header_title);
		headerTitle.setText(getResources().getString(R.string.start_socialmedia_title));

        mFacebookNative = getResources().getString(R.string.url_facebook_app);
        mFacebookUrl = getResources().getString(R.string.url_facebook);

        mTwitterNative = getResources().getString(R.string.url_twitter_app);
        mTwitterUrl = getResources().getString(R.string.url_twitter);

        mLinkedinUrl = getResources().getString(R.string.url_linkedin);
        mInstagramUrl = getResources().getString(R.string.url_instagram);
        mWebsiteUrl = getResources().getString(R.string.url_website);

        if (AppConfig.getStoreInfoSource(this) == StoreInfo.SourceType.Dynamic &&
                !Data.instance().getStoreInfoList().isEmpty() ) {
            // Only the first store in the list supplies these URLs.
            StoreInfo info = Data.instance().getStoreInfoList().get(0);

            // Facebook matches any value that starts with the marker, while the others need an
            // exact match ignoring case. For example, "DB/main" is replaced for Facebook but would
            // stay as literal text for Twitter.
            if (mFacebookUrl.toUpperCase().startsWith(DbKey.toUpperCase()))
                mFacebookUrl = info.facebookUrl();
            if (mTwitterUrl.equalsIgnoreCase(DbKey))
                mTwitterUrl = info.twitterUrl();
            if (mLinkedinUrl.equalsIgnoreCase(DbKey))
                mLinkedinUrl = info.linkedinUrl();
            if (mInstagramUrl.equalsIgnoreCase(DbKey))
                mInstagramUrl = info.instagramUrl();
            if (mWebsiteUrl.equalsIgnoreCase(DbKey))
                mWebsiteUrl = info.website();
        }

        findViewById(R.id.socialmedia_facebook_layout).setVisibility(mFacebookUrl.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.socialmedia_twitter_layout).setVisibility(mTwitterUrl.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.socialmedia_linkedin_layout).setVisibility(mLinkedinUrl.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.socialmedia_instagram_layout).setVisibility(mInstagramUrl.isEmpty() ? View.GONE : View.VISIBLE);

        View view = findViewById(R.id.website_label);
        // The website label may be absent from the layout, hence the null check.
        if (view != null)
            view.setVisibility(mWebsiteUrl.isEmpty() ? View.GONE : View.VISIBLE);

		String websiteUrl = mWebsiteUrl;
        // The exact class comparison means a TextView subclass is not underlined. The span covers
        // the whole string; an empty URL gives a zero-length span.
        if (view != null && view.getClass().equals(TextView.class)) {
    		SpannableString content = new SpannableString(websiteUrl);
    		content.setSpan(new UnderlineSpan(), 0, websiteUrl.length(), 0);
            TextView tv = (TextView) view;
            tv.setText(content);
        }
    }

    /**
     * Does nothing for a null or empty URL. Any exception from starting the view intent is caught
     * and ignored, so the tap has no visible effect.
     */
    private void openUrl(String url) {
        try {
            if (url != null && !url.isEmpty()) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        } catch (Exception ex) {

        }
    }

    public void onFacebookClicked(View v) {
        // try to open native app
        boolean installed = false;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // which leaves installed false.
            getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (installed && !mFacebookNative.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mFacebookNative)));
        } else {
            openUrl(mFacebookUrl);
        }

    }

    public void onTwitterClicked(View v) {
        // try to open the native app
        boolean installed = false;
        try {
            getPackageManager().getApplicationInfo("com.twitter.android", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (installed && !mTwitterNative.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mTwitterNative)));
        } else {
            openUrl(mTwitterUrl);
        }

    }

    public void onLinkedinClicked(View v) {
        openUrl(mLinkedinUrl);
    }

    public void onInstagramClicked(View v) {
        openUrl(mInstagramUrl);
    }

    /**
     * These page links open fixed resource URLs directly, without the marker substitution or the
     * visibility rule used for the main links.
     */
    public void onBoggiosPortColborneClicked(View v) {
        openUrl(getResources().getString(R.string.url_facebook_boggios_port_colborne));
    }

    public void onBoggiosEdwardsClicked(View v) {
        openUrl(getResources().getString(R.string.url_facebook_boggios_edwards));
    }

    public void onBoggiosFonthillClicked(View v) {
        openUrl(getResources().getString(R.string.url_facebook_boggios_fonthill));
    }

    public void onBoggiosMackinnonClicked(View v) {
        openUrl(getResources().getString(R.string.url_facebook_boggios_mackinnon));
    }

    public void onWebsiteClicked(View v) {
        openUrl(mWebsiteUrl);
    }
}
