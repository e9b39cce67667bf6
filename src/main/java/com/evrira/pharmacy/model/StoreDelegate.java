/*
 * Callback reporting that store data loaded, or failed with a message.
 */
package com.evrira.pharmacy.model;

public interface StoreDelegate {
  void onStoreLoad();

  void onStoreFailed(String errorMessage);
}
