/*
 * Lists the user's selected stores, read from the Data singleton, with contact details, opening
 * hours and per-store action buttons. The adapter keeps one store-options XML element per list
 * position. These elements arrive from an asynchronous getStoreOptions request and decide whether
 * the call-centre and offers buttons show. A local broadcast refreshes the rows while the activity
 * is started. Sending a new Rx photo takes two steps: onSendRxClicked records the store and opens
 * the image picker, then onActivityResult passes the image and the store id to SendNewRxActivity.
 * The map button asks for location permission and hands the same list to MapActivity.
 */
package com.evrira.pharmacy.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.mvc.imagepicker.ImagePicker;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * As the click listener, onClick expects the tapped view's tag to be an Integer row position.
 */
public class MyStoresActivity extends ClientActivity implements OnClickListener {

    private ListView mListView = null;
    private MyStoresAdapter mListViewAdapter = null;

    /**
     * Set by onSendRxClicked, read in onActivityResult, and saved and restored through the
     * "store_to_send_rx" key.
     */
    private StoreInfo mStoreToSendRx = null;

    /**
     * Registered in onStart and unregistered in onStop, so refreshes happen only while the
     * activity is started.
     */
    private BroadcastReceiver mStoreInfoLoadedReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mystoreslist);
        limitLayout(R.id.mystores_layout);
        // The store a new Rx photo is being picked for, kept while the activity is recreated.
        try {
            if (savedInstanceState != null && savedInstanceState.containsKey("store_to_send_rx"))
                mStoreToSendRx = new StoreInfo(savedInstanceState.getString("store_to_send_rx"));
        } catch (StoreInfo.BadImageData e) {
            // Not expected: the string was written by saveToString.
        }

        findViewById(R.id.map_button).setVisibility(View.VISIBLE);
        findViewById(R.id.headerlogo_image).setVisibility(View.INVISIBLE);
        findViewById(R.id.map_button).setOnClickListener(v -> MyStoresActivity.this.showMap());

        mListView = (ListView) findViewById(R.id.mystores_list);
        // The adapter reads the store list from Data on each call rather than copying it, so the
        // row count follows that list.
        mListViewAdapter = new MyStoresAdapter(this, this);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        mListView.setItemsCanFocus(false);
        mListView.setAdapter(mListViewAdapter);

        mStoreInfoLoadedReceiver = new BroadcastReceiver() {
            // Called when the BroadcastReceiver gets an Intent it's
            // registered to receive
            public void onReceive(Context context, Intent intent) {
                // A missing status reads as 0 and also refreshes; any other value leaves the rows
                // as they are.
                int status = intent.getIntExtra("status", 0);
                if(status == 0) {
                    mListViewAdapter.notifyDataSetChanged();
                }
            }
        };

        // The reply is posted with runOnUiThread because it changes the adapter and row views. On
        // a null document the error string is ignored and the options buttons stay hidden.
        Data.instance().getStoreOptions(this, Data.instance().getSelectedStoreInfoList(),
                (document, errorString) -> runOnUiThread(() -> {
                    if (document != null) {
                        handleStoreOptions(document);
                    }
                }));

        findViewById(R.id.back_header_button).setOnClickListener(v -> finish());
        TextView tvCaption = (TextView) findViewById(R.id.header_title);
        tvCaption.setText(getResources().getString(R.string.mystores_caption));
    }

    @Override public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                mStoreInfoLoadedReceiver, new IntentFilter("ACTION_SELECTEDINFO_LOADED"));
    }

    @Override public void onStop() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mStoreInfoLoadedReceiver);
        super.onStop();
    }

    /**
     * Returns the on-screen row for a visible position. For any other position it builds a new,
     * unattached view that never appears. For example, with the first visible position 3 and 5
     * children, position 5 gives child 2 and position 9 gives a fresh view. Off-screen rows pick
     * up their options later through findOptionsByStore in getView.
     */
    private View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
    
    /**
     * Returns the text of the first descendant with the tag, or "" when there is none.
     * getOptionsValue returns null in that case instead.
     */
    private String getElementValue(Element node, String name){
    	NodeList list = node.getElementsByTagName(name);
    	String data = "";
    	if(list!=null && list.getLength()!=0){
    		Element value = (Element) list.item(0);
    		data = value.getTextContent();
    	}
    	return data;
    }
    
    /**
     * Each child of the root holds one store's options. The adapter matches it by storephone, and
     * the final notify redraws every row.
     */
    private void handleStoreOptions(Document document) {
        Element docele = document.getDocumentElement();
        NodeList nlist = docele.getChildNodes();
        for (int i = 0; i < nlist.getLength(); ++i) {
            Element ele = (Element) nlist.item(i);
            mListViewAdapter.receivedStoreOptions(ele);
        }
        mListViewAdapter.notifyDataSetChanged();
    }

    private class MyStoresAdapter extends BaseAdapter {

        Context mContext = null;
        /**
         * Parallel to the selected store list; each entry stays null until options arrive for that
         * position.
         */
        ArrayList<Element> mStoreOptionsList = null;

        MyStoresAdapter(Context context, OnClickListener listener) {
            mContext = context;
            // The list is pre-filled with nulls so that receivedStoreOptions can call set(i) by
            // position.
            mStoreOptionsList = new ArrayList<Element>();
            for (int i = 0; i < Data.instance().getSelectedStoreInfoList().size(); ++i) {
                mStoreOptionsList.add(null);
            }
        }

        public int getCount() {
            return Data.instance().getSelectedStoreInfoList().size();
        }

        /**
         * Rows read their store straight from Data by position, so no item object is needed here.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        private void openUrl(View v, String s) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
            startActivity(i);
        }

        /**
         * Every visibility, text and listener is set again on each call because a recycled row
         * still carries the previous store's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout itemView = null;

            // Use the convert view if possible. If it's null,
            // inflate a new one
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                itemView = (RelativeLayout) inflater.inflate(R.layout.shortstoreinfoitem2,
                        parent, false);
            } else {
                itemView = (RelativeLayout) convertView;
            }

            final StoreInfo storeInfo = Data.instance().getSelectedStoreInfoList().get(position);
            TextView textViewStoreName = (TextView) itemView.findViewById(R.id.storeitem2_name_label);
            textViewStoreName.setText(storeInfo.name());
            TextView textViewStoreAddress = (TextView) itemView.findViewById(R.id.storeitem2_address_label);
            textViewStoreAddress.setText(storeInfo.address());

            TextView textViewStoreEmail = (TextView) itemView.findViewById(R.id.storeitem2_email_label);
            if (textViewStoreEmail != null) {
                // An empty email hides the label, and a tap opens a chooser with a mailto: address
                // built from emailToUse rather than the shown text.
                textViewStoreEmail.setVisibility(storeInfo.email().length() > 0 ? View.VISIBLE : View.GONE);
                if (storeInfo.email().length() > 0) {
                    textViewStoreEmail.setText(storeInfo.email());
                    textViewStoreEmail.setTag(position);
                    textViewStoreEmail.setOnClickListener(v -> {
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setData(Uri.parse("mailto:" + storeInfo.emailToUse()));
                        startActivity(Intent.createChooser(sendIntent, "Send email"));
                    });
                }
            }

            String storePhone = storeInfo.phone();

            TextView textViewPhone = (TextView) itemView.findViewById(R.id.storeitem2_phonenumber_label);
            textViewPhone.setVisibility(View.VISIBLE);
            textViewPhone.setText(storePhone);
            textViewPhone.setTag(position);
            textViewPhone.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Without telephony a tap does nothing. CALL_PHONE is requested on each tap
                    // because ACTION_CALL dials directly.
                    final PackageManager pm = getPackageManager();
                    if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        final String phoneString = "tel:" + storeInfo.phoneToDial();

                        new RxPermissions((MyStoresActivity) mContext).request(Manifest.permission.CALL_PHONE).subscribe(granted -> {
                            if (granted) { // Always true pre-M
                                Intent dialIntent = new Intent(Intent.ACTION_CALL);
                                dialIntent.setData(Uri.parse(phoneString));
                                startActivity(dialIntent);
                            } else {
                                Toast.makeText(mContext, R.string.need_call_permissions, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });


            // A resource flag equal to "true" in any case selects plain-text hours; otherwise the
            // per-day grid is used.
            if(mContext.getResources().getString(R.string.storedetails_show_plain_hours_string).compareToIgnoreCase("true")==0){
                itemView.findViewById(R.id.storeitem2_storehours_title).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.storeitem2_storehours_raw).setVisibility(View.VISIBLE);
                if(storeInfo.rawHours().length() > 0) {
                    final String hours_string = StoreInfo.normalizeRawHoursString(storeInfo.rawHours());
                    ((TextView) itemView.findViewById(R.id.storeitem2_storehours_raw)).setText(hours_string);
                    itemView.findViewById(R.id.storeitem2_storehours_grid).setVisibility(View.GONE);
                }else{
                    itemView.findViewById(R.id.storeitem2_storehours_raw).setVisibility(View.GONE);
                    itemView.findViewById(R.id.storeitem2_storehours_title).setVisibility(View.GONE);
                }
            }else{
                itemView.findViewById(R.id.storeitem2_storehours_raw).setVisibility(View.GONE);
                itemView.findViewById(R.id.storeitem2_storehours_title).setVisibility(View.VISIBLE);

                ArrayList<String> hours = storeInfo.getHoursArray();
                // An empty list hides these views and a non-empty one shows them, so a recycled row
                // follows its store.
                if(hours.isEmpty()){
                    itemView.findViewById(R.id.storehourstext_label).setVisibility(View.GONE);
                    itemView.findViewById(R.id.storehours_layout).setVisibility(View.GONE);
                }else {
                    itemView.findViewById(R.id.storehourstext_label).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.storehours_layout).setVisibility(View.VISIBLE);
                    // Entries fill the labels from Monday onward; with 3 entries only Monday to
                    // Wednesday are set and the other labels are left as they were.
                    if (hours.size() > 0)
                        ((TextView) itemView.findViewById(R.id.monday_label)).setText(hours.get(0));
                    if (hours.size() > 1)
                        ((TextView) itemView.findViewById(R.id.tuesday_label)).setText(hours.get(1));
                    if (hours.size() > 2)
                        ((TextView) itemView.findViewById(R.id.wednesday_label)).setText(hours.get(2));
                    if (hours.size() > 3)
                        ((TextView) itemView.findViewById(R.id.thursday_label)).setText(hours.get(3));
                    if (hours.size() > 4)
                        ((TextView) itemView.findViewById(R.id.friday_label)).setText(hours.get(4));
                    if (hours.size() > 5)
                        ((TextView) itemView.findViewById(R.id.saturday_label)).setText(hours.get(5));
                    if (hours.size() > 6)
                        ((TextView) itemView.findViewById(R.id.sunday_label)).setText(hours.get(6));
                }
            }

            View mFlyers = itemView.findViewById(R.id.storeitem2_flyers);
            if (mFlyers != null) {
                // Only a view whose class is exactly ImageButton is handled here.
                if (mFlyers.getClass().equals(ImageButton.class)) {
                    ImageButton flyersButton = (ImageButton) mFlyers;
                    String href = getResources().getString(R.string.url_flyer);
                    // A resource value of "db" in any case means the link is built from a store-id
                    // template; an empty link hides and disables the button.
                    if(href.equalsIgnoreCase("db")){
                        href = storeInfo.getFlyerUrl(getResources().getString(R.string.url_flyer_with_store_id), "");
                    }
                    final boolean enabled = !href.isEmpty();
                    flyersButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
                    flyersButton.setEnabled(enabled);
                    flyersButton.setTag(storeInfo);
                    final String finalHref = href;
                    flyersButton.setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalHref));
                        // Checking for a handler first avoids starting an intent that no app can
                        // open; in that case an error is shown instead.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            mContext.startActivity(intent);
                        } else {
                            showError("Failed open: " + finalHref);
                        }
                    });
                }
            }
            ImageButton mRefill = (ImageButton) itemView.findViewById(R.id.storeitem2_actions_refill);
            if (mRefill != null) {
                mRefill.setVisibility(storeInfo.canRefill() ? View.VISIBLE : View.GONE);
                mRefill.setTag(storeInfo);
                mRefill.setOnClickListener(v -> {
                    // The store is read back from the tag, and its index in the selected list is
                    // passed as "StoreIndex".
                    final StoreInfo tappedStore = (StoreInfo) v.getTag();
                    int storeInfoIndex = Data.instance().getSelectedStoreInfoList().indexOf(tappedStore);
                    Intent intent = new Intent(mContext, QuickRefillActivity.class);
                    intent.putExtra("StoreIndex", storeInfoIndex);
                    mContext.startActivity(intent);
                });
            }
            ImageButton mSignIn = (ImageButton) itemView.findViewById(R.id.storeitem2_actions_signin);
            if (mSignIn != null) {
                mSignIn.setVisibility(storeInfo.canLogin() ? View.VISIBLE : View.GONE);
                mSignIn.setTag(storeInfo);
                mSignIn.setOnClickListener(v -> {
                    // Sign-in does not depend on which store's button was tapped.
                    Intent intent = ExtendedSigninActivity.makeIntent(mContext);
                    mContext.startActivity(intent);
                });
            }
            ImageButton mSendNewRx = (ImageButton) itemView
                    .findViewById(R.id.storeitem2_send_new_rx_button);
            if (mSendNewRx != null) {
                mSendNewRx.setVisibility(storeInfo.isNewRxSendingPossible() ? View.VISIBLE : View.GONE);
                mSendNewRx.setEnabled(storeInfo.isNewRxSendingPossible());
                // onSendRxClicked reads this tag as the StoreInfo.
                mSendNewRx.setTag(storeInfo);
            }

            View mCall1800 = itemView.findViewById(R.id.storeitem2_call_1800_button);
            if (mCall1800 != null) {
                // Only the click is set here; the button's visibility comes from
                // handleStoreOptions below.
                mCall1800.setOnClickListener(v -> onCall1800Click(v));
            }
            View mGetOffers = itemView.findViewById(R.id.storeitem2_get_offers_button);
            if (mGetOffers != null) {
                mGetOffers.setOnClickListener(new View.OnClickListener() {
                    // The row's store is kept in a field so that the tap sends that store's
                    // phoneAsStoreId as "storephone".
                    private StoreInfo mStoreInfo = storeInfo;

                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(mContext, OffersListActivity.class)
                                .putExtra("storephone", mStoreInfo.phoneAsStoreId());
                        mContext.startActivity(intent);
                    }
                });
            }

            // The button shows only when Data.isBoggios() is true and user5 is non-empty, and a
            // tap opens the store's URL only if it is non-empty.
            if (Data.isBoggios() && storeInfo.user5().length() > 0) {
                ImageButton mFacebook = (ImageButton) itemView.findViewById(R.id.storeitem2_facebook);
                if (mFacebook != null) {
                    mFacebook.setVisibility(View.VISIBLE);
                    mFacebook.setTag(storeInfo);
                    mFacebook.setOnClickListener(v -> {
                        StoreInfo tappedStore = (StoreInfo) v.getTag();
                        String url = tappedStore.facebookUrl();
                        if (url.length() > 0)
                            openUrl(v, url);
                    });
                }
            } else if (itemView.findViewById(R.id.storeitem2_facebook) != null) {
                // A recycled row may show the button of a store that had a link.
                itemView.findViewById(R.id.storeitem2_facebook).setVisibility(View.GONE);
            }
            // Cached options are applied first, with null hiding both buttons. layoutButtons must
            // run last because it sorts by the visibilities set above.
            handleStoreOptions(itemView, findOptionsByStore(storeInfo));
            layoutButtons(itemView);
            return itemView;
        }

        /**
         * Returns null for missing options or a missing tag, so callers treat both cases as off.
         */
        private String getOptionsValue(Element storeOptions, String name) {
            String ret = null;
            if (storeOptions != null) {
                NodeList valuesList = storeOptions.getElementsByTagName(name);
                if (valuesList.getLength() > 0) {
                    Element value = (Element) valuesList.item(0);
                    ret = value.getTextContent();
                }
            }
            return ret;
        }

        /**
         * Every selected store whose id equals storephone gets the element, so stores sharing an
         * id all match. The row's view is updated at once as well.
         */
        public void receivedStoreOptions(Element storeOptions) {
            String storePhone = getElementValue(storeOptions, "storephone");

            for (int i = 0; i < Data.instance().getSelectedStoreInfoList().size(); ++i) {
                if (Data.instance().getSelectedStoreInfoList().get(i).phoneAsStoreId().equals(storePhone)) {
                    mStoreOptionsList.set(i, storeOptions);
                    handleStoreOptions(getViewByPosition(i, mListView), storeOptions);
                }
            }
        }

        public void setStoreOptions(int position, Element storeOptions) {
            mStoreOptionsList.set(position, storeOptions);
        }

        /**
         * Does a linear scan in which the first matching id wins; null entries are skipped because
         * getOptionsValue returns null for them.
         */
        private Element findOptionsByStore(StoreInfo storeInfo) {
            Element ret = null;
            for (int i = 0; i < mStoreOptionsList.size(); ++i) {
                Element storeOptions = mStoreOptionsList.get(i);
                String nodeValue = getOptionsValue(storeOptions, "storephone");
                if (nodeValue != null) {
                    if (nodeValue.equals(storeInfo.phoneAsStoreId())) {
                        ret = storeOptions;
                        break;
                    }
                }
            }
            return ret;
        }

        private void handleStoreOptions(View itemView, Element storeOptions) {
            boolean callCenterEnable = false;
            boolean getOffersEnable = false;
            if (storeOptions != null) {
                String node_active = getOptionsValue(storeOptions, "active");
                String node_IVR = getOptionsValue(storeOptions, "IVR");
                String node_Offers = getOptionsValue(storeOptions, "Offers");

                // Each button needs "active" to be "1" as well as its own flag. For example,
                // active=1, IVR=0 and Offers=1 hide the call button and show offers.
                callCenterEnable = (node_active != null && node_IVR != null) ? (node_active.equals("1") && node_IVR.equals("1")) : false;
                getOffersEnable = (node_active != null && node_Offers != null) ? (node_active.equals("1") && node_Offers.equals("1")) : false;
            }
            View mCall1800 = itemView.findViewById(R.id.storeitem2_call_1800_button);
            View mGetOffers = itemView.findViewById(R.id.storeitem2_get_offers_button);
            if (mCall1800 != null) {
                mCall1800.setVisibility(callCenterEnable ? View.VISIBLE : View.GONE);
            }
            if (mGetOffers != null) {
                mGetOffers.setVisibility(getOffersEnable ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Dials a fixed number only after CALL_PHONE is granted; on devices without telephony
         * nothing happens.
         */
        public void onCall1800Click(View v) {
            final PackageManager pm = getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                new RxPermissions((MyStoresActivity) mContext).request(Manifest.permission.CALL_PHONE).subscribe(granted -> {
                    if (granted) { // always true pre-M
                        final Intent dialIntent = new Intent(Intent.ACTION_CALL);
                        dialIntent.setData(Uri.parse("tel:+18665550100"));
                        startActivity(dialIntent);
                    } else {
                        Toast.makeText(mContext, R.string.need_call_permissions, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        /*
          used to move visible views to the top of layout
         */
        private void layoutButtons(View itemView) {
            // Visible children keep their relative order and hidden ones follow them. For example,
            // [A hidden, B, C] becomes [B, C, A].
            GridLayout mGroup = (GridLayout) itemView.findViewById(R.id.buttons_grid);
            if (mGroup != null) {
                ArrayList<View> invisibleViews = new ArrayList<View>();
                ArrayList<View> visibleViews = new ArrayList<View>();

                for (int i = 0; i < mGroup.getChildCount(); ++i) {
                    View button = mGroup.getChildAt(i);
                    if (button.getVisibility() == View.VISIBLE) {
                        visibleViews.add(button);
                    } else {
                        invisibleViews.add(button);
                    }
                }
                mGroup.removeAllViews();
                for (View button : visibleViews) {
                    mGroup.addView(button);
                }
                for (View button : invisibleViews) {
                    mGroup.addView(button);
                }
            }
        }
    }

    public void onClick(View v) {
        // The tag must be an Integer position, which is passed as "StoreIndex".
        final int pos = (Integer) v.getTag();
        Intent intent = new Intent(this, QuickRefillActivity.class);
        intent.putExtra("StoreIndex", pos);
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only when a store is set, and onCreate restores it only if the key
        // exists.
        if (mStoreToSendRx != null)
            outState.putString("store_to_send_rx", mStoreToSendRx.saveToString());
    }

    public void onSendRxClicked(View v) {
        // The tag must be the StoreInfo set on the send-new-rx button; the picker's result comes
        // back in onActivityResult.
        StoreInfo storeInfo = (StoreInfo) v.getTag();
        mStoreToSendRx = storeInfo;
        ImagePicker.pickImage(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The image, null included, is
        // always passed on, so a cancelled pick clears any earlier image.
        Bitmap photo = ImagePicker.getImageFromResult(this, /* request code */
                ImagePicker.PICK_IMAGE_ID, resultCode, data);
        SendNewRxActivity.setRxImage(photo);
        if (photo != null) {
            // This relies on onSendRxClicked having set the store; onSaveInstanceState keeps it
            // when the activity is recreated.
            SendNewRxActivity.setStorePhone(mStoreToSendRx.phoneAsStoreId());
            Intent intent = new Intent(this, SendNewRxActivity.class);
            startActivity(intent);
        }
    }

    public void showMap() {
        // Location permission is requested here because MapActivity turns on the my-location
        // layer.
        new RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(granted -> {
            if (granted) { // Always true pre-M
                // The map is given the selected stores shown here.
                MapActivity.setStoreList(Data.instance().getSelectedStoreInfoList());
                Intent intent = new Intent(this, MapActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(this, "Need GPS permissions.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
