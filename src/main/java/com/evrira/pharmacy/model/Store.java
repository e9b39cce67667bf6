/*
 * Describes one store from an XML element. The name and identifier are read from the element on
 * each call. The refill note, refill title and pickup-only flag are cached, and only updateStore
 * changes them from a second element.
 */
package com.evrira.pharmacy.model;

import android.text.Html;

import org.w3c.dom.Element;

public class Store {
  private Element mRow = null;
  private String mRefillNote = "";
  private String mRefillTitle = "";
  private boolean mPickupOnly = false;

  Store(Element row) {
    mRow = row;
  }

  public String name() {
    return Html.fromHtml(mRow.getAttribute("name")).toString();
  }

  public String id() {
    String storeId = mRow.getAttribute("storeidentifier");
    // A missing or empty identifier becomes "0", so callers always get a non-empty id.
    if (storeId == null || storeId.isEmpty())
      storeId = "0";

    return storeId;
  }

  public void updateStore(Element row) {
    if (row.hasAttribute("refillmessage"))
      mRefillNote = Html.fromHtml(row.getAttribute("refillmessage")).toString();
    if (row.hasAttribute("refilltitle"))
      mRefillTitle = Html.fromHtml(row.getAttribute("refilltitle")).toString();
    if (row.hasAttribute("delivery"))
      mPickupOnly = row.getAttribute("delivery").equalsIgnoreCase("0");
  }

  public String refillNote() {
    return mRefillNote;
  }

  public String refillTitle() {
    return mRefillTitle;
  }

  public boolean getPickupOnly() {
    return mPickupOnly;
  }
}
