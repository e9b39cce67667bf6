/*
 * Lets the user type a new PIN twice and hands it back to the caller. The OK handler first checks
 * that both entries match, then that the PIN has at least 4 characters, showing an error dialog
 * for either failure. Only when both checks pass is the PIN saved as the proposed PIN in the
 * shared Data singleton and the activity finished with Result_Accepted. Both fields use a
 * transformation that masks what is typed.
 */
package com.evrira.pharmacy.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;

public class ChangePinActivity extends ClientActivity
{
	public static final int Result_Accepted = 1;
	public static final int Result_Rejected = 2;
	private String mPin = "";
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepin);
		
		limitLayout(R.id.changepin_layout);
		
		// Set before any input so that cancel, back or any other exit reports Result_Rejected;
		// only finishWithResult overrides it.
		this.setResult(Result_Rejected);

    	{
    		View okButton = findViewById(R.id.okChangePinButton);
    		okButton.setOnClickListener(new View.OnClickListener() 
    		{
				public void onClick(View arg0) 
				{
					String pin_1 = ((EditText)findViewById(R.id.newPinText_1)).getText().toString();
					String pin_2 = ((EditText)findViewById(R.id.newPinText_2)).getText().toString();
					// The match check runs first, so "12" and "123" show the mismatch alert, not
					// the length alert. Length is then checked on pin_1 alone, which is safe
					// because both are equal here: "123"/"123" gets the small-PIN alert,
					// "1234"/"1234" is accepted.
					if (pin_1.equals(pin_2) == false)
						showBadPinAlert();
					else if (pin_1.length() < 4)
						showSmallPinAlert();
					else
						finishWithResult(pin_1);
				}
			});
    	}

    	{
    		View cancelButton = findViewById(R.id.cancelChangePinButton);
    		cancelButton.setOnClickListener(new View.OnClickListener() 
    		{
				public void onClick(View arg0) 
				{
					finish();
				}
			});
    	}
    	
    	((EditText)findViewById(R.id.newPinText_1)).setTransformationMethod(new MyPasswordTransformationMethod());
    	((EditText)findViewById(R.id.newPinText_2)).setTransformationMethod(new MyPasswordTransformationMethod());
    }
    
    public String getPin()
    {
    	return mPin;
    }
    
    /**
     * The dialog has no buttons set, so it only shows the message and the user stays on the form
     * to retry.
     */
    protected void showBadPinAlert()
    {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Error");
		alertBuilder.setMessage(R.string.pins_are_different);
		
		AlertDialog alert = alertBuilder.create();
		alert.show();
    }

    protected void showSmallPinAlert()
    {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Error");
		alertBuilder.setMessage(R.string.pin_length_is_small);
		
		AlertDialog alert = alertBuilder.create();
		alert.show();
    }

    protected void finishWithResult(String pin)
    {
    	// The PIN is stored before the result is set, so a caller that sees Result_Accepted can
    	// read it from Data.
    	Data.instance().setProposedPin(pin);
	   	setResult(Result_Accepted);
		finish();
    }

    // Shows every typed character as '*'
    public class MyPasswordTransformationMethod extends PasswordTransformationMethod
    {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) 
        {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence 
        {
            private CharSequence mSource;
            /**
             * Keeps a reference to the source rather than a copy, so length() follows the text as
             * the user edits it.
             */
            public PasswordCharSequence(CharSequence source) 
            {
                mSource = source;
            }

            /**
             * The index is ignored: every position maps to '*', so "1234" displays as "****" while
             * the field's real text is unchanged.
             */
            public char charAt(int index) 
            {
                return '*';
            }

            public int length() 
            {
                return mSource.length();
            }

            public CharSequence subSequence(int start, int end) 
            {
                return mSource.subSequence(start, end);
            }
        }
    }
}
