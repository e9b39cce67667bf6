/*
 * Callbacks signalling that an Rx image upload succeeded or failed with an error message.
 */
package com.evrira.pharmacy.model;

public interface UploadRxImageDelegate {

	public void onRxImageUploaded();
	public void onRxImageFailed(String errorMsg);
	
}
