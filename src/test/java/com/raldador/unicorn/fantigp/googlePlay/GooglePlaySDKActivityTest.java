/*
 * Runs GooglePlaySDKActivity against BillingStore, a billing service bound in place of the Play
 * Store under Robolectric, through setup, purchases, inventory and consume, service loss and
 * destroy. The activity's own helper rejects the store's signatures, so trustStore swaps in a
 * helper given the store's key to reach the success paths. Because the helper works on its own
 * threads, each step ends with settle().
 */
package com.raldador.unicorn.fantigp.googlePlay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.android.vending.billing.BillingStore;
import com.tool.IabHelper;
import com.tool.IabResult;
import com.tool.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlaySDKActivityTest {
    static final String BUY = "{\"iosPayCode\":\"gem_pack_1\"}";
    Application app = RuntimeEnvironment.getApplication();
    BillingStore store = new BillingStore(app);
    ActivityController<GooglePlaySDKActivity> controller;
    GooglePlaySDKActivity activity;

    void start(BillingStore installed) throws InterruptedException {
        // Binding to the store's package yields the given BillingStore; with null, setup ends with
        // code 3, as withoutStoreStartAndBuyShowAlerts expects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "billing"), installed);
        controller = Robolectric.buildActivity(GooglePlaySDKActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Lets the helper's background threads finish and the main thread run what they posted. */
    static void settle() throws InterruptedException {
        // Twenty rounds of 25 ms give the worker threads about half a second, idling the main
        // looper after each so that posted results run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Unity's ShowPayView, then the store's purchase screen answers; returns the answer's data. */
    Intent buy(boolean tamper) throws Exception {
        activity.ShowPayView(BUY);
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        ActivityResult answer = store.answer(screen.intent);
        Intent data = answer.getResultData();
        if (tamper) {
            // Changing the product id after the store signed the data makes the signature no
            // longer match.
            data.putExtra("INAPP_PURCHASE_DATA", data.getStringExtra("INAPP_PURCHASE_DATA").replace("gem_pack_1", "gem_pack_9"));
        }
        shadowOf(activity).receiveResult(screen.intent, answer.getResultCode(), data);
        settle();
        return data;
    }

    /** Behind the signature check: a helper given the store's own key. */
    void trustStore() throws InterruptedException {
        activity.mHelper = new IabHelper(activity, store.getPublicKey(), activity);
        activity.mHelper.startSetup(null);
        settle();
    }

    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    int owned() {
        // Counts what the store still lists as owned; 0 after a purchase means it was consumed.
        return store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void startSetsUpBillingAndClosesLoading() throws Exception {
        start(store);
        assertTrue(activity.mIsBillingSetup);
        assertNull(activity.loadingDialog);
        assertEquals("no alert after the loading view", "Initializing Google payment service", alert());
    }

    @Test
    public void withoutStoreStartAndBuyShowAlerts() throws Exception {
        start(null);
        assertEquals("Error: Google payment service initialization exception: IabResult: "
                + "Billing service unavailable on device. (response: 3)", alert());
        activity.ShowPayView(BUY);
        assertEquals("Error: Google payment service initialization exception!", alert());
    }

    @Test
    public void ownedPurchasesAreVerifiedThenConsumed() throws Exception {
        store.setPaid(true);
        // With paid set, this answer leaves an owned purchase in the store before the activity
        // starts, so its start-up inventory query has an item to verify.
        store.answer(new Intent());
        start(store);
        // The activity's own key fails the store's signature, so the query reports -1003; with the
        // store's key the item verifies and is consumed.
        assertEquals("Error: Failed to queryinventory: IabResult: Signature verification failed. (response: -1003)", alert());
        trustStore();
        activity.mHelper.queryInventoryAsync(activity.mGotInventoryListener);
        settle();
        assertEquals(0, owned());
    }

    @Test
    public void unpaidOrUnverifiedPurchaseFails() throws Exception {
        start(store);
        // The store has not been set paid yet, so the first answer is a cancel and the loading
        // view closes; once paid, the activity's key still rejects the signature.
        buy(false);
        assertEquals("Payment cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(activity.loadingDialog);
        store.setPaid(true);
        buy(false);
        assertEquals("Payment failed:Signature verification failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifiedPurchaseReachesUnityAndIsConsumed() throws Exception {
        start(store);
        trustStore();
        store.setPaid(true);
        Intent paid = buy(false);
        Purchase p = new Purchase(paid.getStringExtra("INAPP_PURCHASE_DATA"), paid.getStringExtra("INAPP_DATA_SIGNATURE"));
        // The first Unity log line carries the token, the product id, the raw JSON and the
        // signature, separated by semicolons.
        assertEquals("__sdk OnGooglePlayCallBack " + p.getToken() + ";gem_pack_1;" + p.getOriginalJson() + ";" + p.getSignature(),
                ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertEquals(0, owned());

        buy(true);
        assertEquals("Payment failed:Signature verification failed.", ShadowToast.getTextOfLatestToast());
        // With PAYLOAD_consume changed, the same verified purchase p is refused with an
        // authenticity error.
        GooglePlaySDKActivity.PAYLOAD_consume = "another";
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success."), p);
        assertEquals("Error: Error purchasing.Authenticity verification failed.", alert());
    }

    @Test
    public void lostServiceIsSetUpAgain() throws Exception {
        start(store);
        // Calling the connection's disconnect clears the helper's service, so ShowPayView alerts
        // and sets up again; after settle() setup is done once more.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        activity.ShowPayView(BUY);
        assertEquals("Error: Restarting payment service. Please try again later!", alert());
        settle();
        assertTrue(activity.mHelper.mSetupDone);
    }

    @Test
    public void motionEventsGoToUnity() throws Exception {
        start(store);
        assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));
    }

    @Test
    public void destroyLetsGoOfTheService() throws Exception {
        start(store);
        // Destroying the activity must drop its helper and unbind the billing service.
        controller.pause().stop().destroy();
        assertNull(activity.mHelper);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
