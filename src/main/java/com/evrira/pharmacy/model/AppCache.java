/*
 * Persists store lists and one phone string in the private SharedPreferences file "AppCache". A
 * list is saved under its key as entries key.0, key.1 and so on, plus key.count. saveStores also
 * writes key.expires, a wall-clock time in milliseconds after which loadStores gives an empty
 * list. The selected-stores list has no expiry. Writes go through apply, so they finish in the
 * background.
 */
package com.evrira.pharmacy.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Store lists kept across starts in SharedPreferences, each store as the string of
 * StoreInfo.saveToString. A list saved with a lifetime is not given back once that has passed.
 */
public class AppCache {
  private static final String PrefsName = "AppCache";
  private static final String SelectedStoresKey = "SelectedStores";
  private static final String StorePhoneInSendRxKey = "StorePhoneInSendRx";

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
  }

  public static ArrayList<StoreInfo> loadStores(Context ctx, String key) {
    // A key saved without a lifetime has no .expires entry, so the default Long.MAX_VALUE keeps
    // that list readable forever.
    long expires = prefs(ctx).getLong(key + ".expires", Long.MAX_VALUE);
    if (System.currentTimeMillis() >= expires)
      return new ArrayList<StoreInfo>();

    return readStores(ctx, key);
  }

  public static void saveStores(Context ctx, String key, long seconds, Collection<StoreInfo> list) {
    // The entries, the count and the expiry share one editor, so they are applied together.
    // Example: seconds 3600 saved at time T gives an expiry of T + 3,600,000 ms; seconds * 1000 is
    // long arithmetic.
    writeStores(ctx, key, list).putLong(key + ".expires", System.currentTimeMillis() + seconds * 1000).apply();
  }

  public static ArrayList<StoreInfo> loadSelectedStores(Context ctx) {
    return readStores(ctx, SelectedStoresKey);
  }

  public static void saveSelectedStores(Context ctx, Collection<StoreInfo> list) {
    writeStores(ctx, SelectedStoresKey, list).apply();
  }

  public static String getStorePhoneInSendRx(Context ctx) {
    return prefs(ctx).getString(StorePhoneInSendRxKey, "");
  }

  public static void setStorePhoneInSendRx(Context ctx, String phone) {
    prefs(ctx).edit().putString(StorePhoneInSendRxKey, phone).apply();
  }

  private static ArrayList<StoreInfo> readStores(Context ctx, String key) {
    ArrayList<StoreInfo> list = new ArrayList<StoreInfo>();
    // A key that was never written has no count, so it reads as 0 and the list comes back empty.
    int count = prefs(ctx).getInt(key + ".count", 0);
    for (int i = 0; i < count; ++i) {
      try {
        // An entry that fails to parse is logged and skipped, so the list can hold fewer than
        // count stores.
        list.add(new StoreInfo(prefs(ctx).getString(key + "." + i, "")));
      } catch (StoreInfo.BadImageData e) {
        Log.e("Pharmacy", "Cached store " + key + "." + i + " could not be read");
      }
    }
    return list;
  }

  private static SharedPreferences.Editor writeStores(Context ctx, String key, Collection<StoreInfo> list) {
    SharedPreferences.Editor editor = prefs(ctx).edit();
    int i = 0;
    // The index grows only as entries are written, so count always equals the number of stores
    // put.
    for (StoreInfo si : list)
      editor.putString(key + "." + i++, si.saveToString());
    // Entries left from a longer earlier list keep their old keys, but they are never read,
    // because readStores stops at the new count.
    return editor.putInt(key + ".count", i);
  }
}
