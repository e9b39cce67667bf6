/*
 * Shows an OperationResultDialog as a DialogFragment; configure must be called before the dialog
 * is created, since onCreateDialog copies the icon, title and text from the fields.
 */
package com.evrira.pharmacy.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.evrira.pharmacy.liberty_client.R;

public class OperationResultDialogFragment extends DialogFragment {

    protected String mTitle = "";
    protected String mText = "";
    protected int mIconId = 0;    

    public void configure(int iconId, String title, String text) {
        mIconId = iconId;
        mTitle = title;
        mText = text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            OperationResultDialog d = new OperationResultDialog(getActivity(), R.style.Theme_CustomDialog);
            d.setTitle(mTitle);
            d.setText(mText);
            // An icon id of 0 means no icon, so the label keeps its layout default.
            if (mIconId != 0) {
                d.setIcon(mIconId);
            }
            return d;
    }
}
