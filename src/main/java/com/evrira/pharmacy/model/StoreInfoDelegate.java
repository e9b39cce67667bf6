/*
 * Callbacks that report a store-info load's list, a failure with its HTTP code, or per-store
 * progress, each tagged with its request code.
 */
package com.evrira.pharmacy.model;

import java.util.ArrayList;

public interface StoreInfoDelegate {

	public void onInfoLoaded(ArrayList<StoreInfo> data, int requestCode);
	public void onInfoLoadFailed(String message, int httpCode, int requestCode);
	public void onInfoLoadProgress(StoreInfo info, int requestCode);
	
} // End of StoreInfoDelegate interface.
