/*
 * Callbacks that deliver a store's language and service lists as strings, or an error message when
 * either load fails.
 */
package com.evrira.pharmacy.model;

import java.util.ArrayList;

public interface StoreLanguagesAndServicesDelegate {
	
	public void onStoreLanguagesLoaded(ArrayList<String>data);
	public void onStoreLanguagesFailed(String errorMsg);
	public void onStoreServicesLoaded(ArrayList<String>data);
	public void onStoreServicesFailed(String errorMsg);
	

}
