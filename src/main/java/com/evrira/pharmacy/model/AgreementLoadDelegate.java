package com.evrira.pharmacy.model;

/**
 * Callback for loading the sign-in agreement text. Failure passes a message to show.
 */
public interface AgreementLoadDelegate {
  void onAgreementLoaded(String agreementText);

  void onAgreementFailed(String errorMessage);
}
