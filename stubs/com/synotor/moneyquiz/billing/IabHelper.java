package com.synotor.moneyquiz.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play billing helper (IabHelper) together with the billing service behind it.
 * The stand-in service answers unpaid:
 * - setup succeeds;
 * - an inventory query owns nothing, and with querySkuDetails it lists every asked SKU with an
 *   empty price;
 * - consuming fails with "item not owned";
 * - a purchase flow ends through the activity: launchPurchaseFlow posts to the main looper an
 *   activity result (the given request code, RESULT_OK, RESPONSE_CODE = billing unavailable) to
 *   the activity's onActivityResult, which must hand it to handleActivityResult; the listener then
 *   gets a failure result.
 * handleActivityResult treats any result for the pending request code the same way: a success
 * needs RESPONSE_CODE 0 and INAPP_PURCHASE_DATA whose INAPP_DATA_SIGNATURE verifies (SHA1withRSA)
 * against the base64 public key given to the constructor; anything missing or unverified fails.
 * Callbacks run on the main looper, and none runs after dispose().
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_NOT_READY = -1008;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeMultiFinishedListener {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    boolean mDebugLog = false;
    boolean mSetupDone = false;
    boolean mDisposed = false;
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";

    String mSignatureBase64;
    Handler mHandler = new Handler(Looper.getMainLooper());

    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Context ignored; the Play billing helper keeps it to bind the billing service.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * A second call is not refused; the Play billing helper throws when already set up.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                mSetupDone = true;
                logDebug("Setup finished.");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Only sets flags; the Play billing helper also unbinds the billing service.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
        mPurchaseListener = null;
    }

    public boolean queryInventoryAsync(QueryInventoryFinishedListener listener) {
        return queryInventoryAsync(false, null, listener);
    }

    /**
     * Returns false, and calls nothing, when the helper is not set up, was disposed or is busy
     * with another operation.
     */
    public boolean queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Returns false where the Play billing helper throws: not set up, disposed or busy.
        if (!mSetupDone || mDisposed || !flagStartAsync("refresh inventory"))
            return false;

        final Inventory inv = new Inventory();
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                SkuDetails details = new SkuDetails(sku, "");
                logDebug("Got " + details);
                inv.addSkuDetails(sku, details);
            }
        }
        post(new Runnable() {
            public void run() {
                flagEndAsync();
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
        return true;
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        // Checks neither setup nor disposal and ignores flagStartAsync's result; the Play billing
        // helper throws in those cases.
        flagStartAsync("consume");
        final List<IabResult> results = new ArrayList<>();
        for (Purchase purchase : purchases)
            results.add(new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
        post(new Runnable() {
            public void run() {
                flagEndAsync();
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    public void launchPurchaseFlow(final Activity act, String sku, final int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        // Reports IABHELPER_NOT_READY where the Play billing helper throws; extraData is ignored,
        // though that helper sends it as developer payload.
        if (!mSetupDone || mDisposed || !flagStartAsync("launchPurchaseFlow")) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_READY, "Billing is not ready for a purchase of " + sku), null);
            return;
        }
        logDebug("Launching buy flow for " + sku + " (request code " + requestCode + ")");
        mRequestCode = requestCode;
        mPurchaseListener = listener;

        // The stand-in store takes no payment: it answers the purchase screen's result at once.
        final Intent data = new Intent();
        data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        // Delivers the result by calling onActivityResult reflectively; the Play billing helper
        // starts the buy intent with startIntentSenderForResult.
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(act, requestCode, Activity.RESULT_OK, data);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    Log.e("IabHelper", "Could not deliver the purchase result", e);
                }
            }
        });
    }

    /**
     * Returns false when the result is not for the pending purchase flow. Otherwise the purchase
     * listener gets the outcome and true is returned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No pending listener also returns false; the Play billing helper checks only the request
        // code, then throws if disposed or not set up.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK) {
            int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(responseCode, "Problem purchasing item.");
            } else if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * True only when data, signature and key are all there and the signature is valid for the data
     * under the key.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            return false;
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("IabHelper", "Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * Logs and returns false when busy; the Play billing helper throws instead.
     */
    boolean flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            Log.e("IabHelper", "Can't start " + operation + " because " + mAsyncOperation + " is in progress.");
            return false;
        }
        mAsyncInProgress = true;
        mAsyncOperation = operation;
        return true;
    }

    public void flagEndAsync() {
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }

    void post(final Runnable runnable) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed)
                    runnable.run();
            }
        });
    }

    void logDebug(String msg) {
        if (mDebugLog)
            Log.d("IabHelper", msg);
    }
}
