/*
 * Callback telling a caller that a refill succeeded, or failed with a message.
 */
package com.evrira.pharmacy.model;

public interface RefillDelegate {
  void onRefillFinished();
  void onRefillFailed(String errorMessage);
}
