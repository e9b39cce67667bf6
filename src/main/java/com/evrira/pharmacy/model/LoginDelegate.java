package com.evrira.pharmacy.model;

/**
 * Callback for a sign-in request. Exactly one method reports the outcome.
 */
public interface LoginDelegate {
  void onLoginSuccess();

  void onLoginFailed(String errorMessage);
}
