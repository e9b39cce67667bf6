package com.evrira.pharmacy.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AppCache;
import com.evrira.pharmacy.model.AppConfig;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.MyFirebaseInstanceIDService;
import com.evrira.pharmacy.model.StoreInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mvc.imagepicker.ImagePicker;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Home screen. Chooses how store information is sourced (Fixed, Dynamic, DynamicWithLocation) and
 * shows or hides feature buttons to match what that source provides.
 */
public class StartActivity extends ClientActivity {


																	//  =============================
																	//  ===== Member Variables ======
																	//  =============================

	private BroadcastReceiver                mStoreInfoLoadedReceiver;
	private BroadcastReceiver                mSelectedStoreInfoLoadedReceiver;
	/**
	 * Created in the constructor, registered in onCreate for "FirebaseTokenRefresh" and
	 * unregistered in onDestroy.
	 */
	private com.evrira.pharmacy.ui.StartActivity.TokenAvailableBroadcastReceiver mTokenAvailableBroadcastReceiver;
	private Timer                            mRefreshStoreInfoTimer;
	private AlertDialog                      mNoPharmacyAlert = null;
	private StoreInfo.SourceType mSourceType;
	private String mFlyerUrl;



																	//  =============================
																	//  ======== Constants ==========
																	//  =============================

	private static final String NOTIFICATIONS_ALLOWED_KEY      = "notifications_allowed";
	private static final String NOTIFICATIONS_ENABLED_BUILD_KEY= "notifications_enabled_build";



																	//  =============================
																	//  ====== Public Methods =======
																	//  =============================

