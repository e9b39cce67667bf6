/*
 * Builds a message dialog from the errordialog layout: a label with an optional left icon, a body
 * text and a button that dismisses it. Both constructors load the layout through init, so the
 * setters work right after construction.
 */
package com.evrira.pharmacy.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;

public class OperationResultDialog extends Dialog {

	public OperationResultDialog(Context context, int theme) {
		super(context, theme);
		init();
	}
	
	public OperationResultDialog(Context context) {
		super(context);
		// A window feature must be requested before setContentView, so this comes before init.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		init();
	}

	protected void init() { 
		setContentView(R.layout.errordialog);
        final OperationResultDialog host = this;
        final Button okButton = (Button) findViewById(R.id.error_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	host.dismiss();
            }
        });
	}	

	public void setTitle(String title) {
		TextView t = (TextView) findViewById(R.id.error_label);
		t.setText(title);
	}
	
	public void setText(String text) {
		TextView t = (TextView) findViewById(R.id.error_text);
		t.setText(text);
	}
	
	public void setIcon(int iconId) {
		TextView t = (TextView) findViewById(R.id.error_label);
		t.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
	}
}
