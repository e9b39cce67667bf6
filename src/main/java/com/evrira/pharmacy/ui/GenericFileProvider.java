/*
 * Subclasses FileProvider without adding or overriding any behavior.
 */
package com.evrira.pharmacy.ui;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider
{

}
