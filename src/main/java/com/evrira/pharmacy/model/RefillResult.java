/*
 * Mutable holder for one refill's outcome: a failure flag that defaults to false, plus a message,
 * a name and a number that stay null until set. It takes no constructor arguments, so callers fill
 * it through the setters.
 */
package com.evrira.pharmacy.model;

public class RefillResult {
  private boolean mFailed = false;
  private String mMessage = null;
  private String mName = null;
  private String mNumber = null;

  public void setFailed(boolean failed) {
      mFailed = failed;
  }

  public boolean failed() {
    return mFailed;
  }

  public void setMessage(String message) {
    mMessage = message;
  }

  public String message() {
    return mMessage;
  }

  public void setName(String name) {
    mName = name;
  }

  public String name() {
    return mName;
  }

  public void setNumber(String number) {
    mNumber = number;
  }

  public String number() {
    return mNumber;
  }
}
