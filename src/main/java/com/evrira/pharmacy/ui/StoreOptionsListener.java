package com.evrira.pharmacy.ui;

import com.evrira.pharmacy.model.Data;

import org.w3c.dom.Document;

/**
 * Forwards a loaded store-options document to the activity on its UI thread; a null document is
 * ignored and err is not used.
 */
class StoreOptionsListener implements Data.OnStoreOptionsListener {
    final StoreDetailsActivity activity;

    StoreOptionsListener(StoreDetailsActivity a) {
        activity = a;
    }

    @Override
    public void onStoreOptions(Document xml, String err) {
        if (xml != null)
            activity.runOnUiThread(() -> activity.handleStoreOptions(xml));
    }
}
