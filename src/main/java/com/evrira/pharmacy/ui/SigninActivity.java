/*
 * Signs a customer in with a card number and PIN through Data, then sends them to the agreement
 * screen, the PIN-change screen or the store list, as Data reports. The agreement and PIN-change
 * screens are started for a result, and an accepted result triggers a second login of the matching
 * kind using the PIN kept in mLoginPin. While the remember flag (default true) is on, the card
 * number is kept in this activity's private preferences and saved on each login and on pause. It
 * is removed on exit or when the box is unchecked. Login callbacks switch to the UI thread to
 * close the progress dialog.
 */
package com.evrira.pharmacy.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.LoginDelegate;

public class SigninActivity extends ClientActivity implements LoginDelegate, MenuItem.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Selects which Data login call doLogin makes.
     */
    private enum LoginType {
        LoginType_Regular,
        LoginType_AgreementAccepted,
        LoginType_PinChanged
    }
    /**
     * Matched in onActivityResult; the two codes must differ so each child's result reaches its
     * own branch.
     */
    static final int AGREEMENT_REQUEST_CODE = 1;    // The request code
    static final int PIN_CHANGE_REQUEST_CODE = 2;    // The request code

    private Button mSigninButton = null;
    private EditText mAccountText = null;
    private EditText mPinText = null;
    /**
     * PIN of the last regular login. It starts empty and is reused unchanged by the agreement and
     * PIN-change relogins.
     */
    private String mLoginPin = "";
    private CheckBox mSaveCardNumber = null;

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard for the card number field even when the system would not
        // show it on its own.
        imm.showSoftInput(mAccountText, InputMethodManager.SHOW_FORCED);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(mAccountText.getWindowToken(), 0);
    }

    /**
     * Shows the progress dialog, saves the card number if remembering is on, and then makes one of
     * the three Data login calls. proposedPin is used only for LoginType_PinChanged; the other
     * callers pass null.
     */
    private void doLogin(LoginType loginType, String proposedPin) {
        showProgressDialog("Signing in...");
        // Saving on every attempt keeps the card number even when the login later fails.
        if (hasToSaveCardNumber())
            saveCardNumberToPref();

        // Sent exactly as typed, without trimming.
        String customerId = mAccountText.getText().toString();
        // onStop clears the PIN field, so the login after the agreement or PIN change screen
        // sends the PIN of the regular login that opened it.
        if (loginType == LoginType.LoginType_Regular)
            mLoginPin = mPinText.getText().toString();
        String pinNumber = mLoginPin;

        switch (loginType) {
            case LoginType_Regular:
                Data.instance().login(this, customerId, pinNumber, this);
                break;
            case LoginType_AgreementAccepted:
                Data.instance().loginWithAgreement(this, customerId, pinNumber, this);
                break;
            case LoginType_PinChanged:
                Data.instance().loginWithChangedPin(this, customerId, pinNumber, proposedPin, this);
                break;
            default: break;
        }
    }

    /**
     * Forgets the saved card number, clears both fields, then opens the home screen and finishes.
     * The remember flag is left as it is, so a later login or pause saves a number again if the
     * flag is on.
     */
    private void doExit() {
        deleteCardNumberFromPref();
        mAccountText.setText("");
        mPinText.setText("");

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
        finish();
    }
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin);
        limitLayout(R.id.signin_layout);

        mAccountText = (EditText)findViewById(R.id.accountText);
        mPinText = (EditText) findViewById(R.id.pinText);
        mSigninButton = (Button)findViewById(R.id.signinButton);
        mSigninButton.setOnClickListener(this);

        // An empty string is loaded when no number is saved. The checkbox mirrors the stored flag,
        // which is true by default.
        mAccountText.setText(loadCardNumberFromPref());
        mSaveCardNumber = (CheckBox) findViewById(R.id.rememberCardNumberCheckbox);
        mSaveCardNumber.setChecked(hasToSaveCardNumber());

        setupHeader();
	}

    private void setupHeader() {
        findViewById(R.id.back_header_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView headerTitle = (TextView)findViewById(R.id.header_title);
        // The caption is set only when the layout leaves the title empty, so a title given in the
        // layout is kept.
        if (headerTitle.getText().length() == 0)
            headerTitle.setText(getResources().getString(R.string.signin_caption));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onRestart() {
        super.onRestart();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
	public void onResume() {
		super.onResume();
        // Focuses the PIN field only when a card number is present and the PIN is empty. For
        // example, with a saved number and the PIN cleared by onStop, the cursor lands in the PIN
        // field; otherwise it goes to the card number.
        if (mPinText.getText().length() != 0 || mAccountText.getText().length() <= 0)
            mAccountText.requestFocus();
        else
            mPinText.requestFocus();

        showKeyboard();
	}
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }
    @Override
	public void onPause() {
		super.onPause();
        // Saves on every pause while remembering is on, so an edited number is kept even without a
        // login.
        if (hasToSaveCardNumber())
            saveCardNumberToPref();
	}
    @Override
	public void onStop() {
        // The PIN is cleared whenever the screen stops, including while a child screen covers it.
        // The relogins therefore depend on mLoginPin, not on this field.
        mPinText.setText("");
        super.onStop();
	}

    @Override
	public void onDestroy() {
        super.onDestroy();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 1 and 2 are matched in onMenuItemClick. Signing in from the menu skips the
        // empty-field checks that onClick makes.
        MenuItem item = menu.add(0, 1, 0, R.string.signin);
        item.setOnMenuItemClickListener(this);

        item = menu.add(0, 2, 0, R.string.exit);
        item.setOnMenuItemClickListener(this);

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == 1)
            doLogin(LoginType.LoginType_Regular, null);
        else if (item.getItemId() == 2)
            doExit();

        return true;
    }

    @Override
    public void onLoginSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.hide();
                // The agreement check comes first. The PIN change is reached only on a success
                // where Data reports no pending agreement, for example after the
                // agreement-accepted relogin.
                if (Data.instance().hasToAcceptAgreement())
                    gotoAgreement();
                else if (Data.instance().hasToChangePin())
                    gotoPinChange();
                else
                    startActivity(new Intent(SigninActivity.this, StoreList.class));
            }
        });
    }

    @Override
    public void onLoginFailed(final String details) {
        runOnUiThread(new Runnable () {
            @Override
            public void run() {
                mProgressDialog.hide();
                showError(details);
            }
        });
    }

    //------------------------------------------------------------------------------------------------------
    private void deleteCardNumberFromPref() {
        // The contains check avoids a write when nothing is stored.
        if (getPreferences(MODE_PRIVATE).contains(PreferencesKeys.AccountText)) {
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.remove(PreferencesKeys.AccountText);
            // commit writes synchronously before returning.
            editor.commit();
        }
    }
    private void saveCardNumberToPref() {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putString(PreferencesKeys.AccountText, mAccountText.getText().toString());
        editor.commit();
    }
    private String loadCardNumberFromPref() {
        return getPreferences(MODE_PRIVATE).getString(PreferencesKeys.AccountText, "");
    }
    private boolean hasToSaveCardNumber() {
        // Defaults to true, so the card number is remembered until the user unchecks the box.
        return getPreferences(MODE_PRIVATE).getBoolean(PreferencesKeys.SaveAccount, true);
    }
    private boolean getAgreementAccepted() {
        return getPreferences(MODE_PRIVATE).getBoolean(PreferencesKeys.AgreementAccepted, false);
    }
    private void setAgreementAccepted() {
        getPreferences(MODE_PRIVATE).edit().putBoolean(PreferencesKeys.AgreementAccepted, true).commit();
    }

    public void onCheckboxClicked(View view) {
        // Reads the checkbox state after the click and stores it as the flag. Unchecking also
        // deletes the saved number; checking saves nothing until the next pause or login.
        boolean checked = ((CheckBox)findViewById(R.id.rememberCardNumberCheckbox)).isChecked();
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putBoolean(PreferencesKeys.SaveAccount, checked);
        editor.commit();

        if (!checked)
            deleteCardNumberFromPref();
    }

    //------------------------------------------------------------------------------------------------------
    /** Called when a child activity returns to original. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch (requestCode) {
            case AGREEMENT_REQUEST_CODE:
                // Make sure the request was successful
                switch (resultCode) {
                    // An accepted agreement starts the agreement login with the PIN kept in
                    // mLoginPin. A rejection clears the PIN and returns focus to it. Any other
                    // result code is ignored.
                    case SigninAgreementActivity.Result_Accepted:
                        // relogin
                        doLogin(LoginType.LoginType_AgreementAccepted, null);
                        break;
                    case SigninAgreementActivity.Result_Rejected:
                        // clear PIN
                        mPinText.setText("");
                        mPinText.requestFocus();
                        break;
                    default:    // error thrown ?
                        break;
                }
                break;
            case PIN_CHANGE_REQUEST_CODE:
                // Make sure the request was successful
                switch (resultCode) {
                    case ChangePinActivity.Result_Accepted:
                        // relogin with new PIN
                        doLogin(LoginType.LoginType_PinChanged, Data.instance().getProposedPin());
                        break;
                    case ChangePinActivity.Result_Rejected:
                        // clear PIN
                        mPinText.setText("");
                        mPinText.requestFocus();
                        break;
                    default:    // error thrown ?
                        break;
                }
                break;
            default:
                break;
        }
    }

    //------------------------------------------------------------------------------------------------------
    public void onClick(View view) {
        // Only the sign-in button is handled. The PIN is checked before the card number, and only
        // the first empty field is reported.
        if (view == mSigninButton) {
            hideKeyboard();

            if (mPinText.getText().toString().length() == 0) {
                mPinText.requestFocus();
                showError(getResources().getString(R.string.type_pin));
                return;
            }

            if (mAccountText.getText().toString().length() == 0) {
                mAccountText.requestFocus();
                showError(getResources().getString(R.string.type_card));
                return;
            }

            doLogin(LoginType.LoginType_Regular, null);
        }
    }

    private void gotoAgreement() {
        // Create intent to trigger the agreement new screen
        Intent intent = new Intent(this, SigninAgreementActivity.class);
        // Its result is handled in onActivityResult under AGREEMENT_REQUEST_CODE.
        startActivityForResult(intent, AGREEMENT_REQUEST_CODE);
    }
    private void gotoPinChange() {
        // Create intent to trigger the PIN change screen
        Intent intent = new Intent(this, ChangePinActivity.class);
        startActivityForResult(intent, PIN_CHANGE_REQUEST_CODE);
    }
}
