/*
 * Wraps one prescription XML element and reads each field straight from its attributes on every
 * call, so changes to the element show up immediately. Two helpers turn the numeric state and the
 * refillable flag into a localized label and a colour taken from app resources.
 */
package com.evrira.pharmacy.model;

import android.content.Context;
import android.content.res.Resources;

import com.evrira.pharmacy.liberty_client.R;

import org.w3c.dom.Element;

public class Prescription {
  private Element mRow = null;

  public Prescription(Element row) {
    mRow = row;
  }

  public String name() {
    return mRow.getAttribute("drugname");
  }

  public String genericname() {
    return mRow.getAttribute("genericname");
  }

  public String instructions() {
    return mRow.getAttribute("instructions");
  }

  public Element row() {
    return mRow;
  }

  /**
   * A missing or empty state maps to 0. Any other text must be an integer, or parseInt throws
   * NumberFormatException.
   */
  public int state() {
    String stateString = mRow.getAttribute("state");

    if (stateString.length() == 0)
      return 0;

    return Integer.parseInt(stateString);
  }

  // Anything other than "N" counts as refillable.
  public boolean refillable() {
    return mRow.getAttribute("refillable").compareToIgnoreCase("N") != 0;
  }

  public String reason() {
    return mRow.getAttribute("reason");
  }

  public String storeId() {
    return mRow.getAttribute("storeidentifier");
  }

  public String rxId() {
    return mRow.getAttribute("rxid");
  }

  public String rxnumber() {
    return mRow.getAttribute("rxnumber");
  }

  public String repeats() {
    return mRow.getAttribute("repeats");
  }

  public String tradename() {
    return mRow.getAttribute("tradename");
  }

  public String drugStrength() {
    return mRow.getAttribute("drugstrength");
  }

  public String doctor() {
    return mRow.getAttribute("doctor");
  }

  public String date() {
    return mRow.getAttribute("filldate");
  }

  public String drugImageName() {
    return mRow.getAttribute("drugpic");
  }

  /**
   * Unlike state(), any unparsable value, including an empty one, yields 0 instead of throwing.
   */
  public int din() {
    try {
    return Integer.parseInt(mRow.getAttribute("din"));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Uses the state as an index into a string array resource, so "2" returns the array's third
   * entry, and an index past the end returns an empty string.
   */
  public String getStateToDisplay(Context context) {
    int index = state();
    Resources resources = context.getResources();
    String[] listStates = resources.getStringArray(R.array.prescription_state_list);

    if (index >= listStates.length)
      return "";

    return listStates[index];
  }

  public int getStateColorToDisplay(Context context) {
    Resources resources = context.getResources();

    // The colour follows refillable(), not the state: green when refillable, red otherwise.
    if (refillable())
      return resources.getColor(R.color.green_color);
    else
      return resources.getColor(R.color.red_color);
  }

  public boolean isValid() {
    return rxnumber() != null && rxnumber().length() > 0;
  }
}
