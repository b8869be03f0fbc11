/*
 * Connects a Unity game activity to Google Play in-app billing through IabHelper and reports paid
 * purchases back to Unity. Setup starts in onCreate; once it succeeds, every purchase already
 * owned is consumed. ShowPayView starts a purchase and records its SKU and payload in static
 * fields. The result comes back through onActivityResult to mPurchaseFinishedListener, which
 * checks the payload, sends the purchase to Unity and then consumes it. Each asynchronous step
 * opens or closes one shared loading dialog, and every listener checks mHelper for null because
 * onDestroy clears it.
 */
package com.raldador.unicorn.fantigp.googlePlay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.tool.IabHelper;
import com.tool.IabResult;
import com.tool.Inventory;
import com.tool.Purchase;
import com.tool.UIInterface;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlaySDKActivity extends UnityPlayerActivity implements UIInterface {
    /**
     * Request code passed to launchPurchaseFlow; the purchase result comes back to
     * onActivityResult with this code.
     */
    static int RC_REQUEST = 10001;
    /**
     * These fields are static, so all instances share them and each ShowPayView call overwrites
     * the previous purchase's values.
     */
    static String SKU_consume = "";
    static String SKU_noconsume = "";
    static String PAYLOAD_consume = "";
    static final String TAG = "UNICORN";
    IabHelper mHelper;
    boolean mIsBillingSetup = false;
    boolean mIsPremium = false;
    boolean mSubscribedToInfiniteGas = false;
    /**
     * Holds at most one dialog at a time and is null whenever none is showing.
     */
    ProgressDialog loadingDialog = null;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(GooglePlaySDKActivity.TAG, "Purchase finished: " + result + ", purchase:" + purchase);
            // On failure the dialog is closed and a short toast is shown instead of an alert
            // dialog; the toast is posted to the UI thread because it is built inside a callback.
            if (result.isFailure()) {
                String errMessage = "Payment failed:" + result.getMessage();
                // Response -1005 is reported when the user cancelled the purchase
                if (result.getResponse() == -1005) {
                    errMessage = "Payment cancelled";
                }
                final String errMessage2 = errMessage;
                GooglePlaySDKActivity.this.onCloseLoadingView();
                GooglePlaySDKActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(GooglePlaySDKActivity.this.getApplicationContext(), errMessage2, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            // A payload mismatch closes the dialog and shows an error without sending anything to
            // Unity.
            if (!GooglePlaySDKActivity.this.verifyDeveloperPayload(purchase)) {
                GooglePlaySDKActivity.this.onCloseLoadingView();
                GooglePlaySDKActivity.this.complain("Error purchasing.Authenticity verification failed.");
            } else {
                Log.d(GooglePlaySDKActivity.TAG, "Purchase successful.");
                if (purchase.getSku().equals(GooglePlaySDKActivity.SKU_consume)) {
                    Log.d(GooglePlaySDKActivity.TAG, "Purchase is gas.Starting gas consumption.");
                    // Unity receives token, SKU, original JSON and signature joined by semicolons,
                    // before consumption starts.
                    GooglePlaySDKActivity.this.SendToUnityMessage(purchase.getToken() + ";" + purchase.getSku() + ";" + purchase.getOriginalJson() + ";" + purchase.getSignature());
                    // After onDestroy the helper is null, so the flow stops here and only the
                    // dialog is closed.
                    if (GooglePlaySDKActivity.this.mHelper == null) {
                        GooglePlaySDKActivity.this.onCloseLoadingView();
                    } else {
                        GooglePlaySDKActivity.this.mHelper.consumeAsync(purchase, GooglePlaySDKActivity.this.mConsumeFinishedListener);
                    }
                }
            }
        }
    };
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(GooglePlaySDKActivity.TAG, "Query inventoryfinished.");
            if (GooglePlaySDKActivity.this.mHelper == null) {
                GooglePlaySDKActivity.this.onCloseLoadingView();
            } else if (result.isFailure()) {
                GooglePlaySDKActivity.this.onCloseLoadingView();
                GooglePlaySDKActivity.this.complain("Failed to queryinventory: " + result);
            } else {
                Log.d(GooglePlaySDKActivity.TAG, "Query inventorywas successful.");
                // An empty inventory ends the startup flow; otherwise all owned purchases are
                // consumed in one batch.
                if (inventory.getAllPurchases().size() == 0) {
                    GooglePlaySDKActivity.this.onCloseLoadingView();
                } else {
                    GooglePlaySDKActivity.this.mHelper.consumeAsync(inventory.getAllPurchases(), GooglePlaySDKActivity.this.mConsumeMultiFinishedListener);
                }
            }
        }
    };
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(GooglePlaySDKActivity.TAG, "Consumptionfinished. Purchase: " + purchase + ", result: " + result);
            // The dialog is closed before the result is checked, so it closes on both success and
            // failure.
            GooglePlaySDKActivity.this.onCloseLoadingView();
            if (GooglePlaySDKActivity.this.mHelper != null) {
                if (result.isSuccess()) {
                    Log.d(GooglePlaySDKActivity.TAG, "Consumptionsuccessful. Provisioning.");
                } else {
                    GooglePlaySDKActivity.this.complain("Error whileconsuming: " + result);
                }
                Log.d(GooglePlaySDKActivity.TAG, "End consumptionflow.");
            }
        }
    };
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {

        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // The batch results are not inspected; this callback only ends the loading state from
            // startup.
            GooglePlaySDKActivity.this.onCloseLoadingView();
        }
    };

    @SuppressLint({"NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        Log.d(TAG, "Creating IABhelper.");
        // The activity is passed as the UIInterface, so the helper can show and close the loading
        // dialog through it.
        this.mHelper = new IabHelper(this, base64EncodedPublicKey, this);
        this.mHelper.enableDebugLogging(true);
        Log.d(TAG, "Startingsetup.");
        onShowLoadingView("Initializing Google payment service");
        this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(GooglePlaySDKActivity.TAG, "Setupfinished.");
                // A failed setup leaves mIsBillingSetup false, and ShowPayView then refuses every
                // purchase.
                if (!result.isSuccess()) {
                    GooglePlaySDKActivity.this.onCloseLoadingView();
                    GooglePlaySDKActivity.this.mIsBillingSetup = false;
                    GooglePlaySDKActivity.this.complain("Google payment service initialization exception: " + result);
                    return;
                }
                GooglePlaySDKActivity.this.mIsBillingSetup = true;
                if (GooglePlaySDKActivity.this.mHelper == null) {
                    GooglePlaySDKActivity.this.onCloseLoadingView();
                    return;
                }
                Log.d(GooglePlaySDKActivity.TAG, "Setupsuccessful. Querying inventory.");
                // Querying the inventory at startup lets purchases left unconsumed from earlier
                // sessions be consumed.
                GooglePlaySDKActivity.this.mHelper.queryInventoryAsync(GooglePlaySDKActivity.this.mGotInventoryListener);
            }
        });
    }

    /**
     * Throws JSONException if buykey is not a JSON object.
     */
    protected void ShowPayView(String buykey) throws JSONException {
        if (!this.mIsBillingSetup) {
            complain("Google payment service initialization exception!");
        } else if (!this.mHelper.mSetupDone) {
            this.mHelper.startSetup(null);
            complain("Restarting payment service. Please try again later!");
        } else {
            // For buykey {"iosPayCode":"gem_100"} the SKU becomes gem_100 and the payload is the
            // whole JSON text; a missing iosPayCode yields an empty SKU.
            JSONObject o = new JSONObject(buykey);
            String payload = buykey;
            String sku = o.optString("iosPayCode");
            SKU_consume = sku;
            PAYLOAD_consume = payload;
            Log.d("Unicorn test", "java ShowPayView");
            onShowLoadingView("Purchasing");
            // The payload sent here is the value that verifyDeveloperPayload later compares
            // against.
            this.mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, this.mPurchaseFinishedListener, payload);
        }
    }

    // The developer payload must match the one sent with the purchase request.
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // A null payload fails, and only an exact string match with the last ShowPayView payload
        // passes.
        return payload != null && payload.equals(PAYLOAD_consume);
    }

    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        // Shows a modal dialog, so it must be reached from a context where the activity can
        // display UI.
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    void SendToUnityMessage(String Sendmessage) {
        // Uses Unity's message API to call OnGooglePlayCallBack on the GameObject named __sdk with
        // the string argument.
        UnityPlayer.UnitySendMessage("__sdk", "OnGooglePlayCallBack", Sendmessage);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        // Passes generic motion events to the Unity player.
        return this.mUnityPlayer.injectEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // After onDestroy no result is forwarded, including to the superclass.
        if (this.mHelper == null) {
            return;
        }
        // Results the helper does not handle are passed to the default activity handling.
        if (!this.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying helper.");
        if (this.mHelper != null) {
            // The helper is disposed and set to null so that late callbacks see null and stop.
            this.mHelper.dispose();
            this.mHelper = null;
        }
    }

    @Override
    public void onShowLoadingView(String message) {
        // Closing first keeps only one dialog open and keeps the field pointing to the visible
        // one.
        onCloseLoadingView();
        // The dialog is indeterminate and not cancelable, so only onCloseLoadingView removes it.
        this.loadingDialog = ProgressDialog.show(this, "Processing", message, true, false);
    }

    @Override
    public void onCloseLoadingView() {
        // Safe to call repeatedly; after the first call the field is null and nothing happens.
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }
}