	public StartActivity() {
		mTokenAvailableBroadcastReceiver = new TokenAvailableBroadcastReceiver(this);
		mSourceType = StoreInfo.SourceType.Fixed;    // Assume fixed; set correctly below.
		mFlyerUrl = null;
		mRefreshStoreInfoTimer = null;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LocalBroadcastManager.getInstance(this).registerReceiver(mTokenAvailableBroadcastReceiver, new IntentFilter("FirebaseTokenRefresh"));
		checkForUpdates();

		Data.instance().loadConfig(this);

		setContentView(R.layout.start);
		limitLayout(R.id.start_layout);

		// Set when the first-run notifications dialog is shown. Its Yes/No/cancel handlers then call
		// loadStoreInfo, so the direct call near the end of onCreate must be skipped to avoid
		// loading twice.
		boolean notificationsPromptTaken = false;
		try
		{
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
			String newLabel = getResources().getString(R.string.version_prefix) + pinfo.versionName;
			TextView versionLabelView = (TextView)findViewById(R.id.version_label);
			versionLabelView.setText(newLabel);
		}
		catch (PackageManager.NameNotFoundException nnfex)
		{
		}

		// Determine how store information is obtained: Fixed means it is hardcoded in strings.xml (see url_xxx values there),
		// Dynamic and DynamicWithLocation fetch it from the database.
		//
		// Use AppConfig to configure the source type.
		//
		AppConfig.instance().load(this);
		mSourceType = AppConfig.instance().getSourceType();


		findViewById(R.id.storesButton).setOnClickListener((View v) ->
		{
			Intent storesIntent = null;

			switch (mSourceType)
			{
				case Fixed:
					storesIntent = new Intent(v.getContext(), StoreInfoActivity.class);
					break;

				case Dynamic:
					// A single known store skips the picker. Its data is passed serialized through
					// saveToString.
					if (Data.instance().getStoreInfoList().size() == 1)      // If user had only 1 store, just display its information right away, without asking which store to show.
					{
						storesIntent = new Intent(v.getContext(), StoreDetailsActivity.class);
						storesIntent.putExtra("store_image", Data.instance().getStoreInfoList().get(0).saveToString());
					}
					else
						storesIntent = new Intent(v.getContext(), MyStoresActivity.class);
					break;

				case DynamicWithLocation:
					storesIntent = new Intent(v.getContext(), StoreInfoActivity_DynamicWithGps.class);
					break;
			}

			startActivity(storesIntent);
		} );

		findViewById(R.id.gotoRefillButton).setOnClickListener(v -> {
			Intent refillIntent = AppConfig.hasEmailOrders(v.getContext()) ? new Intent(v.getContext(), EmailRefillActivity.class) : new Intent(v.getContext(), QuickRefillActivity.class);
			startActivity(refillIntent);
		});

		findViewById(R.id.gotoSigninButton).setOnClickListener(v -> {
			if (AppConfig.hasEmailOrders(v.getContext()))
				startActivity(new Intent(v.getContext(), EmailTransferActivity.class));
			else
			{
				Intent signinIntent = ExtendedSigninActivity.makeIntent(v.getContext());
				startActivity(signinIntent);
			}
		} );

		findViewById(R.id.privacyButton).setOnClickListener(v -> {
			Intent privacyIntent = new Intent(v.getContext(), PrivacyActivity.class);
			startActivity(privacyIntent);
		} );

		findViewById(R.id.helpButton).setOnClickListener(v -> {
			Intent helpIntent = new Intent(v.getContext(), HelpActivity.class);
			startActivity(helpIntent);
		} );


		if ( AppConfig.instance().useEmailOrders())    // Adjust button names to intent of email orders
		{
			Button gotoRefillButton = (Button)findViewById(R.id.gotoRefillButton);
			if (gotoRefillButton != null)
			{
				gotoRefillButton.setText("Refill");
			}

			Button signinButton = (Button)findViewById(R.id.gotoSigninButton);
			if (signinButton != null)
			{
				signinButton.setText("Transfer");

				if (gotoRefillButton != null)    // Reuse refill's images for signin.
				{
					Drawable[] refillDrawables = gotoRefillButton.getCompoundDrawables();
					// Indices 0 to 3 are the left, top, right and bottom drawables.
					signinButton.setCompoundDrawables(refillDrawables[0], refillDrawables[1], refillDrawables[2], refillDrawables[3]);
				}
			}
		}

		// Any case of "true" hides and disables sign-in, even when the button was relabelled
		// "Transfer" above.
		if (getResources().getString(R.string.hide_signin).compareToIgnoreCase("true")==0)
		{
			findViewById(R.id.gotoSigninButton).setVisibility(View.GONE);
			findViewById(R.id.gotoSigninButton).setEnabled(false);
		}


		// The cached lists are restored before loadStoreInfo runs, so its empty-list checks and
		// the first updateUi see previously fetched data instead of nothing.
		if (mSourceType != StoreInfo.SourceType.Fixed)    // In Dynamic and DynamicWithLocation, restore the list of store information previously fetched from database.
		{
			Data.instance().setSelectedStoreList(AppCache.loadSelectedStores(getApplicationContext()));
			if (mSourceType == StoreInfo.SourceType.Dynamic)
			{
				Data.instance().setStoreInfoList(AppCache.loadStores(getApplicationContext(), "AllStore"));
			}
		}


		// Receiver for when the store information has been loaded.
		mStoreInfoLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				runOnUiThread(() -> {
				hideProgressDialog();

				// Status 0 means success, and a missing extra also reads as 0.
				int status = intent.getIntExtra("status", 0);

				if (status != 0)    // Query failed.
				{
					// A failure that arrives while the screen is hidden is dropped silently; the
					// UI is not refreshed in that case either.
					if (isVisibleNow())    // Display error message only if this activity is currently visible.
					{
						if (intent.hasExtra("message"))    // Query returned reason for error?
							showError(intent.getStringExtra("message") + ". Status code: " + Integer.toString(status));
						else
							showError(getResources().getString(R.string.storeinfo_error));
					}
				}
				else    // Query succeeded.
				{
					// The broadcast may arrive off the UI thread, which is why this work is
					// wrapped in runOnUiThread.
					updateUi();    // Update buttons from the store information that was fetched.
				}
				});
			}
		};

		// Receiver for when we finished loading selected stores.
		mSelectedStoreInfoLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				runOnUiThread(()->
						{
							hideProgressDialog();
						});
			}
		};

		// Registered here and again in onResume, while onPause unregisters both. On the first
		// start the same receiver instance is therefore registered twice before any pause.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mStoreInfoLoadedReceiver, new IntentFilter("ACTION_STOREINFO_LOADED"));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSelectedStoreInfoLoadedReceiver, new IntentFilter("ACTION_SELECTEDINFO_LOADED"));


		if (AppConfig.instance().usePushNotifications())
		{
			String tk = FirebaseInstanceId.getInstance().getToken();
			if (tk != null)
			{
				MyFirebaseInstanceIDService.setToken(tk);
			}

			// If user hasn't been asked about notifications yet, ask now.
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			// Only the presence of the key matters, not its value. It is written before the dialog
			// appears, so the prompt shows at most once even if the user dismisses it without
			// answering.
			boolean notificationsFirstTimeDone = sharedPreferences.contains(NOTIFICATIONS_ENABLED_BUILD_KEY);
			if (!notificationsFirstTimeDone)
			{
				notificationsPromptTaken = true;
				sharedPreferences.edit().putBoolean(NOTIFICATIONS_ENABLED_BUILD_KEY, true).apply();

				AlertDialog.Builder notificationsQuestion = new AlertDialog.Builder(this);
				notificationsQuestion.setMessage("Do you wish to receive notifications ?")
						.setPositiveButton("Yes", (dialogInterface, i) ->
						{
							// This preference is read by handleNotificationsConfig, so it has to
							// be written before that call.
							getPreferences(MODE_PRIVATE).edit().putBoolean(NOTIFICATIONS_ALLOWED_KEY, true).apply();

							handleNotificationsConfig();
							loadStoreInfo();
						})
						.setNegativeButton("No", (dialogInterface, i) -> {

							getPreferences(MODE_PRIVATE).edit().putBoolean(NOTIFICATIONS_ALLOWED_KEY, false).apply();

							handleNotificationsConfig();
							loadStoreInfo();
						})
						// Dismissed without an answer (back or outside touch): notifications stay
						// off, and the store information still loads.
						.setOnCancelListener(dialogInterface -> {
							handleNotificationsConfig();
							loadStoreInfo();
						});
				notificationsQuestion.show();
			}
			else
				handleNotificationsConfig();
		}

        // This branch reads the first store's tags; in Dynamic mode updateUi sets the community
        // button again from the same tag once stores are loaded.
        if (Data.isBoggios())
		{
			if (getTagUrlFromStoreInfoList("Community", "").isEmpty())
				findViewById(R.id.community_support_button).setVisibility(View.GONE);
		}
        else
		{
			// Hide buttons that don't have any URL defined yet.
			if (getResources().getString(R.string.url_community).isEmpty())
				findViewById(R.id.community_support_button).setVisibility(View.GONE);
			if (getResources().getString(R.string.url_medical_conditions).isEmpty())
				findViewById(R.id.conditions_button).setVisibility(View.GONE);
			if (getResources().getString(R.string.url_medication_search).isEmpty())
				findViewById(R.id.medication_search_button).setVisibility(View.GONE);
			if (getResources().getString(R.string.url_natural_products).isEmpty())
				findViewById(R.id.natural_products_button).setVisibility(View.GONE);
		}

		// If user hasn't been prompted on notifications, load store information.
		if (!notificationsPromptTaken)
			loadStoreInfo();

		// If not using dynamic stores, we can update the UI immediately (when dynamic, we have to wait until the store information arrives.)
		if (mSourceType == StoreInfo.SourceType.Fixed)
		{
			updateUi();
		}
	}

	private void loadStoreInfo()
	{
		Data instance = Data.instance();

		boolean doStoreLoad = false;
		doStoreLoad |= mSourceType == StoreInfo.SourceType.Dynamic;
		// DynamicWithLocation loads only when a selected-store query is configured and the user
		// already has selected stores; with neither, there is nothing to refresh.
		doStoreLoad |= (mSourceType == StoreInfo.SourceType.DynamicWithLocation && (!getResources().getString(R.string.storelistquery_selected).isEmpty() && !instance.getSelectedStoreInfoList().isEmpty()));

		if (doStoreLoad)
		{
            // The progress dialog appears only for Dynamic with no cached stores. It is dismissed
            // by hideProgressDialog in either broadcast receiver.
            if (instance.getStoreInfoList().isEmpty() && mSourceType == StoreInfo.SourceType.Dynamic)
				showProgressDialog("Loading store information...");

            updateUi();

			// Starts the periodic refresh, whose results arrive as ACTION_STOREINFO_LOADED
			// broadcasts.
			instance.setAutoRefreshStoreList(getApplicationContext());
		}
	}

	/**
	 * Makes the notifications link visible with a label for the current state, and when allowed,
	 * registers the token and subscribes.
	 */
	private void handleNotificationsConfig()
	{
		// Enable notifications, and set label to suit whether notifications are on or off.
		findViewById(R.id.notifications_switch_link).setVisibility(View.VISIBLE);
		boolean notificationsOn = getPreferences(MODE_PRIVATE).getBoolean(NOTIFICATIONS_ALLOWED_KEY, false);
		((TextView)findViewById(R.id.notifications_switch_link)).setText(notificationsOn ? R.string.disable_notifications_text : R.string.enable_notifications_text);

		if (notificationsOn)
		{
			// Uploads whatever token Firebase currently holds; this may be null early on.
			// TokenAvailableBroadcastReceiver uploads again when a refreshed token arrives.
			Data.instance().manageRegToken(getApplicationContext(), FirebaseInstanceId.getInstance().getToken(), true);
			MyFirebaseInstanceIDService.subscribe();
		}
	}


	public void onSocialMediaClicked(View view)
	{
		// If social media is hardcoded to "DB/MAIN", do nothing if no DB social media is available.
		if (getString(R.string.url_facebook).equalsIgnoreCase("DB/MAIN"))
		{
			if (!Data.instance().getStoreInfoList().isEmpty())
				openUrl(Data.instance().getStoreInfoList().get(0).facebookUrl());    // Only the main store's Facebook URL is used.
		}
		else    // In the normal case, there's a separate screen for social media accounts.
		{
			Intent intent = new Intent(view.getContext(), SocialMediaActivity.class);
			startActivity(intent);
		}
	}

	public void onFlyersClicked(View view)
	{
		String flyerUrl = view.getContext().getResources().getString(R.string.start_flyers_url);
		Intent browserFlyersIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(flyerUrl));
		startActivity(browserFlyersIntent);
	}

	public void onFlyersActivityClicked(View view)    // Not used.
	{
	}

	@Override
	public void showPharmacyLocator()
	{
		// mNoPharmacyAlert is only assigned in showNoPharmacyAlert, so this method expects that
		// alert to have been shown first.
		mNoPharmacyAlert.hide();

		Intent locatorIntent;

		StoreInfo.SourceType mode = AppConfig.instance().getSourceType();
		if (mode == StoreInfo.SourceType.Dynamic)
		{
			locatorIntent = new Intent(StartActivity.this, StoreInfoActivity_Dynamic.class);
		}
		else
		{
			locatorIntent = new Intent(StartActivity.this, StoreInfoActivity_DynamicWithGps.class);
		}

		// Request code 1 is not handled in onActivityResult here; only the image picker code is
		// checked.
		startActivityForResult(locatorIntent, 1);    // Request code for the pharmacy locator.
	}

	@Override
	public void showNoPharmacyAlert()
	{
		mNoPharmacyAlert =
				 new AlertDialog
							.Builder(this)
							.setCancelable(true)
							.setTitle(R.string.no_pharmacy_selected)
							.setMessage(R.string.no_pharmacy_selected_message)
							.setNegativeButton(R.string.ok, (DialogInterface dialog, int which) -> dialog.cancel())
							.setPositiveButton(R.string.pharmacy_locator, (DialogInterface dialog, int which) ->
							{
								dialog.cancel();
								showPharmacyLocator();
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show()
				;
	}


	public void onMyStoresClicked(View view)
	{
		if (AppConfig.hasWebsiteAndEflyer(this))    // If store has both websiteURL and eFlyerURL, handle E-Flyers by opening flyers page.
		{
			// A flyer URL resolved from the database in updateUi takes priority over the
			// website-and-flyer screen.
			if (mFlyerUrl != null && mFlyerUrl.length() > 0)
				openUrl(mFlyerUrl);
			else
			{
				Intent flyersIntent = new Intent(this, WebsiteAndEflyerActivity.class);
				startActivity(flyersIntent);
			}
		}
		else
		{
			// With no favorite stores, the alert offers the locator instead of opening an empty
			// list.
			if (Data.instance().getSelectedStoreInfoList().isEmpty())    // If no store favorited, indicate message and button to kick start Store Locator process.
				showNoPharmacyAlert();
			else
			{
				// The alert may still be on screen from an earlier tap, so it is hidden before
				// moving on.
				if (mNoPharmacyAlert != null)
					mNoPharmacyAlert.hide();

				Intent storesIntent = new Intent(this, MyStoresActivity.class);
				startActivity(storesIntent);
			}
		}
	}

	@Override
	protected void onPause()
	{
		// Unregistered on pause so that broadcasts do not reach a paused activity; onResume
		// registers them again.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSelectedStoreInfoLoadedReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mStoreInfoLoadedReceiver);

		// Stops Data's background work for this activity, which presumably pairs with the auto
		// refresh started in loadStoreInfo.
		Data.instance().stop(this);

		super.onPause();
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		checkForCrashes();

		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSelectedStoreInfoLoadedReceiver, new IntentFilter("ACTION_SELECTEDINFO_LOADED"));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mStoreInfoLoadedReceiver, new IntentFilter("ACTION_STOREINFO_LOADED"));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mTokenAvailableBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Empty strings are ignored, so buttons with no configured URL do nothing when tapped.
	 */
	private void openUrl(String url)
	{
		if (url.length() > 0)
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}
	}

	/**
	 * Reads the tag from the first (main) store's user5 field. The fallback is returned when the
	 * list is null, empty, or the tag value is empty.
	 */
	private String getTagUrlFromStoreInfoList(String tagName, String fallbackValue)
	{
		ArrayList<StoreInfo> loyaltyStoreList = Data.instance().getStoreInfoList();
		if (loyaltyStoreList != null && loyaltyStoreList.size() > 0)
		{
			String url = StoreInfo.getTagValue(loyaltyStoreList.get(0).user5(), tagName);

			if (url.isEmpty())
				return fallbackValue;

			return url;
		}

		return fallbackValue;
	}

	public void onCommunityClicked(View view)
	{
		String url = getResources().getString(R.string.url_community);
        // A resource value of "db" (any case) means look up the URL in the store data, but only in
        // Dynamic mode; otherwise the literal "db" would be passed to openUrl.
        if (AppConfig.getStoreInfoSource(this) == StoreInfo.SourceType.Dynamic && url.equalsIgnoreCase("db"))
        	url = getTagUrlFromStoreInfoList("Community", "");

		openUrl(url);
	}

	public void onMedSearchClicked(View view)
	{
		String url = getResources().getString(R.string.url_medication_search);
		if (AppConfig.getStoreInfoSource(this) == StoreInfo.SourceType.Dynamic && url.equalsIgnoreCase("db"))
			url = getTagUrlFromStoreInfoList("Medsearch", "");

		openUrl(url);
	}

	public void onNaturalProductsClicked(View view)
	{
		String url = getResources().getString(R.string.url_natural_products);
		if (AppConfig.getStoreInfoSource(this) == StoreInfo.SourceType.Dynamic && url.equalsIgnoreCase("db"))
			url = getTagUrlFromStoreInfoList("Naturalhealth", "");

		openUrl(url);
	}

	public void onConditionsClicked(View view)
	{
		String url = getResources().getString(R.string.url_medical_conditions);
		if (AppConfig.getStoreInfoSource(this) == StoreInfo.SourceType.Dynamic && url.equalsIgnoreCase("db"))
			url = getTagUrlFromStoreInfoList("Conditions", url);    // Fallback on the hardcoded url for conditions (which may still be the default value used in most apps.)

		openUrl(url);
	}

	// Store-specific links.
	public void onWhitecrossWebsiteClicked(View view)
	{
		openUrl("http://www.pharmacy-one.example");
	}

	public void onWhitecrossFacebookClicked(View view)
	{
		openUrl("https://www.facebook.com/ExamplePharmacyOne");
	}

	public void onWhitecrossTwitterClicked(View view)
	{
		openUrl("https://twitter.com/ExamplePharmacyOne");
	}

	public void onWhitecrossFlyersClicked(View view)
	{
		openUrl("http://www.flyers.example/current-flyer");
	}


	/**
	 * Toggles the stored preference and the topic subscription together, then relabels the link.
	 * The subscription follows the old value: on becomes unsubscribe, off becomes subscribe.
	 */
	public void onNotificationsSwitchClick(View view)
	{
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

		boolean notificationsOn = sharedPreferences.getBoolean(NOTIFICATIONS_ALLOWED_KEY, false);
		if (notificationsOn)
			MyFirebaseInstanceIDService.unsubscribe();
		else
			MyFirebaseInstanceIDService.subscribe();

		notificationsOn = !notificationsOn;
		sharedPreferences.edit().putBoolean(NOTIFICATIONS_ALLOWED_KEY, notificationsOn).apply();
		((TextView)findViewById(R.id.notifications_switch_link)).setText(notificationsOn ? R.string.disable_notifications_text : R.string.enable_notifications_text);
	}


	public void onNewRxClicked(View view)
	{
		ImagePicker.pickImage(this);    // This will ultimately trigger onActivityResult
	}

	public void onSpecialClicked(View view)
	{
		if (Data.instance().getStoreInfoList().size() > 0)
		{
			StoreInfo storeInfo = Data.instance().getStoreInfoList().get(0);    // Uses the main store.
			Intent intent = new Intent(StartActivity.this, OffersListActivity.class);
			intent.putExtra("storephone", storeInfo.phoneAsStoreId());
			startActivity(intent);
		}
	}

    public void onWebsiteClicked(View view)
    {
		String url = getResources().getString(R.string.url_website);
        // "DB" and "DB/MAIN" both mean using the main store's website from the database.
        if (url.equalsIgnoreCase("DB") || url.equalsIgnoreCase("DB/MAIN"))
		{
			if (Data.instance().getStoreInfoList().size() > 0)
				openUrl(Data.instance().getStoreInfoList().get(0).website());    // Only the main store's website is used.
		}
		else if (url.isEmpty() == false)
			openUrl(url);
    }

	public void onBoggiosFlyers(View v)
	{
		Intent intent = new Intent(v.getContext(), BoggiosFlyersActivity.class);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// With no store loaded there is no store to send the photo to: the user is offered the
		// locator instead.
		if (requestCode == ImagePicker.PICK_IMAGE_ID && Data.instance().getStoreInfoList().isEmpty())
			showNoPharmacyAlert();
		else if (requestCode == ImagePicker.PICK_IMAGE_ID)
		{
			StoreInfo storeInfo = Data.instance().getStoreInfoList().get(0);

			// Decoding a large photo can exhaust memory. When it does, a toast is shown and the rx
			// image is left unchanged, so the null check below decides whether to continue.
			try {
				SendNewRxActivity.setRxImage(ImagePicker.getImageFromResult(this, requestCode, resultCode, data));
			} catch (OutOfMemoryError e) {
				Toast.makeText(getApplicationContext(), "Memory is too low to process photo image.", Toast.LENGTH_LONG).show();
			}
			if (SendNewRxActivity.getRxImage()!=null)
			{
				SendNewRxActivity.setStorePhone(storeInfo.phoneAsStoreId());
				Intent intent = new Intent(this, SendNewRxActivity.class);
				startActivity(intent);
			}
		}
	}


	public void uploadRegToken()
	{
		Data.instance().manageRegToken(this.getApplicationContext(), FirebaseInstanceId.getInstance().getToken(), true);
	}

	void updateUi()
	{
		if (mSourceType == StoreInfo.SourceType.Dynamic)
		{
			if (AppConfig.instance().useWebsiteAndFlyerPage())
			{
				if (Data.instance().getStoreInfoList().size() > 0)
				{
					StoreInfo storeInfo = Data.instance().getStoreInfoList().get(0);
					// user4 holds the e-flyer URL. The button stays visible when either the flyer
					// URL or the Website tag is present.
					String flyerUrl = storeInfo.user4();
					String websiteUrl = getTagUrlFromStoreInfoList("Website", "");

					View flyersButtons = findViewById(R.id.myStoresButton);    // This button should be visible if either eflyer or website info is available.
					if (flyersButtons != null)
						flyersButtons.setVisibility(flyerUrl.length() > 0 || websiteUrl.length() > 0 ? View.VISIBLE : View.GONE);
				}
			}

			// Show or hide buttons based on info from store server. URL that wasn't defined has origin as empty string.
			if (Data.instance().getStoreInfoList().size() > 0)
			{
				StoreInfo storeInfo = Data.instance().getStoreInfoList().get(0);

				// Each button is shown only when the main store defines its tag, overriding the
				// resource-based hiding done in onCreate.
				findViewById(R.id.community_support_button).setVisibility(getTagUrlFromStoreInfoList("Community", "").isEmpty() ? View.GONE : View.VISIBLE);
				findViewById(R.id.medication_search_button).setVisibility(getTagUrlFromStoreInfoList("Medsearch", "").isEmpty() ? View.GONE : View.VISIBLE);
				findViewById(R.id.natural_products_button).setVisibility(getTagUrlFromStoreInfoList("Naturalhealth", "").isEmpty() ? View.GONE : View.VISIBLE);
				findViewById(R.id.conditions_button).setVisibility(getTagUrlFromStoreInfoList("Conditions", "").isEmpty() ? View.GONE : View.VISIBLE);

				String flyerUrlOrigin = getResources().getString(R.string.url_flyer);
				// Only "db/main" fills mFlyerUrl; otherwise it keeps its previous value, which
				// starts as null.
				if (flyerUrlOrigin.equalsIgnoreCase("db/main"))    // Flyers url from main store from database.
					mFlyerUrl = WebsiteAndEflyerActivity.getFlyerUrl(getApplicationContext(), storeInfo);
			}

			// If social media is hardcoded to "DB/MAIN", we hide the social media button if no media URLs are in DB.
			if (getString(R.string.url_facebook).equalsIgnoreCase("DB/MAIN") && !Data.instance().getStoreInfoList().isEmpty())
			{
				boolean hasSocialMedia = !Data.instance().getStoreInfoList().get(0).facebookUrl().isEmpty();

				findViewById(R.id.socialMediaButton).setVisibility(hasSocialMedia ? View.VISIBLE : View.GONE);
			}

			GridLayout layout = (GridLayout)findViewById(R.id.buttons_grid);
			// Re-lays the grid after visibility changes so that hidden buttons leave no gaps.
			layoutButtons(layout);
		}
		else if (mSourceType == StoreInfo.SourceType.Fixed)
		{
			String url_facebook = getResources().getString(R.string.url_facebook);
			String url_twitter = getResources().getString(R.string.url_twitter);
			String url_linkedin = getResources().getString(R.string.url_linkedin);
			String url_instagram = getResources().getString(R.string.url_instagram);
			String url_website = getResources().getString(R.string.url_website);

			boolean hasSocialMedia = false;
			// The social media button shows if any one of these URLs is set; the website URL
			// counts too.
			hasSocialMedia |= !url_facebook.isEmpty(); hasSocialMedia |= !url_twitter.isEmpty(); hasSocialMedia |= !url_linkedin.isEmpty(); hasSocialMedia |= !url_instagram.isEmpty(); hasSocialMedia |= !url_website.isEmpty();
			findViewById(R.id.socialMediaButton).setVisibility(hasSocialMedia ? View.VISIBLE : View.GONE);

			GridLayout layout = (GridLayout)findViewById(R.id.buttons_grid);
			layoutButtons(layout);
		}
	}

	private void checkForCrashes()
	{
	}

	private void checkForUpdates()
	{
	}


																	//  ==============================
																	//  ==== TokenAvailableReceiver ====
																	//  ==============================

	public class TokenAvailableBroadcastReceiver extends BroadcastReceiver
	{
		/**
		 * Holds the activity in order to call uploadRegToken on it.
		 */
		private StartActivity mActivity = null;

		public TokenAvailableBroadcastReceiver(StartActivity activity)
		{
			mActivity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// getAction() can be null; the resulting exception is caught and logged instead of
				// crashing.
				// The token is sent only when the user allowed notifications.
				if(intent.getAction().equals("FirebaseTokenRefresh") && mActivity.getPreferences(MODE_PRIVATE).getBoolean(NOTIFICATIONS_ALLOWED_KEY, false))
				{
					mActivity.uploadRegToken();
				}
			}
			catch(Exception ex)
			{
				Log.e("Pharmacy", ex.toString());
			}
		}
	}

}
