/*
 * Sign-in screen where the user types a card account or picks a saved one from a spinner, enters a
 * PIN, and asks the Data singleton to log in. Typed accounts and the saved card list are kept as
 * strings in this activity's private preferences, the list as JSON under a "cards" key. Login
 * results come back through the LoginDelegate callbacks, which switch to the UI thread and may
 * open an agreement or PIN-change screen for a result. onActivityResult then logs in again with a
 * different LoginType, reusing the PIN from the first regular attempt. Spinner row 0 is a "Cancel"
 * row, so row p shows mCards[p-1], and touching a row's right edge asks to delete that card.
 */
package com.evrira.pharmacy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AppConfig;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.LoginDelegate;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ExtendedSigninActivity extends ClientActivity
  implements LoginDelegate,
  MenuItem.OnMenuItemClickListener, View.OnClickListener, TextView.OnEditorActionListener, OnTouchListener
{
	/**
	 * Request codes that let onActivityResult tell the agreement screen's result from the
	 * PIN-change screen's.
	 */
	static final int AGREEMENT_REQUEST_CODE = 1;
	static final int PIN_CHANGE_REQUEST_CODE = 2;
	
	private Button mSigninButton = null;
	private EditText mAccountText = null;
	private Spinner mAccountSpinner = null;
	private EditText mPinText = null;
	/**
	 * PIN captured by the last regular login; agreement and PIN-change logins send this value
	 * because the field is cleared by then.
	 */
	private String mLoginPin = "";
	private CheckBox mSaveCardNumber = null;
	/**
	 * Saved cards, each a JSON object with "account" and "description". The same list instance is
	 * handed to AccountAdapter, so spinner row p reads index p-1 from it.
	 */
	private ArrayList<JSONObject> mCards = null;
	
	/**
	 * Selects which Data login call doLogin makes.
	 */
	private enum LoginType {LoginType_Regular, LoginType_AgreementAccepted, LoginType_PinChanged}

	public static final String ImageKey = "store_image";
	
	/**
	 * Chooses this screen or the plain SigninActivity from the AppConfig flag, so callers need not
	 * check it themselves.
	 */
	public static Intent makeIntent(Context context) {
		if (AppConfig.hasExtendedSignin(context)){
			return new Intent(context, ExtendedSigninActivity.class);
		}
		else{
			return new Intent(context, SigninActivity.class);
		}
	}

	@Override
    public void onCreate( Bundle savedInstanceState )
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extendedsignin);
		limitLayout(R.id.extended_signin_layout);

		mAccountText = (EditText)findViewById(R.id.account_edit);
		
		mAccountSpinner = (Spinner)findViewById(R.id.account_spinner);
		mPinText = (EditText)findViewById(R.id.pin_edit); 
		mAccountText.setOnEditorActionListener(this);
			
		mSigninButton = (Button)findViewById(R.id.signinButton);
		mSigninButton.setOnClickListener(this);

		mSaveCardNumber = (CheckBox)findViewById(R.id.remember_account_checkbox);
		// Starts from the stored SaveAccount preference, which is true when never set.
		mSaveCardNumber.setChecked(hasToSaveCardNumber());


		// Set the header caption!
		setupHeader();

		mCards = new ArrayList<JSONObject>();
		// The adapter is attached before loadAccountFromPrefs fills mCards, because that method
		// selects row 1 on the spinner.
		final AccountAdapter accountAdapter = new AccountAdapter(getApplicationContext(), mCards, this);
		mAccountSpinner.setAdapter(accountAdapter);
		loadAccountFromPrefs();
		mAccountSpinner.setOnItemSelectedListener(new AccountListener());
		mAccountSpinner.setOnTouchListener(new OnTouchListener() {
		     @Override
		     public boolean onTouch(View v, MotionEvent event) {
		          // With no saved cards the drop-down would hold only the Cancel row, so releasing
		          // a tap shows the help layout instead and consumes the event.
		          if ( event.getAction() == MotionEvent.ACTION_UP && mCards.isEmpty()){
		        	  showCustomLayout(R.layout.extendedsignin_help_1);
		        	  return true;
		          }
		          return false;
		     }
		});
		mAccountSpinner.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		          // Same help redirect for the D-pad centre key when no cards are saved.
		          if ( keyCode == KeyEvent.KEYCODE_DPAD_CENTER && mCards.isEmpty()  ) {
		      	  	  showCustomLayout(R.layout.extendedsignin_help_1);
		              return true;
		          }
		          return false;
		     }
		});
		
		mAccountText.addTextChangedListener(new TextWatcher() {
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The checkbox is enabled only while an account is typed. Any typed text also
				// resets the spinner to row 0, so getAccount uses the text rather than a picked
				// card.
				mSaveCardNumber.setEnabled(mAccountText.getText().length() > 0);
				if (mAccountText.getText().length() > 0) {
					mAccountSpinner.setSelection(0);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

    }
	
	private void setupHeader(){
		findViewById(R.id.back_header_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView caption = (TextView)findViewById(R.id.header_title);
		if (caption != null){
			caption.setText(getResources().getString(R.string.start_signin_title));
		}
		
		if ( AppConfig.hideHeaderBottomRow(this)){
			findViewById(R.id.header_bottomrow).setVisibility(View.GONE);
		}
	}
	
	private void showKeyboard( ){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.showSoftInput(mAccountText, InputMethodManager.SHOW_FORCED);
	}

	private void hideKeyboard( ){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(mAccountText.getWindowToken(), 0);
	}
	
	@SuppressWarnings("unchecked")
	private String getAccount(){
	  String account = mAccountText.getText().toString();
	  if ( account.length() == 0 ){
		  int pos = mAccountSpinner.getSelectedItemPosition();
		  if ( pos > 0 ){
			  account = (String)mCards.get(pos -1).get("account");
		  }
	  }
	  return account;
	}

	/**
	 * Shows progress, stores the typed account if that option is on, then dispatches to the Data
	 * call matching loginType; newPin is read only for LoginType_PinChanged.
	 */
	private void doLogin( LoginType loginType, String newPin ){
		showProgressDialog("Signing in...");
		
		if ( hasToSaveCardNumber()){	
			saveCardNumberToPref();
		}
		
		String account = getAccount();
		// onStop clears the PIN field, so the login after the agreement or PIN change screen
		// sends the PIN of the regular login that opened it.
		if ( loginType == LoginType.LoginType_Regular ){
			mLoginPin = mPinText.getText().toString();
		}
		String pin = mLoginPin; 
		
		switch ( loginType ){
		 case LoginType_Regular:
			Data.instance().login( this, account, pin, this );
			break;
		case LoginType_AgreementAccepted:
			Data.instance().loginWithAgreement( this, account, pin, this );
			break;
		case LoginType_PinChanged:
			Data.instance().loginWithChangedPin( this, account, pin, newPin, this );
			break;
		default:
			break;
		 }
	}

	private void doExit(){
		// Forgets the stored account and clears both fields, then opens the home screen and
		// finishes this activity. The saved card list is not touched.
		deleteCardNumberFromPref();
		mAccountText.setText("");
		mPinText.setText("");

		Intent startMain = new Intent(Intent.ACTION_MAIN);
	    startMain.addCategory(Intent.CATEGORY_HOME);
	    startActivity(startMain);
	    ExtendedSigninActivity.this.finish();  			
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
			super.onConfigurationChanged( newConfig );

			if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			} else if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) {
			}
	}

	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState )
	{
			super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onRestart()
	{
			super.onRestart();
	}

	@Override
	public void onStart()
	{
			super.onStart();
	}

	@Override
	public void onResume()
	{
			super.onResume();
	}
	

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
			super.onSaveInstanceState( savedInstanceState );
	}

	@Override
	public void onPause()
	{
			super.onPause();
			// Persists the typed account whenever the screen goes to the background, as long as
			// the save option is on.
			if ( hasToSaveCardNumber()){
				saveCardNumberToPref();
			}
	}

	@Override
	public void onStop()
	{
			// Clears the PIN whenever the screen leaves view, so it is not visible on return.
			mPinText.setText("");
			super.onStop();
	}

	@Override
	public void onDestroy()
	{
			super.onDestroy();
	}

	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
			super.onCreateOptionsMenu(menu);
			
			// Item ids 1 and 2 are the ones onMenuItemClick checks.
			menu.add( 0, 1, 0, R.string.signin).setOnMenuItemClickListener( this );
			menu.add( 0, 2, 0, R.string.exit).setOnMenuItemClickListener( this );
			return true;
	}
		
	@Override
	public boolean onMenuItemClick( MenuItem item ) {
		if ( item.getItemId() == 1 ){
			doLogin(LoginType.LoginType_Regular, null);
		}
		else if ( item.getItemId() == 2 ){
			doExit();
		}
		return true;
	}


	@Override
	public void onLoginSuccess() {
		runOnUiThread(new Runnable(){
			public void run(){
				mProgressDialog.hide();
				if ( Data.instance().hasToAcceptAgreement() ){
					gotoAgreement();
				}
				else if ( Data.instance().hasToChangePin() ){
					gotoPinChange();
				}
				else{
					startActivity(new Intent(ExtendedSigninActivity.this, StoreList.class));
				}
			}
		});
	}


	@Override
	public void onLoginFailed(final String details) {
		runOnUiThread(new Runnable(){
		public void run(){
			mProgressDialog.hide();
			showError(details);
			}
		});
	}
	
	private void deleteCardNumberFromPref(){
		// The key is removed only if it exists, avoiding an empty commit.
		if ( getPreferences(MODE_PRIVATE).contains(PreferencesKeys.AccountText) ){
			SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
			editor.remove(PreferencesKeys.AccountText);
			editor.commit();
		}
	}
	
	@SuppressWarnings("unchecked")
	private int indexOfSavedCard( String cardNumer ){
		for ( int i = 0; i < mCards.size(); i++ ){
			if ( ((String)mCards.get(i).get("account")).compareToIgnoreCase(cardNumer) == 0 ){
				return i;
			}
		}
		return -1;
	}
	
	@SuppressWarnings("unchecked")
	private void saveCards(){
		JSONObject cardsContainer = new JSONObject();
		cardsContainer.put("cards", mCards);

		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		editor.putString(PreferencesKeys.AccountCards, cardsContainer.toString());
	    editor.commit();
	}

	private void saveCardNumberToPref(){
		// Stores the field text as is, which is "" when a spinner card was used instead of typing.
		getPreferences(MODE_PRIVATE).edit().putString(PreferencesKeys.AccountText, mAccountText.getText().toString()).commit();
	}
	
	@SuppressWarnings("unchecked")
	private void loadAccountFromPrefs(){
		String lastTypedAccount = getPreferences(MODE_PRIVATE).getString(PreferencesKeys.AccountText, null);
		String saveCards = getPreferences(MODE_PRIVATE).getString(PreferencesKeys.AccountCards, null);
    	if (lastTypedAccount!=null && saveCards==null){
    		if ( lastTypedAccount.length() > 0 ){
	    		JSONObject defaultCard = new JSONObject();
	    		defaultCard.put("account", lastTypedAccount);
	    		defaultCard.put("description", "");
				mCards.add(defaultCard);
    		}
		}
    	else if (saveCards!=null){
    		// Relies on the {"cards":[...]} shape written by saveCards.
    		JSONObject cardsContainer = (JSONObject)JSONValue.parse(saveCards);
    		JSONArray arr = (JSONArray)cardsContainer.get("cards");
    		for ( int i = 0; i < arr.size(); i++ ){
    			mCards.add((JSONObject)arr.get(i));
    		}
    	}
    	
    	if ( mCards.size() > 0 ){
    		mAccountText.setText("");
    		mAccountSpinner.setSelection(1);
    	}
    	else if ( lastTypedAccount != null ){
    		mAccountText.setText(lastTypedAccount);
    	}
	}
		
	private boolean hasToSaveCardNumber(){
		return getPreferences(MODE_PRIVATE).getBoolean(PreferencesKeys.SaveAccount, true);
	}

	private boolean getAgreementAccepted(){
		return getPreferences(MODE_PRIVATE).getBoolean(PreferencesKeys.AgreementAccepted, false);
	}
	
	private void setAgreementAccepted(){
		getPreferences(MODE_PRIVATE).edit().putBoolean(PreferencesKeys.AgreementAccepted, true).commit();
	}

	public void onCheckboxClicked(View view) {
		// Stores the new checkbox state. Unchecking also removes the stored typed account, but the
		// saved card list stays.
		boolean checked = mSaveCardNumber.isChecked();
		{
			SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
			editor.putBoolean(PreferencesKeys.SaveAccount, mSaveCardNumber.isChecked());
		    editor.commit();
		}
	    if ( !checked ){
			deleteCardNumberFromPref();
		}
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if ( requestCode == AGREEMENT_REQUEST_CODE ){
			// Acceptance repeats the login through the agreement variant with the PIN kept in
			// mLoginPin.
			if ( resultCode == SigninAgreementActivity.Result_Accepted ){
				doLogin(LoginType.LoginType_AgreementAccepted, null);
		    }
			else if (resultCode == SigninAgreementActivity.Result_Rejected) {
				// A rejection does not log in; it clears the PIN and puts focus back on it for a
				// new attempt.
				mPinText.setText(""); 
				mPinText.requestFocus();
		    }
		}
		else if ( requestCode == PIN_CHANGE_REQUEST_CODE ){
			if ( resultCode == ChangePinActivity.Result_Accepted ){
				// The PIN proposed on the change screen goes as newPin, while mLoginPin still
				// carries the old PIN.
				doLogin(LoginType.LoginType_PinChanged, Data.instance().getProposedPin());
		    }
			else if (resultCode == ChangePinActivity.Result_Rejected) {
				mPinText.setText(""); 
				mPinText.requestFocus();
			} 
		}
	}


	@Override
	public void onClick(View v) {
		// Validation runs in order: account, then PIN. Then a typed account with saving on gets a
		// description prompt before login; anything else logs in directly.
		if ( v ==  mSigninButton){	
			hideKeyboard();

			String account = getAccount();
			if ( account.length() == 0 ){
				mAccountText.requestFocus();
				showError(getResources().getString(R.string.type_card));
			}
			else if ( mPinText.getText().toString().length() == 0 ){
				mPinText.requestFocus();
				showError(getResources().getString(R.string.type_pin));
			}
			else if ( this.mAccountText.getText().toString().length() > 0 &&
					mSaveCardNumber.isChecked()) {
	    		final JSONObject defaultCard = new JSONObject();
	    		defaultCard.put("account", account);
				
				LayoutInflater li = LayoutInflater.from(this);
				View promptsView = li.inflate(R.layout.confirmnewcard, null);
	
				// set dialog message
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setView(promptsView);
	
				final EditText descriptionView = (EditText) promptsView.findViewById(R.id.card_description_edit);
				
				// The dialog cannot be cancelled and has only an Ok button, so the card is added,
				// persisted and logged in from that button alone.
				alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton("Ok",
					  new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog,int id) {
					    	String description = descriptionView.getText().toString().trim();
				    		defaultCard.put("description", description);
							mCards.add(defaultCard);
							saveCards();
							doLogin(LoginType.LoginType_Regular, null);	    	
					    }
					});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
			else{
				doLogin(LoginType.LoginType_Regular, null);
			}
		}else{
			// Other views sent here carry their card index as the tag; the typed account is
			// cleared.
			int position = (Integer)v.getTag();
			JSONObject card = mCards.get(position);
    		mAccountText.setText("");
		}		
	}
	
	private void gotoAgreement(){
		Intent intent = new Intent(this, SigninAgreementActivity.class);
		// Its result arrives in onActivityResult under AGREEMENT_REQUEST_CODE.
		startActivityForResult(intent, AGREEMENT_REQUEST_CODE);
	}
	
	private void gotoPinChange(){
		Intent intent = new Intent(this, ChangePinActivity.class);
		// Its result arrives in onActivityResult under PIN_CHANGE_REQUEST_CODE.
		startActivityForResult(intent, PIN_CHANGE_REQUEST_CODE);
	}
	

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    if (v == mAccountText ){
	    	mSaveCardNumber.setEnabled(mAccountText.getText().length() > 0);
	    	if (mAccountText.getText().length() > 0) {
	    		mAccountSpinner.setSelection(0);
	    	}
	    	if ( actionId == EditorInfo.IME_ACTION_NEXT) {
		    	mPinText.requestFocus();
		    	return true;
			}
	    }
		return false;
	}
	
	/**
	 * Spinner rows over the shared card list: row 0 is Cancel and rows 1..n are cards. getItem
	 * returns null, so callers work from positions and the row tags.
	 */
	public class AccountAdapter extends BaseAdapter{
	   Context mContext = null;
	   OnTouchListener mTouchListener = null;
	   ArrayList<JSONObject> mCards = null;
	   
	    AccountAdapter(Context context, ArrayList<JSONObject> cards, OnTouchListener touchListener)
	    {
	        mContext = context;
	        mTouchListener = touchListener;
	        mCards = cards;
	    }

		@Override 
		public int getCount() { 
			return mCards.size()+1; // +1 because of the "cancel" item 
		}
		
		@Override 
		public Object getItem(int position) { 
			return null;
		}
		
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) { 	
			RelativeLayout layout;
			// Reuses the recycled row when given, else inflates a new one.
			if ( convertView == null ){
				layout = (RelativeLayout)(LayoutInflater.from(mContext).inflate(R.layout.
						extendedsigninitem, parent, false));
			}
			else{
				layout = (RelativeLayout)convertView;
			}
			
			TextView lblAccountItem = (TextView) layout.findViewById(R.id.account_item_text);
			ImageView btnDeleteAccountItem = (ImageView) layout.findViewById(R.id.delete_account_item_button);
			// Row 0 gets -1 here, which onTouch reads as "no card".
			final int  cardPos = position -1;
		    Object obj = null;
			
		    btnDeleteAccountItem.setVisibility(position == 0? View.INVISIBLE: View.VISIBLE);
		    // When the closed spinner itself draws the row, there is no delete icon and no
		    // spacers. Row 0 reads "Tap here to choose" and card rows still show their text.
		    if (parent == mAccountSpinner ){
		    	btnDeleteAccountItem.setVisibility(View.INVISIBLE);
		    	lblAccountItem.setText("Tap here to choose");
		    }
			btnDeleteAccountItem.setTag(new Integer(cardPos));
			
			StringBuilder sb = new StringBuilder();
            if ( position > 0 ){
                obj = mCards.get(cardPos);
                sb.append((String)((JSONObject) obj).get("account"));
                sb.append("  ");
                sb.append((String)((JSONObject) obj).get("description"));
            }
            else{
            	sb.append("Cancel");
            }
      
            	if (parent != mAccountSpinner || position > 0 ){
            		lblAccountItem.setText(sb.toString());
            	}
            	View spacer1 = layout.findViewById(R.id.signin_item_1_spacer);
            	spacer1.setVisibility(parent == mAccountSpinner? View.GONE: View.VISIBLE);
            	View spacer2 = layout.findViewById(R.id.signin_item_2_spacer);
            	spacer2.setVisibility(parent == mAccountSpinner? View.GONE: View.VISIBLE);
			// Every row forwards touches to the activity's onTouch, which reads the tag set below.
			layout.setOnTouchListener(mTouchListener);
            layout.setTag( new Integer(cardPos) );
			
			return layout; 
		}
		
		@Override 
		public long getItemId(int position) { 
			return position; 
		}

	}
	 
	  public class AccountListener implements OnItemSelectedListener {
		  /**
		   * Last selected position, exposed through position().
		   */
		  private int mPosition = 0;
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	mPosition = position;
		    	// Picking a card clears the typed text so getAccount uses the card, then moves
		    	// focus to the PIN. The cleared text has length 0, so the watcher does not reset
		    	// the row.
		    	if ( position > 0 ){
		    		mAccountText.setText("");
		    		mPinText.requestFocus();
		    	}
		    }
		    
		    public int position() { return mPosition; }
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }
	   }
	  

	  /**
	   * Removes by card index and attaches a fresh adapter over the same list so the spinner
	   * redraws; saveCards is called separately by the dialog.
	   */
	  public void deleteCardFromList(int tag){
		  mCards.remove(tag);
		  AccountAdapter adapter = new AccountAdapter(this, mCards, this);
		  mAccountSpinner.setAdapter(adapter);
	  }
	  
	  /**
	   * Waits 1000 ms on a Timer thread, then posts to the main looper to show the confirmation.
	   * "Yes" removes the card and persists the list, while "No" does nothing.
	   */
	  public void askToDeleteCard(int position){
			final int tag = position;
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {           
	         @Override      
	         public void run() {     
	        	 // The timer's thread ends after this one task.
	        	 timer.cancel();
	        	 new Handler(getMainLooper()).post(new Runnable() {
	        	        @Override
	        	        public void run() {
	        	    		new AlertDialog.Builder(ExtendedSigninActivity.this)
	        	    		.setTitle("Question")
	        	    		.setMessage("Do you really want to delete card from the list?")
	        	    		.setIcon(android.R.drawable.ic_dialog_alert)
	        	    		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	                		    @Override
	        	        	    public void onClick(DialogInterface dialog, int which) {
	                		    	deleteCardFromList(tag);
	                		    	saveCards();
	        	    	    	}
	        	        	})
	        	    		.setNegativeButton(android.R.string.no, null)
	        	    		.show();  
	        	        }   
	        	 });
	         }   	   
	      };  

	      timer.schedule(task, 1000);
		 
	  }
	  
	  @Override
	  public boolean onTouch(View v, MotionEvent event) {
		if( event.getAction() == MotionEvent.ACTION_DOWN ){
		    double x = event.getX();
		    double y = event.getY();
		    // the "Cancel" row has tag -1 and no delete button
		    if (x > v.getWidth() - 26 && (Integer)v.getTag() >= 0 ){
		    	askToDeleteCard((Integer)v.getTag());
		    }
	    }
	    return false;        	            
	  }

	  public void onMoreInfoClicked(View view){
		  // Shows the second help layout.
		  showCustomLayout(R.layout.extendedsignin_help_2);
	  }

	  private void openUrl(String address){
		  // An empty address opens nothing.
		  if (address.length() > 0) {
				Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setData(Uri.parse(address));
			    startActivity(i);
		  }
	  }
	  
	  public void onForgotPassword(View view){
		  openUrl(getResources().getString(R.string.url_forgot_password));
	  }

}
