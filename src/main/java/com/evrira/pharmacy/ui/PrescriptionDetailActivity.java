/*
 * Shows one prescription from Data, chosen by the index intent extra (0 when absent). It displays
 * name and strength, instructions, doctor, Rx number, date, status, repeats and, for a
 * non-refillable prescription, the reason. The drug image comes from an ImageThreadLoader, which
 * either returns a bitmap at once or reports through OnImageLoaded. The drug-info link shows only
 * when its format string resource is non-empty. onDrugInfoClicked passes that same string to Data
 * to load the drug info, and the callbacks then open DrugInfoActivity or show an error.
 */
package com.evrira.pharmacy.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.ImageThreadLoader;
import com.evrira.pharmacy.model.Prescription;

import java.net.MalformedURLException;

public class PrescriptionDetailActivity 
extends ClientActivity 
implements ImageThreadLoader.ImageLoadedListener,
Data.DrugInfoLoadDelegate {

    private ImageThreadLoader mImageLoader = new ImageThreadLoader();

    private Prescription mPrescription = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prescriptiondetail);
        limitLayout(R.id.pd_layout);

        final View backButton = findViewById(R.id.back_header_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        int prescriptionIndex = this.getIntent().getIntExtra("index", 0);
        mPrescription = Data.instance().prescriptionAt(prescriptionIndex);
        String druglinkFormatString = getResources().getString(R.string.prescription_rx_druglinkwithdin);
        String drugIMageUrlFormatString = getResources().getString(R.string.prescription_rx_imageurlwithdin);
        View drugLinkView = findViewById(R.id.drug_info_link);
        if (drugLinkView != null) {
            // An empty link template hides the link; the same template is what onDrugInfoClicked
            // passes to Data.
            drugLinkView.setVisibility(druglinkFormatString.isEmpty() ? View.GONE : View.VISIBLE);
        }
        TextView text = (TextView) findViewById(R.id.instructions_label);
        text.setText(mPrescription.instructions());
        // The trade name is preferred and an empty one falls back to the generic name, so an empty
        // trade name with generic name X and strength 10 mg gives the label X 10 mg.
        String name = mPrescription.tradename().length() == 0 ? mPrescription.genericname() : mPrescription.tradename();
        text = (TextView) findViewById(R.id.name_label);
        text.setText(name + " " + mPrescription.drugStrength());
        // An empty doctor name hides the label rather than leaving a blank row.
        if (mPrescription.doctor().length() > 0) {
            text = (TextView) findViewById(R.id.doctorname_label);
            text.setText(mPrescription.doctor());
        } else {
            text = (TextView) findViewById(R.id.doctorname_label);
            text.setVisibility(View.GONE);
        }
        text = (TextView) findViewById(R.id.rxid_label);
        text.setText("Rx#:  " + mPrescription.rxId());
        text = (TextView) findViewById(R.id.date_label);
        text.setText("Date:  " + mPrescription.date());

        // An image is requested only when the prescription names one. A non-empty URL template is
        // filled with the DIN through String.format; otherwise the image name is appended to a
        // fixed base URL.
        if (mPrescription.drugImageName().length() > 0) {
            try {
                Bitmap imageBitmap;
                if (drugIMageUrlFormatString.length() > 0) {
                    imageBitmap = mImageLoader.
                            loadImage(String.format(drugIMageUrlFormatString, mPrescription.din()), this);
                } else {
                    imageBitmap = mImageLoader.
                            loadImage("http://pharmacy-images.example/secure/centralprofile/images/" + mPrescription.drugImageName(), this);
                	
                }
                // A bitmap returned at once is shown here; otherwise only OnImageLoaded sets the
                // image.
                if (imageBitmap != null) {
                    ImageView imageView = (ImageView) findViewById(R.id.drug_image);
                    imageView.setImageBitmap(imageBitmap);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        TextView status_label = (TextView) findViewById(R.id.status_label);
        status_label.setText(mPrescription.getStateToDisplay(this));
        status_label.setTextColor(mPrescription.getStateColorToDisplay(this));
        text = (TextView) findViewById(R.id.repeats_label);
        text.setText("Repeats: " + mPrescription.repeats().toString());
        // The reason label is shown only for a prescription that cannot be refilled and has a
        // reason to give.
        if ((mPrescription.refillable() == false)
                && (mPrescription.reason().length() > 0)) {
            text = (TextView) findViewById(R.id.reason_label);
            text.setText(mPrescription.reason());
            text.setVisibility(View.VISIBLE);
        }

    }

    /**
     * On a null bitmap the image view is hidden and the no-image label shown in its place.
     */
    @Override
    public void OnImageLoaded(Bitmap imageBitmap) {
        if (imageBitmap != null) {
            ImageView imageView = (ImageView) findViewById(R.id.drug_image);
            imageView.setImageBitmap(imageBitmap);
        } else {
            View imageView = findViewById(R.id.drug_image);
            imageView.setVisibility(View.GONE);
            imageView = findViewById(R.id.noimage_label);
            imageView.setVisibility(View.VISIBLE);
        }

    }

    public void onDrugInfoClicked(View v) {
        showProgressDialog("Loading...");
        String dlinktemplate = getResources().getString(R.string.prescription_rx_druglinkwithdin);
        Data.instance().loadDrugInfo(this, this, dlinktemplate, mPrescription.storeId(), mPrescription.din());
    }

    /**
     * Both drug-info callbacks post to the UI thread before hiding the progress dialog opened in
     * onDrugInfoClicked.
     */
    @Override
    public void onDrugInfoLoaded() {
        runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.hide();
                Intent intent = new Intent(PrescriptionDetailActivity.this, DrugInfoActivity.class);
                startActivity(intent);
            }
        });        
    }

    @Override
    public void onDrugInfoFailed(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.hide();
                showError(message);
            }
        });
    }
    
}
