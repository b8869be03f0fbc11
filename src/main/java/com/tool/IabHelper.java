/*
 * Talks to the Play Store's in-app billing service through IInAppBillingService. startSetup binds
 * the service and marks setup done only when version 3 billing of "inapp" items is supported;
 * every later call reaches the binder through service(), which throws when none is held. A
 * purchase takes two steps: launchPurchaseFlow starts the store's screen and remembers the request
 * code and listener, and the activity must pass its result to handleActivityResult to finish it.
 * Inventory queries and consumes run on new threads and post their results to the main thread. A
 * purchase is handed on only after verify accepts its signature with the key given to the
 * constructor.
 */
package com.tool;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing (API 3): binds the store's service, buys, lists and consumes "inapp"
 * items, and hands on only the purchases whose signature verifies with the game's public key.
 */
public class IabHelper {
    static final String TAG = "IabHelper";
    static final String INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Used as the result code when the service cannot be bound or answers setup with a
     * RemoteException.
     */
    static final int BILLING_UNAVAILABLE = 3;
    /**
     * The negative codes are this helper's own, so they cannot be mistaken for a response code
     * sent by the store.
     */
    static final int REMOTE_EXCEPTION = -1001;
    static final int BAD_RESPONSE = -1002;
    static final int VERIFICATION_FAILED = -1003;

    /**
     * True only after isBillingSupported answered 0; a disconnect and dispose() both set it back
     * to false, so callers can read it to decide whether to set up again.
     */
    public boolean mSetupDone = false;
    boolean mDebugLog = false;
    Context mContext;
    String mSignatureBase64;
    UIInterface mUI;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Only one purchase is tracked at a time: a second launchPurchaseFlow before the first result
     * replaces both the code and the listener.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper, so results from the worker threads reach listeners on the UI
     * thread.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context ctx, String base64PublicKey, UIInterface ui) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
        mUI = ui;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the store's billing service; the listener, if any, hears whether billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Unbinds an earlier connection first, so calling startSetup again after the service was
        // lost does not leave two bindings.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Dropping the binder makes service() throw from now on, so calls made before a
                // new setup fail with REMOTE_EXCEPTION rather than a null pointer.
                mService = null;
                mSetupDone = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // The first argument is the billing API version, 3, which every call in this
                    // class passes.
                    int response = service().isBillingSupported(3, mContext.getPackageName(), INAPP);
                    mSetupDone = response == 0;
                    result = new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                }
                finishSetup(listener, result);
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the store's package makes the intent explicit, so only the store's own service
        // can be bound.
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Clearing the connection here keeps dispose() and a later startSetup from unbinding a
            // connection that was never bound; the listener then hears synchronously, on the
            // caller's thread.
            mServiceConn = null;
            finishSetup(listener, new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    void finishSetup(OnIabSetupFinishedListener listener, IabResult result) {
        logDebug("Setup finished: " + result);
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    /** The bound service; a RemoteException when there is none. */
    IInAppBillingService service() throws RemoteException {
        // Reads the field once into a local, so a disconnect between the null check and the return
        // cannot yield null; callers handle the missing service through the RemoteException they
        // already catch.
        IInAppBillingService service = mService;
        if (service == null) {
            throw new RemoteException("Billing service not connected.");
        }
        return service;
    }

    /** Lets go of the service and the listeners; the activity is going away. */
    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
        mSetupDone = false;
        // Also closes the UI's loading view, so a dispose during setup or a purchase does not
        // leave it on screen.
        mUI.onCloseLoadingView();
    }

    /** Opens the store's buy screen for the item; its answer comes through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = service().getBuyIntent(3, mContext.getPackageName(), sku, INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // On this path and in the catch below, the listener is called at once on the caller's
            // thread, and nothing is stored for handleActivityResult.
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only after the buy intent was obtained, so handleActivityResult matches only
            // a screen that was really started.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(REMOTE_EXCEPTION, "Failed to start the purchase: " + e), null);
        }
    }

    /** Hands the buy screen's answer to the purchase listener; false when it is another request's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes, so the activity can handle those results itself.
        if (requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a second result with the same code returns true and
        // reaches nobody.
        mPurchaseListener = null;
        if (listener == null) {
            return true;
        }
        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra counts as 0.
        int response = data == null ? 0 : data.getIntExtra(RESPONSE_CODE, 0);
        // The order of checks decides the code: no data gives -1002 even after a cancel; a cancel
        // gives -1005; RESULT_OK with code 0 goes to verification; RESULT_OK with code 7 gives 7;
        // an unknown result code with code 0 gives -1006.
        if (data == null) {
            result = new IabResult(BAD_RESPONSE, "Null data in IAB result.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(-1005, "User cancelled.");
        } else if (resultCode == Activity.RESULT_OK && response == 0) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                result = verify(purchaseData, signature) ? new IabResult(0, "Success.")
                        : new IabResult(VERIFICATION_FAILED, "Signature verification failed.");
                // The purchase is parsed only after its signature verifies; malformed JSON then
                // ends in the catch as BAD_RESPONSE, with no purchase.
                purchase = result.isSuccess() ? new Purchase(purchaseData, signature) : null;
            } catch (JSONException e) {
                result = new IabResult(BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else {
            result = new IabResult(response != 0 ? response : -1006, "Problem purchasing item.");
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Lists the owned items on a background thread; the listener hears on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Each call starts its own thread, and none can be cancelled; the listener receives the
        // Inventory filled on that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                final IabResult result = queryPurchases(inventory);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    IabResult queryPurchases(Inventory inventory) {
        try {
            // The last argument, a continuation token, is null, and no token in the reply is read,
            // so only the items in this one reply are listed.
            Bundle owned = service().getPurchases(3, mContext.getPackageName(), INAPP, null);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != 0) {
                return new IabResult(response, "Error querying owned items.");
            }
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            IabResult result = new IabResult(0, "Inventory refresh successful.");
            // The data and signature lists are read in step by index; an item that fails
            // verification is left out and turns the result into -1003, while the other items are
            // still added. With three items and the second failing, the inventory holds two and
            // the result is -1003.
            for (int i = 0; i < purchases.size(); ++i) {
                if (verify(purchases.get(i), signatures.get(i))) {
                    inventory.mPurchases.add(new Purchase(purchases.get(i), signatures.get(i)));
                } else {
                    result = new IabResult(VERIFICATION_FAILED, "Signature verification failed.");
                }
            }
            return result;
        } catch (RemoteException e) {
            return new IabResult(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(BAD_RESPONSE, "Failed to parse purchase data.");
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Wraps the single purchase in a one-element list and hands its listener the first and
        // only result.
        consumeAsync(Collections.singletonList(purchase), new OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                listener.onConsumeFinished(purchase, results.get(0));
            }
        });
    }

    /** Consumes each purchase on a background thread; the listener hears on the main thread. */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Purchases are consumed one after another on one thread, so results[i] is the
                // outcome for purchases[i].
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    IabResult consume(Purchase purchase) {
        try {
            // The store identifies the purchase to consume by its token alone.
            int response = service().consumePurchase(3, mContext.getPackageName(), purchase.getToken());
            return new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
        }
    }

    /** Whether the store signed this data: SHA1withRSA, with the X.509 key given in base64. */
    boolean verify(String signedData, String signature) {
        try {
            // The key is decoded again on each call, so a bad key makes every verification return
            // false rather than failing at construction.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(keySpec));
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A key or a signature that does not decode verifies nothing.
            Log.w(TAG, "Purchase not verified: " + e);
            return false;
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
