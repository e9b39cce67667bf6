/*
 * Groups the prescriptions ordered from one store with the request parameters and a single shared
 * outcome (a failed flag and an error message), then expands them into per-prescription
 * OrderResult objects. Set the outcome before calling fillResultList, because each result copies
 * the flag and message at the moment it is built.
 */
package com.evrira.pharmacy.model;

import java.util.ArrayList;
import java.util.Map;

public class OrderInfo {
  private Map<String, String> mParams = null;
  private boolean mFailed = false;
  private String mErrorMessage = null;
  private ArrayList<Prescription> mPrescriptionList = new ArrayList<>();
  private Store mStore = null;

  public OrderInfo(Store store, Map<String, String> params) {
    mParams = params;
    mStore = store;
  }

  public void addPrescription(Prescription prescription) {
    mPrescriptionList.add(prescription);
  }

  public String storeId() {
    return mStore.id();
  }

  public Store store() {
    return mStore;
  }

  public Map<String, String> params() {
    return mParams;
  }

  public void setFailed(boolean failed) {
    mFailed = failed;
  }

  public boolean failed() {
    return mFailed;
  }

  public void setErrorMessage(String message) {
    mErrorMessage = message;
  }

  public String errorMessage() {
    return mErrorMessage;
  }

  /**
   * Appends one result per added prescription, in insertion order, to the caller's list without
   * clearing it first. An empty prescription list adds nothing.
   */
  public void fillResultList(ArrayList<OrderResult> resultList) {
    for (int i = 0; i < mPrescriptionList.size(); ++i) {
      // The prescription's row gives the result its rxnumber and drugname.
      OrderResult orderResult = new OrderResult(mPrescriptionList.get(i).row());
      orderResult.setStore(mStore);
      orderResult.setPrescription(mPrescriptionList.get(i));
      orderResult.setFailed(mFailed);
      orderResult.setMessage(mErrorMessage);
      resultList.add(orderResult);
    }
  }
}
