/*
 * Wraps the market app's in-app billing AIDL service and its synchronous Binder calls for product
 * details, buy intents, owned purchases and consumption. Call startSetup, or its blocking wrapper,
 * first. It binds to the service, checks for API version 3 support and only then sets setupDone,
 * which ensureReady checks before every service call. The service proxy and two atomic flags are
 * shared between the caller's thread, the connection callbacks and dispose. Receipts from the buy
 * flow and from getPurchases are checked against an RSA public key when one is set, and returned
 * as JSON objects. Non-OK response codes are thrown as BillingException carrying the code.
 */
package ir.alvito.plugins.myketbilling;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Thin Myket in-app billing client (AIDL over the Myket market package). Pure Android — talks to
 * the IInAppBillingService. All Myket calls are synchronous Binder calls.
 */
public class MyketBillingHelper {
    private static final String TAG = "MyketBillingHelper";
    private static final String MARKET_PACKAGE = "ir.mservices.market";
    private static final String MARKET_BIND = "ir.mservices.market.InAppBillingService.BIND";
    /**
     * Passed as the first argument of every service call, including the support check during
     * setup.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Myket response codes (also returned in intent extras RESPONSE_CODE).
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // Bundle / intent keys.
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private final Context context;
    private final String publicKey;
    /**
     * Becomes true only after isBillingSupported returns OK. It is cleared on disconnect, on a
     * failed check, on RemoteException and in dispose.
     */
    private final AtomicBoolean setupDone = new AtomicBoolean(false);
    /**
     * Stops a second bindService while one is pending. It is claimed by compareAndSet and released
     * on connect, on a failed bind or in dispose.
     */
    private final AtomicBoolean bindInFlight = new AtomicBoolean(false);
    /**
     * Volatile because the connection callbacks write it while caller threads read it in
     * ensureReady and the query methods.
     */
    private volatile IInAppBillingService service;
    /**
     * Kept so dispose can unbind the same connection object that was passed to bindService.
     */
    private ServiceConnection serviceConnection;

    public MyketBillingHelper(Context context, String publicKey) {
        // Using the application context means the binding does not depend on the lifetime of
        // whatever context was passed in.
        this.context = context.getApplicationContext();
        // A null or empty key turns off signature checks in both buildVerifiedPurchase and
        // getPurchases.
        this.publicKey = publicKey;
    }

    public interface SetupListener {
        void onSetupFinished(boolean success, String error);
    }

