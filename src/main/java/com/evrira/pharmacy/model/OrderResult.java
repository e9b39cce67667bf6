/*
 * Carries the outcome of ordering one prescription. The caller sets the store, prescription,
 * failure flag and message, while the drug name and rx number are read from the XML row given to
 * the constructor.
 */
package com.evrira.pharmacy.model;

import org.w3c.dom.Element;

public class OrderResult {
  private Prescription mPrescription = null;
  private Store mStore = null;
  private String mMessage = null;
  private boolean mFailed = false;
  private Element mRow = null;

  public OrderResult(Element row) {
    mRow = row;
  }

  public boolean isAlreadyOrdered() {
    String status = mRow.getAttribute("status");

    return status.compareTo("Ordered") != 0 && !mFailed;
  }

  public void setFailed(boolean failed) {
    mFailed = failed;
  }

  public boolean failed() {
    return mFailed;
  }

  /**
   * Reads the row given at construction, not the attached Prescription. DOM getAttribute returns
   * an empty string when the attribute is absent.
   */
  public String prescriptionName() {
    return mRow.getAttribute("drugname");
  }

  public String rxnumber() {
    return mRow.getAttribute("rxnumber");
  }

  public void setPrescription(Prescription prescription) {
    mPrescription = prescription;
  }

  public Prescription prescription() {
    return mPrescription;
  }

  public Store store() {
    return mStore;
  }

  public void setStore(Store store) {
    mStore = store;
  }

  public String message() {
    return mMessage;
  }

  public void setMessage(String message) {
    mMessage = message;
  }
}
