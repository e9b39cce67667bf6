/*
 * Application subclass with multidex support that keeps one in-memory flag for clearing the
 * prescription choice, which lasts only as long as the process.
 */
package com.evrira.pharmacy.model;

import android.support.multidex.MultiDexApplication;

public class PharmacyApp extends MultiDexApplication {
  private boolean mClearPrescriptionChoice = false;

  public boolean getClearPrescriptionChoice() {
    return mClearPrescriptionChoice;
  }

  public void setClearPrescriptionChoice(boolean clearPrescriptionChoice) {
    mClearPrescriptionChoice = clearPrescriptionChoice;
  }

}
