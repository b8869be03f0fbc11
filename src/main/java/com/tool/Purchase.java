/*
 * Parses the store's purchase JSON into its product id, token and developer payload, and keeps the
 * raw JSON and signature, which IabHelper.verify checks.
 */
package com.tool;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it: its JSON and the store's signature of it. */
public class Purchase {
    String mSku;
    String mToken;
    String mDeveloperPayload;
    String mOriginalJson;
    String mSignature;

    /**
     * Throws JSONException only when the text is not a JSON object; a missing key becomes an empty
     * string through optString, so a purchase without a token still constructs.
     */
    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
        mOriginalJson = json;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
