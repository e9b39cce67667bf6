/*
 * Reads feature switches and the store data source from string resources. A switch is on only when
 * its string equals "true", ignoring case; any other text is off. The lazily created shared
 * instance keeps four of these values once load(ctx) has run. Until then its getters give null and
 * false. The static methods read the resources again on every call.
 */
package com.evrira.pharmacy.model;

import android.content.Context;

import com.evrira.pharmacy.liberty_client.R;

/**
 * The app's settings, read from string resources. The static methods read them each time; the
 * instance keeps what load read, for callers that have no context at hand.
 */
public class AppConfig {
  private static AppConfig mInstance = null;

  private StoreInfo.SourceType mSourceType = null;
  private boolean mEmailOrders = false;
  private boolean mPushNotifications = false;
  private boolean mWebsiteAndFlyerPage = false;

  /**
   * The method is synchronized, so first calls made at the same time still create only one
   * instance.
   */
  public static synchronized AppConfig instance() {
    if (mInstance == null)
      mInstance = new AppConfig();

    return mInstance;
  }

  public void load(Context ctx) {
    mSourceType = getStoreInfoSource(ctx);
    mEmailOrders = hasEmailOrders(ctx);
    mPushNotifications = isOn(ctx, R.string.config_push_notifications);
    mWebsiteAndFlyerPage = hasWebsiteAndEflyer(ctx);
  }

  public StoreInfo.SourceType getSourceType() {
    return mSourceType;
  }

  public boolean useEmailOrders() {
    return mEmailOrders;
  }

  public boolean usePushNotifications() {
    return mPushNotifications;
  }

  public boolean useWebsiteAndFlyerPage() {
    return mWebsiteAndFlyerPage;
  }

  public static StoreInfo.SourceType getStoreInfoSource(Context ctx) {
    // valueOf throws IllegalArgumentException unless the resource text exactly matches the name of
    // a SourceType constant.
    return StoreInfo.SourceType.valueOf(ctx.getString(R.string.config_store_source));
  }

  public static boolean hasEmailOrders(Context ctx) {
    return isOn(ctx, R.string.config_email_orders);
  }

  public static boolean hasExtendedSignin(Context ctx) {
    return isOn(ctx, R.string.config_extended_signin);
  }

  public static boolean hasWebsiteAndEflyer(Context ctx) {
    return isOn(ctx, R.string.config_website_and_eflyer);
  }

  public static boolean hideHeaderBottomRow(Context ctx) {
    return isOn(ctx, R.string.config_hide_header_bottom_row);
  }

  private static boolean isOn(Context ctx, int setting) {
    return ctx.getString(setting).equalsIgnoreCase("true");
  }
}
