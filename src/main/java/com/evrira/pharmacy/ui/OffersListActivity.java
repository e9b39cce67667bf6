/*
 * Shows a store's offers in a list and opens an offer's document when a row is tapped. onCreate
 * reads the store phone from the intent extras, asks Data to load the offers as XML elements, and
 * hands them to the inner OffersAdapter on the UI thread; an empty or missing result swaps the
 * list for a no-offers label. A tap stores that row's URL in the adapter. onOfferClicked then asks
 * for write-storage permission, and startOfferDownload downloads the stored URL and opens the file
 * with an app that can view it.
 */
package com.evrira.pharmacy.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.DownloadFileDelegate;
import com.squareup.picasso.Picasso;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OffersListActivity extends ClientActivity {

    private ListView mListView = null;
    private OffersAdapter mListViewAdapter = null;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1000;

    /**
     * Returns the text of the first element named tagName anywhere below cell, in document order,
     * or null when there is none; a null URL means the row gets no click handler.
     */
    private String getOfferValue(Element cell, String tagName) {
        NodeList elements = cell.getElementsByTagName(tagName);
        if (elements.getLength() > 0) {
            Node element = elements.item(0);
            return element.getTextContent();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offers_list);
        limitLayout(R.id.offers_layout);
        mListView = (ListView) findViewById(R.id.offers_list);

        // The adapter starts with an empty list so getCount works before the offers arrive; its
        // row clicks are routed back to onOfferClicked.
        mListViewAdapter = new OffersAdapter(this, new View.OnClickListener() {
            @Override public void onClick(View v) {
                onOfferClicked(v);
            }
        }, new ArrayList<Element>());
        mListView.setAdapter(mListViewAdapter);

        final View backButton = findViewById(R.id.back_header_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText("Offers");

        Bundle bundle = getIntent().getExtras();
        String storePhone = bundle.getString("storephone");

        // This dialog is closed by the load callback below or by doCancel, whichever runs first;
        // both null the field so the other skips it.
        showProgressDialog("Loading offers...");
        Data.instance().loadOffers(this, storePhone,
                new Data.OffersListener() {
                    @Override
                    public void onOffersLoaded(final ArrayList<Element> offers, String message) {
                        // The adapter and views are changed only on the UI thread, so the
                        // callback's work is posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int size = 0;
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                                if (offers != null) {
                                    size = offers.size();
                                    mListViewAdapter.setOffers(offers);
                                    mListViewAdapter.notifyDataSetChanged();
                                }
                                // size stays 0 when offers is null, so a failed load and an empty
                                // list both show the no-offers label in place of the list.
                                if (size == 0) {
                                    findViewById(R.id.offers_list).setVisibility(View.GONE);
                                    findViewById(R.id.offers_no_offers_label).setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Runs after the row's listener has stored its URL in the adapter; the download starts only
     * once the storage permission is granted, and a refusal shows a toast instead.
     */
    private void onOfferClicked(View v) {

        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> {
            if (granted == true) {
                startOfferDownload();
            } else {
                Toast.makeText(this, "No permissions to download offer.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Cancels and forgets the progress dialog; the null check keeps a second call from touching a
     * dialog already released.
     */
    @Override
    protected void doCancel() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog.hide();
            mProgressDialog = null;
        }
    }

    /**
     * Does nothing when no row with a URL has been tapped. On completion the dialog is hidden on
     * the UI thread; a null file ends there with no message.
     */
    private void startOfferDownload() {
        if (mListViewAdapter.getSelectedOfferUrl() != null) {
            showProgressDialog("Loading offer...");
            Data.instance().downloadOffer(this, mListViewAdapter.getSelectedOfferUrl(), new DownloadFileDelegate() {
                @Override
                public void onDownloadFinished(final File file, String url) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            if (file != null) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // The authority is the package name plus a fixed suffix and
                                    // must match a configured FileProvider; otherwise
                                    // getUriForFile throws IllegalArgumentException, which the
                                    // catch below turns into an error dialog.
                                    Uri fileUri = FileProvider.getUriForFile(OffersListActivity.this, OffersListActivity.this.getPackageName() + ".GenericFileProvider", file);
                                    intent.setData(fileUri);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    PackageManager packageManager = getApplicationContext().getPackageManager();
                                    List<ResolveInfo> activities = packageManager
                                            .queryIntentActivities(intent, 0);
                                    // Checking for a handler first avoids the
                                    // ActivityNotFoundException startActivity throws when no app
                                    // can view the file.
                                    if (activities.size() > 0) {
                                        startActivity(intent);
                                    } else {
                                        showError("No app to handle file with offer (.pdf).");
                                    }
                                } catch (Throwable e) {
                                    Log.e("Pharmacy", String.valueOf(e.getMessage()));
                                    showError(e.getLocalizedMessage());
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Binds the offer elements to offer_item rows. mPdfUrl holds the URL of the most recently
     * tapped row, keeps it until another row with a URL is tapped, and is what the activity
     * downloads.
     */
    private class OffersAdapter extends BaseAdapter {

        Context mContext = null;
        ArrayList<Element> mRowList = null;
        View.OnClickListener mClickListener = null;
        String mPdfUrl = null;

        OffersAdapter(Context context, View.OnClickListener clickListener, ArrayList<Element> offersList) {
            mContext = context;
            mRowList = offersList;
            mClickListener = clickListener;
        }

        /**
         * Replaces the list without refreshing; the caller must call notifyDataSetChanged, as
         * onCreate's callback does.
         */
        public void setOffers(ArrayList<Element> offersList) {
            mRowList = offersList;
        }

        public String getSelectedOfferUrl() {
            return mPdfUrl;
        }

        @Override
        public int getCount() {
            return mRowList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View offerView = null;
            // Reuses a recycled row when the list offers one, so the image, text and listener
            // below are set again for each position.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                offerView = inflater.inflate(R.layout.offer_item, parent, false);
            } else {
                offerView = convertView;
            }
            Element cell = mRowList.get(position);

            String imageUrl = getOfferValue(cell, "smallimageurl");
            ImageView imageview = (ImageView) offerView.findViewById(R.id.offer_imageview);
            Picasso.with(mContext).load(imageUrl).into(imageview);

            String desc = getOfferValue(cell, "offerdescription");
            TextView text = (TextView) offerView.findViewById(R.id.offer_text);
            text.setText(desc);

            final String pdfUrl = getOfferValue(cell, "bigimageurl");
            // A row whose offer has no URL gets no listener, so a recycled row drops the previous
            // offer's one.
            offerView.setOnClickListener(null);
            if (pdfUrl != null) {
                offerView.setOnClickListener(new View.OnClickListener() {
                    private String url = pdfUrl;

                    @Override public void onClick(View v) {
                        // Each listener holds its own row's URL and stores it before the
                        // activity's listener runs, because startOfferDownload reads it from the
                        // adapter rather than from the click.
                        mPdfUrl = url;
                        if (mClickListener != null) {
                            mClickListener.onClick(v);
                        }
                    }
                });
            }

            return offerView;
        }
    }

}
