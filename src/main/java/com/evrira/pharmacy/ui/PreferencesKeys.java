/*
 * Holds the string keys under which preference values are stored and read, one constant per
 * setting.
 */
package com.evrira.pharmacy.ui;

public class PreferencesKeys {
	public static String ListTop = "LIST_TOP";
	public static String ViewTop = "VIEW_TOP";
	public static String AccountCards = "ACCOUNT_CARDS";
	public static String SaveAccount = "SAVE_ACCOUNT";
	public static String AccountText = "ACCOUNT_TEXT";
	public static String SelectedItineraryIndex = "SELECTED_ITINERARY_INDEX";
	public static String AgreementAccepted = "AGREEMENT_ACCEPTED";
}
