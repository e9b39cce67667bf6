package com.evrira.pharmacy.model;

import java.io.File;

/**
 * Callback for a file download. The file is null when the download failed, with the error text
 * in the second argument.
 */
public interface DownloadFileDelegate {
  void onDownloadFinished(File file, String error);
}