    /** Bind to the Myket billing service and confirm v3 API support. Idempotent. */
    public void startSetup(SetupListener listener) {
        // Already connected and confirmed, so the listener is told of success at once without
        // binding again.
        if (setupDone.get() && service != null) {
            listener.onSetupFinished(true, null);
            return;
        }
        // Checks the package first, so a missing app gives its own message rather than a generic
        // bind failure.
        if (!isMyketInstalled()) {
            listener.onSetupFinished(false, "برنامه مایکت روی دستگاه نصب نیست");
            return;
        }
        // Only one caller may start a bind. A second caller is not queued; its listener gets false
        // immediately and it must retry.
        if (!bindInFlight.compareAndSet(false, true)) {
            listener.onSetupFinished(false, "اتصال به مایکت در حال انجام است؛ کمی بعد دوباره تلاش کنید");
            return;
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.w(TAG, "Myket billing service disconnected");
                // Clearing both makes ensureReady reject calls until startSetup succeeds again.
                service = null;
                setupDone.set(false);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Released before the support check, so a later startSetup can bind again even if
                // the check below fails.
                bindInFlight.set(false);
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    // A synchronous Binder call on the callback thread. Any nonzero code is passed
                    // to the listener as failure with the text from MyketBillingResult.messageFor.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        setupDone.set(false);
                        Log.e(TAG, "isBillingSupported returned " + response);
                        listener.onSetupFinished(false, MyketBillingResult.messageFor(response));
                        return;
                    }
                    setupDone.set(true);
                    Log.i(TAG, "Myket billing service ready");
                    listener.onSetupFinished(true, null);
                } catch (RemoteException e) {
                    setupDone.set(false);
                    listener.onSetupFinished(false, e.getMessage());
                }
            }
        };

        Intent intent = new Intent(MARKET_BIND);
        intent.setPackage(MARKET_PACKAGE);
        try {
            // A false return means no connection callback will ever arrive, so the flag is
            // released and failure reported here. Otherwise the listener is called later from
            // onServiceConnected.
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                bindInFlight.set(false);
                listener.onSetupFinished(false, "سرویس پرداخت مایکت در دسترس نیست؛ مایکت را باز کنید و دوباره تلاش کنید");
            }
        } catch (SecurityException e) {
            bindInFlight.set(false);
            Log.e(TAG, "bindService SecurityException", e);
            // The exception text is appended in parentheses only when it is non-null.
            listener.onSetupFinished(false, "اجازه اتصال به مایکت داده نشد. اپ را حذف و دوباره نصب کنید و مطمئن شوید مایکت نصب و به‌روز است" + (e.getMessage() != null ? " (" + e.getMessage() + ")" : ""));
        }
    }

    private boolean isMyketInstalled() {
        try {
            // Only whether the package exists matters, so flags are 0; NameNotFoundException means
            // it is not installed.
            context.getPackageManager().getPackageInfo(MARKET_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Resets every piece of state so that a later startSetup starts from scratch. Unbinding a
     * connection that is not bound throws IllegalArgumentException, which is ignored.
     */
    public void dispose() {
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException ignored) {
                // already unbound
            }
            serviceConnection = null;
        }
        service = null;
        setupDone.set(false);
        bindInFlight.set(false);
    }

    /** Fetch localized product details for the given product ids (in-app). */
    public List<JSONObject> querySkuDetails(List<String> skus) throws Exception {
        ensureReady();
        // Copied into an ArrayList because Bundle.putStringArrayList accepts only that type.
        ArrayList<String> skuList = new ArrayList<>(skus);
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, skuList);
        Bundle response = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int code = getResponseCodeFromBundle(response);
        if (code != BILLING_RESPONSE_RESULT_OK) {
            throw new BillingException(code, MyketBillingResult.messageFor(code));
        }
        ArrayList<String> details = response.getStringArrayList(DETAILS_LIST);
        List<JSONObject> out = new ArrayList<>();
        // An OK response with no DETAILS_LIST gives an empty list. A malformed entry throws
        // JSONException out of the method.
        if (details != null) {
            for (String json : details) {
                out.add(new JSONObject(json));
            }
        }
        return out;
    }

    /** Request the buy intent for a product. devPayload may be null. */
    public PendingIntent getBuyIntent(String sku, String devPayload) throws Exception {
        ensureReady();
        // A null payload is sent as an empty string.
        String payload = devPayload == null ? "" : devPayload;
        Bundle response = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
        int code = getResponseCodeFromBundle(response);
        Log.i(TAG, "getBuyIntent sku=" + sku + " response=" + code);
        if (code != BILLING_RESPONSE_RESULT_OK) {
            throw new BillingException(code, MyketBillingResult.messageFor(code));
        }
        // An OK code with no BUY_INTENT still counts as failure, reported with RESPONSE_ERROR.
        PendingIntent pendingIntent = response.getParcelable(BUY_INTENT);
        if (pendingIntent == null) {
            throw new BillingException(MyketBillingResult.RESPONSE_ERROR, "Intent خرید از مایکت دریافت نشد");
        }
        return pendingIntent;
    }

    /**
     * Resolve the result delivered to onActivityResult. When a public key is configured, the signed
     * receipt is verified so an unverifiable purchase is never reported as PURCHASED.
     */
    public PurchaseResult readPurchaseResult(int resultCode, Intent data) {
        // With no data, or no RESPONSE_CODE extra, this is RESPONSE_MISSING, which classify
        // receives along with the other signals.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(INAPP_DATA_SIGNATURE);
        boolean hasReceipt = !TextUtils.isEmpty(purchaseData);

        // Only a PURCHASED classification goes on to parse and verify the receipt. Every other
        // outcome is returned with no purchase object.
        MyketBillingResult.Outcome outcome = MyketBillingResult.classify(
                resultCode, data != null, responseCode, hasReceipt);
        Log.i(TAG, "purchase result resultCode=" + resultCode + " responseCode=" + responseCode
                + " hasData=" + (data != null) + " hasReceipt=" + hasReceipt + " -> " + outcome);
        if (outcome != MyketBillingResult.Outcome.PURCHASED) {
            return new PurchaseResult(outcome, responseCode, null);
        }
        try {
            JSONObject json = buildVerifiedPurchase(purchaseData, signature);
            // A second check on the receipt's own purchaseState. A missing field reads as -1, and
            // the receipt is not reported as a purchase unless this also yields PURCHASED.
            MyketBillingResult.Outcome state = MyketBillingResult.classifyPurchaseState(
                    json.optInt("purchaseState", -1));
            if (state != MyketBillingResult.Outcome.PURCHASED) {
                // Receipt is not in the purchased state; report its own outcome without the purchase.
                Log.w(TAG, "receipt purchaseState=" + json.optInt("purchaseState", -1));
                return new PurchaseResult(state, responseCode, null);
            }
            return new PurchaseResult(MyketBillingResult.Outcome.PURCHASED, responseCode, json);
        } catch (Exception e) {
            // The receipt could not be parsed or failed signature verification: report ERROR.
            Log.e(TAG, "receipt rejected", e);
            return new PurchaseResult(MyketBillingResult.Outcome.ERROR, responseCode, null, e.getMessage());
        }
    }

    /**
     * With a key set, purchaseData must verify against the signature before it is parsed; with no
     * key it is parsed unchecked. The raw string is kept as originalJson because re-serializing
     * the JSONObject may not reproduce the exact bytes that were signed.
     */
    private JSONObject buildVerifiedPurchase(String purchaseData, String signature) throws Exception {
        if (!TextUtils.isEmpty(publicKey)) {
            if (!verifyPurchase(publicKey, purchaseData, signature)) {
                throw new Exception("امضای خرید نامعتبر است");
            }
        }
        JSONObject json = new JSONObject(purchaseData);
        if (signature != null) {
            json.put("signature", signature);
        }
        json.put("originalJson", purchaseData);
        return json;
    }

    /** All owned in-app purchases, with signatures verified when a public key is set. */
    public List<JSONObject> getPurchases() throws Exception {
        ensureReady();
        List<JSONObject> out = new ArrayList<>();
        // A null token asks for the first page.
        String continuation = null;
        do {
            Bundle response = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuation);
            int code = getResponseCodeFromBundle(response);
            if (code != BILLING_RESPONSE_RESULT_OK) {
                throw new BillingException(code, MyketBillingResult.messageFor(code));
            }
            // The data list and the signature list run in parallel and are matched by index.
            ArrayList<String> datas = response.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = response.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // A missing data list ends paging at once, even if a continuation token was returned.
            if (datas == null) {
                break;
            }
            for (int i = 0; i < datas.size(); i++) {
                String data = datas.get(i);
                // For example, if there are three data entries but only two signatures, the third
                // gets null. With a key set it then fails verification and is skipped; with no key
                // it is kept without a signature field.
                String sig = signatures != null && i < signatures.size() ? signatures.get(i) : null;
                // An entry that fails verification is dropped silently, so callers see only the
                // purchases that passed.
                if (!TextUtils.isEmpty(publicKey) && !verifyPurchase(publicKey, data, sig)) {
                    Log.w(TAG, "Skipping purchase with invalid signature");
                    continue;
                }
                JSONObject json = new JSONObject(data);
                if (sig != null) {
                    json.put("signature", sig);
                }
                json.put("originalJson", data);
                out.add(json);
            }
            // An absent or empty token ends the loop. Otherwise the next call passes it back, so a
            // first page returning token "t" is followed by a call with "t".
            continuation = response.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuation));
        return out;
    }

    /** The owned PURCHASED entry for a product, or null. */
    public JSONObject getPurchaseForSku(String sku) throws Exception {
        // An empty sku returns before any service call, so no readiness check happens in that
        // case.
        if (TextUtils.isEmpty(sku)) {
            return null;
        }
        // Fetches every page on each call. A match needs the same productId, the purchased state
        // and a non-empty purchaseToken, which consume needs.
        for (JSONObject purchase : getPurchases()) {
            if (sku.equals(purchase.optString("productId"))
                    && purchase.optInt("purchaseState", -1) == MyketBillingResult.PURCHASE_STATE_PURCHASED
                    && !TextUtils.isEmpty(purchase.optString("purchaseToken"))) {
                return purchase;
            }
        }
        return null;
    }

    /** True when the user has a purchase of this product with purchaseState 4. */
    public boolean hasPendingPurchaseForSku(String sku) throws Exception {
        if (TextUtils.isEmpty(sku)) {
            return false;
        }
        // The same scan as getPurchaseForSku but for the pending state, with no token required.
        for (JSONObject purchase : getPurchases()) {
            if (sku.equals(purchase.optString("productId"))
                    && purchase.optInt("purchaseState", -1) == MyketBillingResult.PURCHASE_STATE_PENDING) {
                return true;
            }
        }
        return false;
    }

    /** Consume a (one-time) purchase so it can be bought again. */
    public void consume(String purchaseToken) throws Exception {
        ensureReady();
        // This call returns a bare int code, not a Bundle.
        int code = service.consumePurchase(API_VERSION, context.getPackageName(), purchaseToken);
        if (code != BILLING_RESPONSE_RESULT_OK) {
            throw new BillingException(code, MyketBillingResult.messageFor(code));
        }
    }

    /**
     * The listener may run synchronously, through the early returns in startSetup, or later from
     * onServiceConnected; the latch covers both cases. The one-element array holds the error
     * because the lambda can only capture effectively final locals.
     */
    public void startSetupBlocking() throws Exception {
        if (setupDone.get() && service != null) {
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        String[] error = {null};
        startSetup((ok, err) -> {
            if (!ok) {
                error[0] = err;
            }
            latch.countDown();
        });
        // After a timeout the bind may still complete later and set setupDone, so a later call can
        // take the fast path.
        if (!latch.await(15, TimeUnit.SECONDS)) {
            throw new Exception("مهلت اتصال به مایکت به پایان رسید");
        }
        if (error[0] != null) {
            throw new Exception(error[0]);
        }
    }

    private void ensureReady() throws Exception {
        // Both are checked because the service can be non-null while the support check has not yet
        // passed.
        if (service == null || !setupDone.get()) {
            throw new Exception("سرویس پرداخت مایکت آماده نیست");
        }
    }

    /**
     * A missing code counts as OK, and a Long is narrowed. Any other type maps to
     * ITEM_UNAVAILABLE, so Long 7 gives 7 while a String value gives 4.
     */
    private static int getResponseCodeFromBundle(Bundle bundle) {
        Object value = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (value == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Long) {
            return ((Long) value).intValue();
        }
        return BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
    }

    /** Missing response code yields {@link MyketBillingResult#RESPONSE_MISSING}. */
    private static int getResponseCodeFromIntent(Intent intent) {
        Object value = intent == null || intent.getExtras() == null
                ? null
                : intent.getExtras().get(RESPONSE_CODE);
        if (value == null) {
            return MyketBillingResult.RESPONSE_MISSING;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Long) {
            return ((Long) value).intValue();
        }
        return MyketBillingResult.RESPONSE_ERROR;
    }

    /**
     * Any empty input, or any exception while decoding or verifying, returns false rather than
     * throwing. The data is checked as UTF-8 bytes with SHA1withRSA against a Base64-decoded
     * signature.
     */
    private static boolean verifyPurchase(String publicKey, String data, String signature) {
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = generatePublicKey(publicKey);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed", e);
            return false;
        }
    }

    /**
     * The key is expected as Base64 of an X.509 SubjectPublicKeyInfo encoding. Bad Base64 or bad
     * key bytes throw, and verifyPurchase turns that into false.
     */
    private static PublicKey generatePublicKey(String key) throws Exception {
        byte[] decoded = Base64.decode(key, Base64.DEFAULT);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(new X509EncodedKeySpec(decoded));
    }

    /** Result of reading onActivityResult after a Myket purchase sheet is dismissed. */
    public static class PurchaseResult {
        public final MyketBillingResult.Outcome outcome;
        public final int responseCode;
        public final JSONObject purchase;
        public final String message;

        PurchaseResult(MyketBillingResult.Outcome outcome, int responseCode, JSONObject purchase) {
            this(outcome, responseCode, purchase, null);
        }

        PurchaseResult(MyketBillingResult.Outcome outcome, int responseCode, JSONObject purchase, String message) {
            this.outcome = outcome;
            this.responseCode = responseCode;
            this.purchase = purchase;
            // Prefer an explicit reason (e.g. receipt-verification failure); otherwise the mapped text.
            this.message = message != null ? message : MyketBillingResult.messageFor(responseCode);
        }
    }

    /** Thrown for non-OK Myket response codes. */
    public static class BillingException extends Exception {
        /**
         * Either the code returned by the service, or RESPONSE_ERROR when an OK response lacked
         * its buy intent.
         */
        public final int responseCode;

        public BillingException(int responseCode, String message) {
            super(message);
            this.responseCode = responseCode;
        }
    }
}
