/*
 * Collects a customer's name, phone and note with a prescription image and passes them to the
 * shared Data object for upload to a pharmacy. The image and the target store phone are static
 * fields, so they can be set before this screen opens and are shared by every instance of it. When
 * the pharmacy spinner is visible in the layout, the chosen store replaces the static phone and is
 * cached so it is preselected next time. Upload results arrive through the delegate callbacks,
 * which close the progress dialog on the UI thread.
 */
package com.evrira.pharmacy.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AppCache;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.model.UploadRxImageDelegate;
import com.mvc.imagepicker.ImagePicker;

public class SendNewRxActivity extends ClientActivity implements UploadRxImageDelegate {
    /**
     * Shared by all instances. onCreate shows it in the preview and onSendRxClicked uploads it. It
     * starts as null and changes only through setRxImage or a successful pick.
     */
    private static Bitmap mImage = null;
    /**
     * Store id passed to the upload. When the spinner is visible, the selected store overwrites
     * it; otherwise the value from setStorePhone is used as is.
     */
    private static String mStorePhone;
    private EditText mCustomerName = null;
    private EditText mCustomerPhone = null;
    private EditText mCustomerNote = null;
    private ImageView mPreviewImage = null;

    public static void setRxImage(Bitmap image) { mImage = image; }
    public static Bitmap getRxImage() { return mImage; }

    public static void setStorePhone(String storePhone) {
        SendNewRxActivity.mStorePhone = storePhone;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendnewrx);
        limitLayout(R.id.send_new_rx_layout);
        findViewById(R.id.back_header_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView headerTitle = (TextView)findViewById(R.id.header_title);
        headerTitle.setText("Send new RX image");

        mCustomerName = (EditText)findViewById(R.id.rx_customer_name_edit);
        mCustomerPhone = (EditText)findViewById(R.id.rx_customer_phone_edit);
        mCustomerNote = (EditText)findViewById(R.id.rx_customer_note_edit);
        mPreviewImage = (ImageView)findViewById(R.id.rx_image);
        findViewById(R.id.gps_button).setVisibility(View.INVISIBLE);
        mPreviewImage.setImageBitmap(mImage);

        // onSendRxClicked makes the same visibility test to decide whether the spinner selection
        // or the static phone picks the store.
        if (findViewById(R.id.rx_pharmacy_list_spinner).getVisibility() == View.VISIBLE)
            configureStoreListSpinner();
    }

    /**
     * Fills the spinner from Data's store list and blocks it from opening while the selected-store
     * list is empty. It then preselects the store whose id matches the phone cached by the last
     * send.
     */
    protected void configureStoreListSpinner() {
        Spinner storeListSpinner = (Spinner) findViewById(R.id.rx_pharmacy_list_spinner);
        storeListSpinner.setPrompt(getResources().getString(R.string.app_header_name));
        storeListSpinner.setAdapter(new StoreInfoListAdapter(this, Data.instance().getStoreInfoList(), null));
        storeListSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for every event of the gesture keeps the spinner closed. The
                // alert is raised only on ACTION_DOWN, so one touch shows one alert instead of one
                // per move or up event.
                if (Data.instance().getSelectedStoreInfoList().isEmpty()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        showNoPharmacyAlert();
                    }
                    return true; // consume touch event
                } else
                    return false;
            }
        });
        String preferredPharmacy = AppCache.getStorePhoneInSendRx(getApplicationContext());
        // An empty cached phone skips the search. The loop does not break, so if several stores
        // match, the last match is selected; with no match the spinner keeps its default position.
        if (!preferredPharmacy.isEmpty())
            // find index of preferred pharmacy, if any.
            for (int i = 0; i < Data.instance().getStoreInfoList().size(); ++i) {
                if (Data.instance().getStoreInfoList().get(i).phoneAsStoreId().equalsIgnoreCase(preferredPharmacy))
                    storeListSpinner.setSelection(i);
            }
    }

    public void onStart() {
        super.onStart();
    }
    public void onPause() {
        super.onPause();
    }
    public void onStop() {
        super.onStop();
    }
    public void onResume() {
        super.onResume();
    }

    public void onSendRxClicked(View v) {
        // Whitespace-only input counts as empty. Name is checked before phone, and only the first
        // missing field is reported.
        if (mCustomerName.getText().toString().trim().length() == 0) {
            mCustomerName.requestFocus();
            showError(getResources().getString(R.string.type_name));
            return;
        }

        if (mCustomerPhone.getText().toString().trim().length() == 0) {
            mCustomerPhone.requestFocus();
            showError(getResources().getString(R.string.type_phone_number));
            return;
        }

        // The dialog is shown before the store lookup, so the failure path below hides it again.
        showProgressDialog("Uploading...");

        if (findViewById(R.id.rx_pharmacy_list_spinner).getVisibility() == View.VISIBLE) {
            try {
                Spinner list = (Spinner)findViewById(R.id.rx_pharmacy_list_spinner);
                // The position indexes the same list that fed the adapter. Any exception here,
                // such as from an out-of-range position, is caught below, which hides the dialog
                // and shows the message.
                mStorePhone = Data.instance().getStoreInfoList().get(list.getSelectedItemPosition()).phoneAsStoreId();
                // Cached before the upload starts, so the store is preselected next time even if
                // the upload then fails.
                AppCache.setStorePhoneInSendRx(getApplicationContext(), mStorePhone);
            } catch (Exception ex) {
                hideProgressDialog();
                showError(ex.getMessage());
                return;
            }
        }

        // Returns before the outcome is known. The result comes back later through
        // onRxImageUploaded or onRxImageFailed, because this activity is passed as the delegate.
        Data.instance().uploadRxImage(this, mStorePhone, mCustomerName.getText().toString().trim(), mCustomerPhone.getText().toString().trim(), mCustomerNote.getText().toString().trim(), mImage, this);
    }

    @Override
    public void onRxImageUploaded() {
        // Dialog and message work is posted to the UI thread, because views may only be touched
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.hide();
                showSuccess("Your prescription image has been sent to the pharmacy.");
            }
        });
    }

    @Override
    public void onRxImageFailed(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.hide();
                showError(error);
            }
        });
    }

    public void onRetakeRxClicked(View v) {
        ImagePicker.pickImage(this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reads the picker result; a null image, such as after a cancelled
        // pick, keeps the current preview.
        Bitmap image = ImagePicker.getImageFromResult(this, ImagePicker.PICK_IMAGE_ID, resultCode, intent);
        if (image != null) {
            mPreviewImage.setImageBitmap(image);
            // Replacing the static image makes the next send, and any later instance of this
            // screen, use the newly picked picture.
            mImage = image;
        }
    }
}
