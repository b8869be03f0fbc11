package com.raldador.unicorn.fantigp.googlePlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlaySDKActivityTest {
    static final String BUY = "{\"iosPayCode\":\"gem_pack_1\"}";
    Application app;
    BillingStore store;

    @Before
    public void installStore() {
        app = RuntimeEnvironment.getApplication();
        store = new BillingStore(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "billing"), store);
    }

    ActivityController<GooglePlaySDKActivity> start() throws InterruptedException {
        ActivityController<GooglePlaySDKActivity> controller = Robolectric.buildActivity(GooglePlaySDKActivity.class).setup();
        settle();
        return controller;
    }

    /** Lets the helper's background threads finish and the main thread run what they posted. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Unity's ShowPayView, then the store's purchase screen answers. */
    Intent buy(GooglePlaySDKActivity activity, boolean tamper) throws Exception {
        activity.ShowPayView(BUY);
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        ActivityResult answer = store.answer(screen.intent);
        Intent data = answer.getResultData();
        if (tamper) {
            data.putExtra("INAPP_PURCHASE_DATA", data.getStringExtra("INAPP_PURCHASE_DATA").replace("gem_pack_1", "gem_pack_9"));
        }
        shadowOf(activity).receiveResult(screen.intent, answer.getResultCode(), data);
        settle();
        return data;
    }

    /** A helper given the store's own key, so that purchases pass the signature check. */
    static void trustStore(GooglePlaySDKActivity activity, BillingStore store) throws InterruptedException {
        activity.mHelper = new IabHelper(activity, store.getPublicKey(), activity);
        activity.mHelper.startSetup(null);
        settle();
    }

    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    int owned() throws Exception {
        return store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void startSetsUpBillingAndClosesLoading() throws Exception {
        GooglePlaySDKActivity activity = start().get();
        assertTrue(activity.mIsBillingSetup);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Initializing Google payment service", alert());
    }

    @Test
    public void startWithoutStoreShowsAlertsAndBuysNothing() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(null, null);
        GooglePlaySDKActivity activity = start().get();
        assertEquals("Error: Google payment service initialization exception: IabResult: "
                + "Billing service unavailable on device. (response: 3)", alert());
        activity.ShowPayView(BUY);
        assertEquals("Error: Google payment service initialization exception!", alert());
    }

    @Test
    public void startConsumesOwnedPurchases() throws Exception {
        store.setPaid(true);
        store.answer(new Intent().putExtra("sku", "gem_pack_1"));
        GooglePlaySDKActivity activity = start().get();
        assertTrue(alert().startsWith("Error: Failed to queryinventory: IabResult: Signature verification failed."));

        trustStore(activity, store);
        activity.mHelper.queryInventoryAsync(activity.mGotInventoryListener);
        settle();
        assertEquals(0, owned());
    }

    @Test
    public void unpaidOrUnverifiedPurchaseFails() throws Exception {
        GooglePlaySDKActivity activity = start().get();
        buy(activity, false);
        assertEquals("Payment cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        store.setPaid(true);
        buy(activity, false);
        assertEquals("Payment failed:Signature verification failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifiedPurchaseReachesUnityAndIsConsumed() throws Exception {
        GooglePlaySDKActivity activity = start().get();
        trustStore(activity, store);
        store.setPaid(true);
        Intent paid = buy(activity, false);
        Purchase purchase = new Purchase(paid.getStringExtra("INAPP_PURCHASE_DATA"), paid.getStringExtra("INAPP_DATA_SIGNATURE"));
        assertEquals("__sdk OnGooglePlayCallBack " + purchase.getToken() + ";gem_pack_1;" + purchase.getOriginalJson()
                + ";" + purchase.getSignature(), ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertEquals(0, owned());

        buy(activity, true);
        assertEquals("Payment failed:Signature verification failed.", ShadowToast.getTextOfLatestToast());

        GooglePlaySDKActivity.PAYLOAD_consume = "another";
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        assertEquals("Error: Error purchasing.Authenticity verification failed.", alert());
    }

    @Test
    public void lostServiceIsSetUpAgain() throws Exception {
        GooglePlaySDKActivity activity = start().get();
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        activity.ShowPayView(BUY);
        assertEquals("Error: Restarting payment service. Please try again later!", alert());
        settle();
        assertTrue(activity.mHelper.mSetupDone);
    }

    @Test
    public void motionEventsGoToUnity() throws Exception {
        GooglePlaySDKActivity activity = start().get();
        assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));
    }

    @Test
    public void destroyLetsGoOfTheService() throws Exception {
        ActivityController<GooglePlaySDKActivity> controller = start();
        controller.pause().stop().destroy();
        assertNull(controller.get().mHelper);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
