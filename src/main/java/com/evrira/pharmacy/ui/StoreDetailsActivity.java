/*
 * Shows one store's details, decoded from a serialized string passed in the launching intent.
 * onCreate fills the contact, hours, social and action views, hiding any section whose data is
 * missing. Services, languages and store options then load as an asynchronous chain: services
 * first if allowed, then languages, then store options. Each delegate callback posts its view work
 * to the UI thread before starting the next step. Store options return through
 * StoreOptionsListener, which calls handleStoreOptions to show or hide the call and offers
 * buttons.
 */
package com.evrira.pharmacy.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.model.StoreLanguagesAndServicesDelegate;
import com.mvc.imagepicker.ImagePicker;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The services and languages callbacks each start the next load step themselves, so the chain only
 * advances from inside them.
 */
public class StoreDetailsActivity extends ClientActivity implements StoreLanguagesAndServicesDelegate {
    /**
     * Set once in onCreate. If decoding fails the activity finishes before any view reads it.
     */
    private StoreInfo mStore = null;
    /**
     * Resolved in onCreate and read by onFlyersClick. An empty value hides the flyers button.
     */
    private String mFlyerUrl = null;

    /**
     * Intent extra key carrying a store produced by StoreInfo.saveToString. quickLogin forwards
     * the store under the same key.
     */
    public static final String ImageKey = "store_image";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storedetails);

        findViewById(R.id.back_header_button).setOnClickListener(view -> finish());

        try {
            // When the constructor throws BadImageData the screen closes at once, and the return
            // keeps the rest of onCreate from touching a null mStore.
            mStore = new StoreInfo(getIntent().getStringExtra(ImageKey));
        } catch (StoreInfo.BadImageData e) {
            finish();
            return;
        }

        ((TextView)findViewById(R.id.storename_label)).setText(mStore.name());
        ((TextView)findViewById(R.id.storeaddress_label)).setText(mStore.address());

        ((TextView)findViewById(R.id.phone_label)).setText(mStore.phone());
        // A tap on the phone text starts callToStore.
        findViewById(R.id.phone_label).setOnClickListener(view -> callToStore());

        // The email is shown only when it is non-null and non-empty. The null test comes first so
        // length() is never called on null.
        boolean displayEmail = (mStore.email() != null);
        if(displayEmail)
            displayEmail = mStore.email().length() > 0;

        if(displayEmail) {
            ((TextView) findViewById(R.id.email_label)).setText(mStore.email());
            findViewById(R.id.email_label).setOnClickListener(view -> emailToStore());
        }else{
            findViewById(R.id.email_label).setVisibility(View.GONE);
            findViewById(R.id.emailtext_label).setVisibility(View.GONE);
        }

        // An empty website hides both the value and its caption, and the text is set only when it
        // will be visible.
        boolean displayWebSite = mStore.website().length()>0;
        findViewById(R.id.website_label).setVisibility(displayWebSite? View.VISIBLE:View.GONE);
        findViewById(R.id.website_labeltext).setVisibility(displayWebSite? View.VISIBLE:View.GONE);
        if(displayWebSite)
             ((TextView)findViewById(R.id.website_label)).setText(mStore.website());

        // Fewer than five hour entries falls back to the raw hours text. For example, 3 entries
        // show the raw string, while 5 or more fill the per-day grid.
        if(mStore.getHoursArray().size()<5) {
            findViewById(R.id.storehours_layout).setVisibility(View.GONE);
            findViewById(R.id.storehourstext_rawstring).setVisibility(View.VISIBLE);
            // With no raw hours either, the raw text and the hours heading are both hidden.
            if(mStore.rawHours().length()>0){
                String rawHours = StoreInfo.normalizeRawHoursString(mStore.rawHours());
                ((TextView)findViewById(R.id.storehourstext_rawstring)).setText(rawHours);
            }else{
                findViewById(R.id.storehourstext_rawstring).setVisibility(View.GONE);

                findViewById(R.id.storehourstext_label).setVisibility(View.GONE);
            }
        }
        else {
            findViewById(R.id.storehourstext_rawstring).setVisibility(View.GONE);
            findViewById(R.id.storehours_layout).setVisibility(View.VISIBLE);

            ArrayList<String> hours = mStore.getHoursArray();

            if(hours.isEmpty()) {
                findViewById(R.id.storehourstext_label).setVisibility(View.GONE);
                findViewById(R.id.storehours_layout).setVisibility(View.GONE);
            }else {
                // Entries map by index, Monday at 0 through Sunday at 6. Each guard stops at the
                // list size, so with 5 entries only Monday to Friday are set here and the weekend
                // rows keep their layout visibility.
                if (hours.size() > 0)
                    setDay(R.id.monday_text_label, R.id.monday_label, hours.get(0));
                if (hours.size() > 1)
                    setDay(R.id.tuesday_text_label, R.id.tuesday_label, hours.get(1));
                if (hours.size() > 2)
                    setDay(R.id.wednesday_text_label, R.id.wednesday_label, hours.get(2));
                if (hours.size() > 3)
                    setDay(R.id.thursday_text_label, R.id.thursday_label, hours.get(3));
                if (hours.size() > 4)
                    setDay(R.id.friday_text_label, R.id.friday_label, hours.get(4));
                if (hours.size() > 5)
                    setDay(R.id.saturday_text_label, R.id.saturday_label, hours.get(5));
                if (hours.size() > 6)
                    setDay(R.id.sunday_text_label, R.id.sunday_label, hours.get(6));
            }
        }

        // Sections that can never load are hidden now, so they never flash empty while the async
        // loads run.
        if(Data.instance().canLoadServices() == false) {
            findViewById(R.id.storeservicestext_label).setVisibility(View.GONE);
            findViewById(R.id.servicesoffered_label).setVisibility(View.GONE);
        }
        if(Data.instance().canLoadLanguages() == false) {
            findViewById(R.id.spokenlanguages_label).setVisibility(View.GONE);
            findViewById(R.id.spokenlanguagestext_label).setVisibility(View.GONE);
        }

        // Load services and languages if available
        if(Data.instance().canLoadServices())
            Data.instance().loadServices(this,mStore, this);
        else if(Data.instance().canLoadLanguages())
            Data.instance().loadLanguages(this,mStore, this);
        else {
            // With neither services nor languages loadable, store options are requested directly.
            // Otherwise the last callback in the chain requests them.
            checkForStoreOptions();
        }

        // When the facebook URL resource equals "DB/MAIN" (case ignored), the whole social row is
        // hidden. Otherwise each button follows its own store URL.
        if(getString(R.string.url_facebook).equalsIgnoreCase("DB/MAIN")) {
            findViewById(R.id.facebook_button).setVisibility(View.GONE);
            findViewById(R.id.twitter_button).setVisibility(View.GONE);
            findViewById(R.id.linkedin_button).setVisibility(View.GONE);
            findViewById(R.id.instagram_button).setVisibility(View.GONE);

            findViewById(R.id.storedetails_social_layout).setVisibility(View.GONE);
        }else {
            ImageButton facebook = findViewById(R.id.facebook_button);
            facebook.setVisibility(mStore.facebookUrl().isEmpty() ? View.GONE : View.VISIBLE);

            ImageButton twitter = findViewById(R.id.twitter_button);
            twitter.setVisibility(mStore.twitterUrl().isEmpty() ? View.GONE : View.VISIBLE);

            ImageButton linkedin = findViewById(R.id.linkedin_button);
            linkedin.setVisibility(mStore.linkedinUrl().isEmpty() ? View.GONE : View.VISIBLE);

            ImageButton instagram = findViewById(R.id.instagram_button);
            instagram.setVisibility(mStore.instagramUrl().isEmpty() ? View.GONE : View.VISIBLE);

            // The row container is hidden only when all four buttons are gone, so an empty strip
            // never shows.
            boolean hidden = (facebook.getVisibility() == View.GONE && twitter.getVisibility() == View.GONE && linkedin.getVisibility() == View.GONE && instagram.getVisibility() == View.GONE);

            findViewById(R.id.storedetails_social_layout).setVisibility(hidden ? View.GONE : View.VISIBLE);
        }

        // The listener is attached only when refills are allowed, and visibility is set either way
        // so a disallowed action is never reachable.
        if(mStore.canRefill())
            findViewById(R.id.quickrefill_label).setOnClickListener(view -> quickRefill());
        findViewById(R.id.quickrefill_label).setVisibility(mStore.canRefill()?View.VISIBLE:View.GONE);

        if(mStore.canLogin())
            findViewById(R.id.quicklogin_label).setOnClickListener(view -> quickLogin());
        findViewById(R.id.quicklogin_label).setVisibility(mStore.canLogin()?View.VISIBLE:View.GONE);

        // A resource value of "db" (case ignored) means the flyer URL is built from the store
        // using the store-id template. Any other value is used as is for every store.
        mFlyerUrl = getResources().getString(R.string.url_flyer);
        if(mFlyerUrl.equalsIgnoreCase("db")) {
            mFlyerUrl = mStore.getFlyerUrl(getResources().getString(R.string.url_flyer_with_store_id),"");
        }
        findViewById(R.id.flyers_button).setVisibility(mFlyerUrl.isEmpty()? View.GONE : View.VISIBLE);
        // The send-Rx button shows only when the store allows sending a new prescription.
        findViewById(R.id.send_new_rx_button).setVisibility(mStore.isNewRxSendingPossible() ? View.VISIBLE : View.GONE);
        // The map button appears only when the store has a location. The header logo then becomes
        // INVISIBLE, so it keeps its space rather than collapsing.
        if(mStore.location() != null) {
            findViewById(R.id.map_button).setVisibility(View.VISIBLE);
            findViewById(R.id.headerlogo_image).setVisibility(View.INVISIBLE);
            findViewById(R.id.map_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMap();
                }
            });
        }

        // Runs last so it sees every visibility set above. Buttons that handleStoreOptions changes
        // later are not regrouped by this call.
        layoutButtons();
    }

    /**
     * labelL is the day caption and labelR holds the hours text. Both are forced visible because
     * unused days keep their layout visibility.
     */
    private void setDay(int labelLResource, int labelRResource, String text){
        TextView label = findViewById(labelRResource);
        label.setVisibility(View.VISIBLE);
        label.setText(text);

        findViewById(labelLResource).setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing on devices without telephony. Otherwise CALL_PHONE is requested at runtime;
     * ACTION_CALL dials directly once it is granted, and a refusal shows a toast.
     */
    public void callToStore(){
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

            String tel = "tel:" + mStore.phoneToDial();
            new RxPermissions(this).request(Manifest.permission.CALL_PHONE).subscribe(granted -> {
                        if(granted) {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse(tel));
                            startActivity(intent);
                        }else{
                            Toast.makeText(this, R.string.need_call_permissions, Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Uses emailToUse(), which need not be the email() text shown on screen. A chooser lets the
     * user pick the mail app.
     */
    public void emailToStore(){
        Intent Email = new Intent(Intent.ACTION_SENDTO);
        Email.setData(Uri.parse("mailto:" + mStore.emailToUse()));
        startActivity(Intent.createChooser(Email, "Send email"));
    }

    /**
     * setStoreInfo must run before indexOfSelectedStoreInfo so the index lookup sees this store.
     */
    public void quickRefill(){
        // The refill screen lists the selected stores; it opens on this one when it is among them.
        Data.instance().setStoreInfo(mStore);

        Intent intent = new Intent(this, QuickRefillActivity.class);
        intent.putExtra("StoreIndex", Data.instance().indexOfSelectedStoreInfo(mStore));
        startActivity(intent);
    }

    /**
     * Passes this store on to sign-in, serialized the same way this screen received it.
     */
    public void quickLogin(){
        Intent intent = ExtendedSigninActivity.makeIntent(this);
        intent.putExtra(StoreDetailsActivity.ImageKey,mStore.saveToString());
        startActivity(intent);
    }

    @Override
    public void onStoreServicesLoaded(ArrayList<String> services) {
        // The callback may arrive off the UI thread, so the work is posted. Entries equal to
        // "null" (case ignored) are dropped and each kept one ends with CRLF. For example,
        // ["A","null","B"] gives "A\r\nB\r\n".
        runOnUiThread(() -> {
        if (services.isEmpty()) {
            findViewById(R.id.servicesoffered_label).setVisibility(View.GONE);
            findViewById(R.id.storeservicestext_label).setVisibility(View.GONE);
        }else{
            StringBuilder servicesString = new StringBuilder();
            for (String s : services) {
                if (!s.equalsIgnoreCase("null")) {
                    servicesString.append(s);
                    servicesString.append("\r\n");
                }
            }

            // If every entry was "null" the builder stays empty and both labels are hidden.
            if (servicesString.toString().length() > 0) {
                ((TextView) findViewById(R.id.servicesoffered_label)).setText(servicesString.toString());

                findViewById(R.id.servicesoffered_label).setVisibility(View.VISIBLE);
                findViewById(R.id.storeservicestext_label).setVisibility(View.VISIBLE);
            }else {
                findViewById(R.id.servicesoffered_label).setVisibility(View.GONE);
                findViewById(R.id.storeservicestext_label).setVisibility(View.GONE);
            }
        }
        // Continues the chain: languages next if allowed, else store options.
        if(Data.instance().canLoadLanguages())
            Data.instance().loadLanguages(this, mStore, this);
        else
            checkForStoreOptions();
        });
    }

    @Override
    public void onStoreServicesFailed(String error){
        // A failure hides the services section but still advances the chain, so store options load
        // regardless.
        runOnUiThread(() -> {
        findViewById(R.id.servicesoffered_label).setVisibility(View.GONE);
        findViewById(R.id.storeservicestext_label).setVisibility(View.GONE);
        if(Data.instance().canLoadLanguages())
            Data.instance().loadLanguages(this,mStore, this);
        else
            checkForStoreOptions();
        });
    }

    @Override
    public void onStoreLanguagesLoaded(ArrayList<String> languages) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //////////////////////////////////////////////////////////////
                // Languages
                //////////////////////////////////////////////////////////////
                if (languages.isEmpty()) {
                    findViewById(R.id.spokenlanguagestext_label).setVisibility(View.GONE);
                    findViewById(R.id.spokenlanguages_label).setVisibility(View.GONE);
                }else {
                    // Kept entries are joined with ", " and the trailing separator is cut by
                    // dropping the last two characters. For example, ["English","","French"]
                    // becomes "English, French, " and then "English, French". If none are kept, l
                    // is empty, outLangguage stays "" and the section is hidden.
                    StringBuilder languagesString = new StringBuilder();
                    for (int i = 0; i < languages.size(); i++) {
                        if (!languages.get(i).equalsIgnoreCase("null") && languages.get(i).length() > 0) {
                            languagesString.append(languages.get(i));
                            languagesString.append(", ");
                        }
                    }

                    String l = languagesString.toString(); // intermediate
                    String outLangguage = "";
                    if (l.length() >= 2) {
                        outLangguage = l.substring(0, l.length() - 2);
                    }

                    if (outLangguage.length() > 0) {
                        ((TextView) findViewById(R.id.spokenlanguages_label)).setText(outLangguage);

                        findViewById(R.id.spokenlanguagestext_label).setVisibility(View.VISIBLE);
                        findViewById(R.id.spokenlanguages_label).setVisibility(View.VISIBLE);
                    }else {
                        findViewById(R.id.spokenlanguagestext_label).setVisibility(View.GONE);
                        findViewById(R.id.spokenlanguages_label).setVisibility(View.GONE);
                    }
                }

                //////////////////////////////////////////////////////////////
                // Stores options
                //////////////////////////////////////////////////////////////
                checkForStoreOptions();

            }
        });
    }

    @Override
    public void onStoreLanguagesFailed(String error){
        // A failure hides the languages section and still requests store options, ending the
        // chain.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.spokenlanguages_label).setVisibility(View.GONE);
                findViewById(R.id.spokenlanguagestext_label).setVisibility(View.GONE);
                checkForStoreOptions();
            }
        });
    }

    /**
     * Returns the text of the first descendant element named key, searching all depths. It returns
     * null when store is null or no such element exists.
     */
    private String getOptionsValue(Element store, String key){
        if (store != null) {
            NodeList data = store.getElementsByTagName(key);
            if (data.getLength() > 0) {
                return data.item(0).getTextContent();
            }
        }
        return null;
    }

    /**
     * Package-private so StoreOptionsListener can call it. Each child of the root sets both
     * buttons, so the last child decides what shows. A button shows only when "active" and its own
     * flag are both the string "1". For example, active=1, IVR=0, Offers=1 hides the call button
     * and shows offers.
     */
    final void handleStoreOptions(Document xml){
        Element storeOptions = xml.getDocumentElement();
        NodeList nList = storeOptions.getChildNodes();
        for(int i=0; i<nList.getLength();i++)
        {
            Element n = (Element)nList.item(i);
            boolean showCall1800 = false;
            boolean showOffers = false;

            if(n != null) {
                String active = getOptionsValue(n,"active");
                String ivr = getOptionsValue(n,"IVR");
                String offers = getOptionsValue(n,"Offers");

                showCall1800 = (active != null && ivr != null && active.equals("1") && ivr.equals("1"));
                showOffers = (active != null && offers != null && active.equals("1") && offers.equals("1"));
            }

            findViewById(R.id.storedetails_call_1800_button).setVisibility(showCall1800 ? View.VISIBLE : View.GONE);
            findViewById(R.id.storedetails_get_offers_button).setVisibility(showOffers ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks that some app can open the URL before starting it, and reports an error when none
     * can. Any exception, such as a parse failure, is logged instead of crashing.
     */
    public void onFlyersClick(View button){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mFlyerUrl));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else
                showError("Failed open: "+ mFlyerUrl);
        }catch(Exception e){
            Log.e("Pharmacy app", e.toString());
        }
    }

    /**
     * Unlike onFlyersClick there is no resolve check here; an exception from startActivity is
     * caught and logged.
     */
    private void openUrl(String site){
        try {
            Uri uri = Uri.parse(site);
            if(uri!=null)
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }catch(Exception e){
            Log.e("Pharmacy",e.toString());
        }
    }

    public void onWebsiteClick(View button){
        openUrl(mStore.website());
    }

    public void onFacebookClicked(View button){
        openUrl(mStore.facebookUrl());
    }

    public void onTwitterClicked(View button){
        openUrl(mStore.twitterUrl());
    }

    public void onLinkedinClicked(View button){
        openUrl(mStore.linkedinUrl());
    }

    public void onInstagramClicked(View button){
        openUrl(mStore.instagramUrl());
    }

    /**
     * The picked image comes back through onActivityResult.
     */
    public void onSendRxClicked(View button) {
        ImagePicker.pickImage(this);
    }

    public void onCall1800Click(View button){
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

            new RxPermissions(this).request(Manifest.permission.CALL_PHONE).subscribe(granted -> {
                if (granted) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:+18005550100"));
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.need_call_permissions, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public void onOffersClick(View button) {
        startActivity(new Intent(this, OffersListActivity.class).putExtra("storephone", mStore.phoneAsStoreId()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is read as an ImagePicker result, whatever its requestCode. The image is
        // handed over through SendNewRxActivity's static state, and that screen starts only when
        // an image was obtained, after the store phone is also set.
        Bitmap photo = ImagePicker.getImageFromResult(this, ImagePicker.PICK_IMAGE_ID, resultCode, intent);
        SendNewRxActivity.setRxImage(photo);
        if (SendNewRxActivity.getRxImage() != null) {
            SendNewRxActivity.setStorePhone(mStore.phoneAsStoreId());
            startActivity(new Intent(this, SendNewRxActivity.class));
        }
    }

    /**
     * Replaces MapActivity's static store list with a fresh list holding only this store, then
     * opens the map. A denied location permission shows the call-permission toast text.
     */
    public void showMap(){
        new RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(granted -> {
                if(granted) {
                    MapActivity.setStoreList(new ArrayList());
                    MapActivity.getStoreList().add(mStore);
                    startActivity(new Intent(this, MapActivity.class));
                }else{
                    Toast.makeText(this, R.string.need_call_permissions, Toast.LENGTH_LONG).show();
                }
        });
    }

    /**
     * Regroups each grid row so visible children come first, keeping row order. Children are taken
     * by index pos = row * columns + col; with 3 columns, row 1 col 2 is child 5. Only children
     * whose index falls within rowCount × columnCount are re-added after removeAllViews.
     */
    private void layoutButtons(){
        GridLayout grid = (GridLayout)findViewById(R.id.buttons_grid);
        // There is nothing to reorder when the grid is absent or hidden.
        if(grid==null || grid.getVisibility()==View.GONE) return;

        ArrayList<ArrayList<View>> viewsGone = new ArrayList<>();
        ArrayList<ArrayList<View>> viewsVisible = new ArrayList<>();

        for(int row=0; row<grid.getRowCount(); row++){
            ArrayList<View> invisibles = new ArrayList<>();
            ArrayList<View> visibles = new ArrayList<>();

            for(int col=0; col<grid.getColumnCount();col++){
                int pos = row*grid.getColumnCount()+col;
                if(pos < grid.getChildCount()) {
                    View v = grid.getChildAt(pos);
                    if (v.getVisibility() == View.VISIBLE) {
                        visibles.add(v);
                    } else {
                        invisibles.add(v);
                    }
                }
            }

            viewsGone.add(invisibles);
            viewsVisible.add(visibles);
        }

        grid.removeAllViews();
        for(int i=0; i<viewsVisible.size();i++){
            ArrayList<View> visibles = viewsVisible.get(i);
            ArrayList<View> invisibles = viewsGone.get(i);

            for(View v : visibles)
                grid.addView(v);
            for(View v : invisibles)
                grid.addView(v);
        }
    }

    /**
     * Options are requested for a one-store list. The reply reaches handleStoreOptions on the UI
     * thread via StoreOptionsListener, and a null document changes nothing.
     */
    public void checkForStoreOptions(){
        ArrayList<StoreInfo> list = new ArrayList<StoreInfo>();
        list.add(mStore);
        Data.instance().getStoreOptions(this, list, new StoreOptionsListener(this));
    }
}
