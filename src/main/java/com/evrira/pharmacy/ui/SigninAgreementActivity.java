/*
 * Shows the sign-in agreement text loaded through Data and reports the user's choice to the caller
 * as Result_Accepted or Result_Rejected. The result is set to rejected at creation, so any exit
 * other than the accept button reports rejection. Load callbacks run on the UI thread, dismiss the
 * progress dialog, and then show the text as HTML, or show the error and disable accept.
 */
package com.evrira.pharmacy.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AgreementLoadDelegate;
import com.evrira.pharmacy.model.Data;

public class SigninAgreementActivity extends ClientActivity implements AgreementLoadDelegate {
    /**
     * SigninActivity.onActivityResult reads these values to decide whether to log in again.
     */
    public final static int Result_Accepted = 1;
    public final static int Result_Rejected = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signinagreement);
        limitLayout(R.id.signin_agreement_layout);

        setResult(Result_Rejected);
        findViewById(R.id.sa_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Result_Accepted);
                finish();
            }
        });

        findViewById(R.id.sa_reject_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showProgressDialog("Loading...");
        Data.instance().loadAgreement(this, this);
    }

    @Override
    protected void doCancel() {
        // The dialog may already be gone after a load callback, hence the null check before
        // dismissing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        setResult(Result_Rejected);
        finish();
    }

    @Override
    public void onAgreementLoaded(final String agreementText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    // Nulling the dialog lets doCancel and any later callback skip dismissing it a
                    // second time.
                    mProgressDialog = null;
                }
                TextView view = (TextView)findViewById(R.id.sa_tac);
                view.setText(Html.fromHtml(agreementText));
            }
        });
    }

    @Override
    public void onAgreementFailed(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                TextView view = (TextView) findViewById(R.id.sa_tac);
                view.setText(message);
                // Without the agreement text, accept is disabled and leaving the screen reports
                // rejection.
                findViewById(R.id.sa_accept_button).setEnabled(false);
            }
        });
    }

}
