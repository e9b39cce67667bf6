/*
 * Base activity shared by the app's screens. It caps a root layout's width on wide displays, shows
 * result, custom, no-pharmacy and progress dialogs, and tracks whether the activity is in the
 * foreground. Cancelling the progress dialog goes through doCancel, which hides the dialog and
 * tells the Data singleton to stop. Subclasses call limitLayout after setContentView, because it
 * finds the layout by id.
 */
package com.evrira.pharmacy.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;

import java.util.ArrayList;

public class ClientActivity extends FragmentActivity
{
	/**
	 * Maximum layout width in dp, converted to pixels in limitLayout.
	 */
	static final int LayoutMaxWidth = 600;
	
	protected ProgressDialog mProgressDialog = null;
	public AlertDialog mNoPharmacyAlert = null;

	/**
	 * True after onCreate and onResume, false after onPause, onStop and onDestroy.
	 */
	private boolean mVisibleNow = false;
    
    // Re-adds the children so that visible ones come before hidden ones
    public void layoutButtons(GridLayout layout)
    {
    	if (layout != null)
    	{
    		ArrayList<View>visibleOnes = new ArrayList<View>();
    		ArrayList<View>hiddenOnes = new ArrayList<View>();
    		
    		for (int no = 0; no < layout.getChildCount(); no++) 
    		{
    			View child = layout.getChildAt(no);
    			if (child.getVisibility() == View.VISIBLE)
    				visibleOnes.add(child);
    			else
    				hiddenOnes.add(child);
    		}
    		// Views are removed first because a view can have only one parent; re-adding without
    		// this would throw.
    		layout.removeAllViews();
    		
    		for (View view : visibleOnes)
    		{
    			 layout.addView(view);
    		}
    		for (View view : hiddenOnes)
    		{
    			 layout.addView(view);
    		}
    	}
    }

	public void adjustRootLayout(int layoutId)
    {
		limitLayout(layoutId);
    }
    
    /**
     * Converts the screen width from pixels to dp by dividing by densityDpi/160. For example, 1600
     * px at 320 dpi is 800 dp, which exceeds 600, so the layout is set to 600*2 = 1200 px. At 600
     * dp or less the layout is left unchanged.
     */
    @SuppressWarnings("deprecation")
	public void limitLayout(int layoutId)
    {
    	int width = this.getWindowManager().getDefaultDisplay().getWidth();
    	
		Display display = this.getWindowManager().getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        double widthDp = width/(metrics.densityDpi/160.0);
        if (widthDp > LayoutMaxWidth)
        {
        	View layout = findViewById(layoutId);
        	if (layout != null)
        	{
        		double myWidth = LayoutMaxWidth*(metrics.densityDpi/160.0);
        		// Edits the existing params in place, so the view must already have params.
        		// Subclasses do this in onCreate before the first layout pass, so the new width is
        		// used. The cast truncates fractional pixels.
        		layout.getLayoutParams().width = (int)myWidth;
        	}
        }
   }
    
    public void showError(String message)
    {
    	String title = this.getResources().getString(R.string.error_title);
    	OperationResultDialogFragment result = new OperationResultDialogFragment();
    	result.configure(R.drawable.redcross, title, message);
    	result.show(getSupportFragmentManager(), "OperationResultDialogFragment");
    }
    
    public void showSuccess(String message)
    {
    	String title = this.getResources().getString(R.string.success_title);
    	OperationResultDialogFragment result = new OperationResultDialogFragment();
    	result.configure(R.drawable.checkmark, title, message);
    	result.show(getSupportFragmentManager(), "OperationResultDialogFragment");
    }
    
    /**
     * The inflated layout must contain a Button with id dlg_finish_button; without it,
     * findViewById returns null and the next line throws.
     */
    public void showCustomLayout(int custLayoutId)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	View dlgLayout = getLayoutInflater().inflate(custLayoutId, null);
    	builder.setView(dlgLayout);

    	final AlertDialog dlg = builder.create();
    	
    	Button doneButton = (Button)dlgLayout.findViewById(R.id.dlg_finish_button);
    	doneButton.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				dlg.dismiss();
			}
		});
    	
    	dlg.show();
    }
    
    /**
     * Relies on showNoPharmacyAlert having set mNoPharmacyAlert first; otherwise hide() throws.
     * The locator starts with request code 1.
     */
    public void showPharmacyLocator()
    {
    	mNoPharmacyAlert.hide();
		Intent intent = new Intent (this, StoreInfoActivity_DynamicWithGps.class) ;
		startActivityForResult(intent, 1);
    }
    
    /**
     * Each call builds and shows a new alert and overwrites mNoPharmacyAlert, which
     * showPharmacyLocator later hides.
     */
    public void showNoPharmacyAlert()
    {
      	 mNoPharmacyAlert = new AlertDialog.Builder(this)
         .setCancelable(true)
         .setTitle(R.string.no_pharmacy_selected)
         .setMessage(R.string.no_pharmacy_selected_message)
         .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() 
         {
             public void onClick(DialogInterface dialog, int id) 
             {
                 dialog.cancel();
             }
         })
         .setPositiveButton(R.string.pharmacy_locator, new DialogInterface.OnClickListener() 
         {
             public void onClick(DialogInterface dialog, int id) 
             {
            	 dialog.cancel();
            	 showPharmacyLocator();
             }
         })
         .setIcon(android.R.drawable.ic_dialog_alert)
         .show();
    }
   
	/**
	 * Each call replaces mProgressDialog, dismissing the earlier dialog first.
	 */
	public ProgressDialog showProgressDialog(String msg)
    {
    	if (mProgressDialog != null)
    		mProgressDialog.dismiss();
    	mProgressDialog = new ProgressDialog(this);
    	mProgressDialog.setMessage(msg);
    	mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() 
    	{
			// Cancels the dialog, then doCancel dismisses mProgressDialog again and clears the
			// field, so a second dismiss must be harmless.
			public void onClick(DialogInterface dialog, int which) 
			{
				if (dialog != null)
					dialog.cancel();
		    	doCancel();
			}
		});

    	// setContentView runs after show(), so the custom progress layout replaces the content the
    	// dialog builds while showing.
    	mProgressDialog.show();

    	View view = View.inflate(this, R.layout.progress_dialog, null);
    	// The layout's own cancel button skips dialog.cancel and relies on doCancel dismissing the
    	// dialog through hideProgressDialog.
    	view.findViewById(R.id.progress_cancel_button).setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
		    	doCancel();
			}
		});
    	mProgressDialog.setContentView(view);
    	return mProgressDialog;
    }

    public void hideProgressDialog()
    {
    	// The null check makes repeated calls harmless, and clearing the field lets
    	// showProgressDialog know there is nothing to dismiss.
    	if (mProgressDialog != null)
    	{
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}
    }
    
    protected void doCancel()
    {
    	hideProgressDialog();
    	// Hides the dialog first, then asks Data to stop the running work, passing this activity.
    	Data.instance().stop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	mVisibleNow = true;
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	mVisibleNow = false;
    }

    @Override
	protected void onStop()
	{
		super.onStop();
		
		mVisibleNow = false;
	}

    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	mVisibleNow = true;
    }
    
    @Override
	protected void onDestroy()
	{
		super.onDestroy();
		
    	mVisibleNow = false;
	}

	protected boolean isVisibleNow()
	{
		return mVisibleNow;
	}
}
