/*
 * Stand-in for Google Play's in-app billing service, written from com.tool.IabHelper's calls only:
 * purchases in memory, signed with its own RSA key pair. Its purchase screen answers unpaid unless
 * a test's own call to setPaid(true) says otherwise. The jar leaves it out.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStore extends IInAppBillingService.Stub {
    private final Context context;
    private final KeyPair keys;
    /** Owned purchases: token to {data, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private boolean paid;

    public BillingStore(Context context) {
        this.context = context;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's public key, X.509 in base64, as a game is given it. */
    public String getPublicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle bundle = new Bundle();
        // RESPONSE_CODE is 0 here even for a SKU that is already owned, where Google Play answers
        // 7 (item already owned) until that purchase is consumed.
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    /** The purchase screen's answer to the intent that it was started with. */
    public synchronized ActivityResult answer(Intent screen) {
        Intent data = new Intent();
        if (!paid) {
            return new ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
        }
        try {
            String token = UUID.randomUUID().toString();
            String json = new JSONObject().put("orderId", "GPA." + token)
                    .put("packageName", screen.getStringExtra("packageName"))
                    .put("productId", screen.getStringExtra("sku"))
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", screen.getStringExtra("developerPayload"))
                    .put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            owned.put(token, new String[] {json, signature});
            return new ActivityResult(Activity.RESULT_OK, data.putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
