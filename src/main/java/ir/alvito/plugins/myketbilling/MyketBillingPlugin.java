package ir.alvito.plugins.myketbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Capacitor bridge for the Myket in-app-billing helper
 * ({@link MyketBillingHelper}).
 *
 * <p>Exposed methods return JS-friendly objects.
 *
 * <h2>Purchase lifecycle</h2>
 * {@code purchase} keeps its {@link PluginCall} alive via
 * {@code getBridge().saveCall(...)} and launches the buy intent through
 * {@link MyketPurchaseActivity}. The call is settled from the pay-sheet
 * result, from a finite inventory reconciliation once the app is back in the
 * foreground, or by a hard timeout.
 *
 * <p>Canceled, failed, already-owned and indeterminate results are checked
 * against Myket's inventory across a short finite window before the call is
 * rejected; only a matching receipt resolves it as a purchase.
 */
@CapacitorPlugin(name = "MyketBilling", requestCodes = MyketBillingPlugin.RC_BUY)
public class MyketBillingPlugin extends Plugin implements MyketPurchaseActivity.ResultListener {

    private static final String TAG = "MyketBillingPlugin";

    /** Request code of pay-sheet results delivered to the host Activity. */
    static final int RC_BUY = 10001;

    /**
     * Hard cap on a single purchase: if neither the launch callback nor a
     * resume-reconcile ever resolves the call, reject it so JS never hangs.
     */
    private static final long PURCHASE_TIMEOUT_MS = 10 * 60 * 1000L;

    /** Delays between successive inventory lookups of one reconcile round. */
    private static final long[] RECONCILE_DELAYS_MS = {250L, 600L, 1200L, 2000L, 3000L};

    /** Reconcile attempt budgets per kind of result. */
    private static final int RECONCILE_BUDGET_UNRESOLVED = RECONCILE_DELAYS_MS.length;
    /**
     * Two lookups, 250 ms and then 600 ms after arming.
     */
    private static final int RECONCILE_BUDGET_CANCELED = 2;
    private static final int RECONCILE_BUDGET_ERROR = 1;

    /** Maximum number of reconcile rounds started from onResume per purchase. */
    private static final int MAX_RECONCILE_ROUNDS = 3;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MyketBillingHelper helper;
    private String lastPublicKey;

    // ── Purchase-flow state, guarded by `lock` ─────────────────────────────
    private final Object lock = new Object();
    private PluginCall pendingCall;
    private String pendingSku;
    private boolean purchaseInFlight;
    private boolean flowLaunched;
    /**
     * Starts true, so a reconcile armed before the first pause runs at once.
     */
    private boolean foreground = true;

    private int reconcileAttempt;
    private int reconcileLimit = RECONCILE_DELAYS_MS.length;
    private int reconcileRound;

    private String failureMessage;
    private String failureCode;

    /**
     * Kept as one instance so removeCallbacks can cancel exactly this posted timeout.
     */
    private final Runnable purchaseTimeout = this::onPurchaseTimeout;

    // ── Initialize ─────────────────────────────────────────────────────────

    @PluginMethod
    public void initialize(PluginCall call) {
        // Defaults to "", so a missing key is rejected the same way as an empty one.
        String publicKey = call.getString("publicKey", "");
        if (publicKey == null || publicKey.isEmpty()) {
            call.reject("publicKey الزامی است", "INVALID_ARGUMENT");
            return;
        }
        // All helper work runs on this single-thread executor, so helper calls never overlap. A
        // new initialize disposes the previous helper before creating one with the new key.
        executor.execute(() -> {
            try {
                if (helper != null) {
                    helper.dispose();
                }
                lastPublicKey = publicKey;
                helper = new MyketBillingHelper(getContext(), publicKey);
                helper.startSetupBlocking();
                JSObject out = new JSObject();
                out.put("ready", true);
                mainHandler.post(() -> call.resolve(out));
            } catch (Exception e) {
                Log.e(TAG, "initialize failed", e);
                mainHandler.post(() -> call.reject(e.getMessage(), "SETUP_FAILED", e));
            }
        });
    }

    // ── Product details ───────────────────────────────────────────────────

    @PluginMethod
    public void getProductDetails(PluginCall call) {
        JSArray skus = call.getArray("skus");
        if (skus == null || skus.length() == 0) {
            call.reject("skus الزامی است", "INVALID_ARGUMENT");
            return;
        }
        executor.execute(() -> {
            try {
                ensureHelper();
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < skus.length(); i++) {
                    ids.add(skus.getString(i));
                }
                List<JSONObject> details = helper.querySkuDetails(ids);
                JSArray products = new JSArray();
                for (JSONObject d : details) {
                    JSObject p = new JSObject();
                    p.put("productId", d.optString("productId"));
                    p.put("title", d.optString("title"));
                    p.put("description", d.optString("description"));
                    p.put("price", d.optString("price"));
                    // A missing price_amount_micros becomes 0.
                    p.put("priceAmountMicros", d.optLong("price_amount_micros"));
                    p.put("priceCurrencyCode", d.optString("price_currency_code"));
                    p.put("type", d.optString("type"));
                    products.put(p);
                }
                JSObject out = new JSObject();
                out.put("products", products);
                mainHandler.post(() -> call.resolve(out));
            } catch (Exception e) {
                Log.e(TAG, "getProductDetails failed", e);
                mainHandler.post(() -> call.reject(e.getMessage(), errorCode(e), e));
            }
        });
    }

    // ── Purchase ───────────────────────────────────────────────────────────

    @PluginMethod
    public void purchase(PluginCall call) {
        String sku = call.getString("sku");
        if (sku == null || sku.isEmpty()) {
            call.reject("sku الزامی است", "INVALID_ARGUMENT");
            return;
        }
        // A missing payload is passed to getBuyIntent as "".
        String developerPayload = call.getString("developerPayload", "");

        synchronized (lock) {
            if (purchaseInFlight) {
                Log.w(TAG, "rejecting duplicate purchase for sku=" + sku);
                call.reject("یک خرید در حال انجام است؛ لطفاً صبر کنید",
                        "PURCHASE_IN_PROGRESS");
                return;
            }
            // Stays true until settle, so any second purchase before then is rejected with
            // PURCHASE_IN_PROGRESS.
            purchaseInFlight = true;
            flowLaunched = false;

            pendingCall = call;
            pendingSku = sku;
            reconcileAttempt = 0;
            reconcileLimit = RECONCILE_BUDGET_UNRESOLVED;
            reconcileRound = 0;
            failureMessage = null;
            failureCode = null;
        }

        // Keeps the call alive after this method returns; settle releases it.
        getBridge().saveCall(call);
        // Removed in settle; if it fires first, onPurchaseTimeout rejects with TIMEOUT.
        mainHandler.postDelayed(purchaseTimeout, PURCHASE_TIMEOUT_MS);

        executor.execute(() -> startPurchaseFlow(call, sku, developerPayload));
    }

    /**
     * Runs on the executor: resolves from inventory if the SKU is already
     * owned, otherwise fetches a buy intent and launches it through
     * {@link MyketPurchaseActivity}. The sheet's result arrives through
     * {@link #onPurchaseActivityResult}.
     */
    private void startPurchaseFlow(PluginCall call, String sku, String developerPayload) {
        try {
            ensureHelper();

            // Already owned: resolve from the existing receipt.
            JSONObject owned = helper.getPurchaseForSku(sku);
            if (owned != null) {
                Log.i(TAG, "sku=" + sku + " already owned; resolving from inventory");
                resolvePurchase(call, owned);
                return;
            }

            PendingIntent pendingIntent = helper.getBuyIntent(sku, developerPayload);
            Activity activity = getActivity();
            if (activity == null) {
                failPurchase(call, "Activity در دسترس نیست", "NO_ACTIVITY", null);
                return;
            }

            synchronized (lock) {
                // Checked under the lock so that a call settled in the meantime never gets a pay
                // sheet. flowLaunched is set only when the call is still pending.
                if (pendingCall != call) {
                    // The call was settled (e.g. the timeout fired) before we got here.
                    return;
                }
                flowLaunched = true;
            }

            mainHandler.post(() -> launchOnHost(call, activity, pendingIntent));
        } catch (MyketBillingHelper.BillingException e) {
            Log.e(TAG, "getBuyIntent failed code=" + e.responseCode, e);
            if (e.responseCode == MyketBillingHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                // An already-owned item is not a positive purchase signal; only
                // inventory proof can resolve it.
                reconcileOnce(call, sku, e.getMessage(), "ITEM_ALREADY_OWNED", RECONCILE_BUDGET_ERROR);
                return;
            }
            failPurchase(call, e.getMessage(), String.valueOf(e.responseCode), e);
        } catch (Exception e) {
            Log.e(TAG, "purchase failed", e);
            failPurchase(call, e.getMessage(), errorCode(e), e);
        }
    }

    /** Attach the pay-sheet listener and launch the buy intent through {@link MyketPurchaseActivity}. */
    private void launchOnHost(PluginCall call, Activity hostActivity,
                              PendingIntent pendingIntent) {
        try {
            MyketPurchaseActivity.setResultListener(this);
            MyketPurchaseActivity.launch(hostActivity, pendingIntent);
        } catch (Exception e) {
            Log.e(TAG, "failed to start pay sheet", e);
            failPurchase(call, "خطا در باز کردن صفحه پرداخت مایکت",
                    "LAUNCH_FAILED", e);
        }
    }

    // ── Pay-sheet result (MyketPurchaseActivity) ──────────────────────────

    /**
     * Receives the pay sheet's result, from {@link MyketPurchaseActivity} or
     * from {@link #handleOnActivityResult}. Parsing runs on the executor.
     */
    @Override
    public void onPurchaseActivityResult(int resultCode, Intent data) {
        PluginCall call;
        String sku;
        // Takes a snapshot under the lock; the executor task works with this call, and settle
        // drops its outcome if a different call is pending by then.
        synchronized (lock) {
            call = pendingCall;
            sku = pendingSku;
        }
        if (call == null) {
            Log.w(TAG, "pay-sheet result without a pending call");
            return;
        }

        executor.execute(() -> {
            try {
                ensureHelper();
                MyketBillingHelper.PurchaseResult result =
                        helper.readPurchaseResult(resultCode, data);

                switch (result.outcome) {
                    case PURCHASED:
                        resolvePurchase(call, result.purchase);
                        break;
                    case PENDING:
                        // Payment awaits confirmation; reject with PURCHASE_PENDING.
                        failPurchase(call, "پرداخت شما در حال بررسی است؛ پس از تایید، اشتراک فعال می\u200cشود",
                                "PURCHASE_PENDING", null);
                        break;
                    case ALREADY_OWNED:
                        // An already-owned result from the sheet gets the full five-lookup window,
                        // while the same code from getBuyIntent gets one.
                        reconcileOnce(call, sku, result.message, "ITEM_ALREADY_OWNED",
                                RECONCILE_BUDGET_UNRESOLVED);
                        break;
                    case USER_CANCELED:
                        // Check inventory before settling as canceled.
                        reconcileOnce(call, sku, "خرید لغو شد", "USER_CANCELED",
                                RECONCILE_BUDGET_CANCELED);
                        break;
                    case ERROR:
                        reconcileOnce(call, sku, result.message, String.valueOf(result.responseCode),
                                RECONCILE_BUDGET_ERROR);
                        break;
                    default:
                        // Indeterminate result: let inventory reconciliation
                        // decide, falling back to a cancel.
                        Log.i(TAG, "indeterminate pay-sheet result; deferring to inventory");
                        // No immediate lookup here; the first inventory check comes from the first
                        // reconcile tick.
                        armReconcile(call, "خرید لغو شد", "USER_CANCELED", RECONCILE_BUDGET_UNRESOLVED);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "handling pay-sheet result failed", e);
                // e.getMessage() may be null; armReconcile then falls back to the default cancel
                // message and USER_CANCELED.
                armReconcile(call, e.getMessage(), errorCode(e), RECONCILE_BUDGET_UNRESOLVED);
            }
        });
    }

    /** Pay sheet could not be launched. Surface it as a launch failure. */
    @Override
    public void onPurchaseActivityFailed(String message, Exception cause) {
        PluginCall call;
        synchronized (lock) {
            call = pendingCall;
        }
        if (call != null) {
            failPurchase(call, message, "LAUNCH_FAILED", cause);
        }
    }

    /** Results delivered to the host Activity under {@link #RC_BUY} take the same path as the pay-sheet listener. */
    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to other plugins and are ignored.
        if (requestCode != RC_BUY) return;
        Log.i(TAG, "host activity delivered RC_BUY result");
        onPurchaseActivityResult(resultCode, data);
    }

    /**
     * Consult Myket's inventory once and resolve the still-pending call if a receipt is found.
     * Otherwise arms a reconcile of up to {@code budget} attempts so a canceled/failed result
     * gets a short window for late receipt propagation.
     * The {@code fallbackMessage}/{@code fallbackCode} are retained for a final rejection if Myket still reports no receipt.
     */
    private void reconcileOnce(PluginCall call, String sku, String fallbackMessage, String fallbackCode, int budget) {
        try {
            ensureHelper();
            // A null sku skips the inventory lookup and goes straight to arming.
            JSONObject owned = sku != null ? helper.getPurchaseForSku(sku) : null;
            if (owned != null) {
                Log.i(TAG, "reconciled sku=" + sku + " from inventory");
                resolvePurchase(call, owned);
                return;
            }
            // A pending payment settles right away with PURCHASE_PENDING instead of waiting out
            // the window.
            if (sku != null && helper.hasPendingPurchaseForSku(sku)) {
                failPurchase(call, "پرداخت شما در حال بررسی است؛ پس از تایید، اشتراک فعال می\u200cشود",
                        "PURCHASE_PENDING", null);
                return;
            }
        } catch (Exception e) {
            // A failed lookup is not final; the armed reconcile still gets its attempts.
            Log.w(TAG, "inventory lookup failed", e);
        }
        armReconcile(call, fallbackMessage, fallbackCode, budget);
    }

    private void armReconcile(PluginCall call, String message, String code, int budget) {
        boolean inForeground;
        synchronized (lock) {
            if (pendingCall != call) return;
            failureMessage = message != null ? message : "خرید لغو شد";
            failureCode = code != null ? code : "USER_CANCELED";
            reconcileAttempt = 0;
            // Clamps the budget to between 1 and the number of delays, so the delay array can
            // never be indexed past its end and every armed reconcile makes at least one lookup.
            // For example, a budget of 2 waits 250 ms and then 600 ms; a budget of 5 uses every
            // delay, 7050 ms in total.
            reconcileLimit = Math.max(1, Math.min(budget, RECONCILE_DELAYS_MS.length));
            inForeground = foreground;
        }

        // When backgrounded, nothing is posted. The armed message, code and budget wait in the
        // fields until handleOnResume starts a round.
        if (inForeground) {
            scheduleReconcile();
            return;
        }
        Log.i(TAG, "app is backgrounded; reconcile waits for onResume");
    }

    // ── Finite post-resume inventory reconciliation ───────────────────────

    private void scheduleReconcile() {
        long delay;
        synchronized (lock) {
            // reconcileLimit is at most RECONCILE_DELAYS_MS.length, so this check also keeps the
            // index in bounds.
            if (pendingCall == null || reconcileAttempt >= reconcileLimit) return;
            delay = RECONCILE_DELAYS_MS[reconcileAttempt];
        }
        // Removing the tick first keeps at most one reconcile tick queued, even when armReconcile
        // and handleOnResume both schedule.
        mainHandler.removeCallbacks(reconcileTick);
        mainHandler.postDelayed(reconcileTick, delay);
    }

    /**
     * Kept as one instance so removeCallbacks and postDelayed refer to the same tick.
     */
    private final Runnable reconcileTick = this::runReconcileAttempt;

    private void runReconcileAttempt() {
        PluginCall call;
        String sku;
        int attempt;
        synchronized (lock) {
            if (pendingCall == null || pendingSku == null) return;
            // Skip while the app is in the background.
            if (!foreground) return;
            call = pendingCall;
            sku = pendingSku;
            attempt = reconcileAttempt;
            // The counter moves forward under the lock before the lookup runs. The settle check
            // below and the next scheduleReconcile then both see the new value, so retry N waits
            // RECONCILE_DELAYS_MS[N].
            reconcileAttempt = attempt + 1;
        }

        executor.execute(() -> {
            try {
                ensureHelper();
                JSONObject owned = helper.getPurchaseForSku(sku);
                if (owned != null) {
                    Log.i(TAG, "reconcile attempt " + attempt + " found receipt for " + sku);
                    resolvePurchase(call, owned);
                    return;
                }
                if (helper.hasPendingPurchaseForSku(sku)) {
                    failPurchase(call, "پرداخت شما در حال بررسی است؛ پس از تایید، اشتراک فعال می\u200cشود",
                            "PURCHASE_PENDING", null);
                    return;
                }
            } catch (Exception e) {
                Log.w(TAG, "reconcile attempt " + attempt + " failed", e);
            }

            boolean settle;
            synchronized (lock) {
                // A receipt, a pending result, the timeout or a newer purchase may already have
                // settled this call; if so, stop quietly.
                if (pendingCall != call) return;
                // With a limit of 2, attempts 0 and 1 run; after the second lookup the counter is
                // 2, so the call settles with the stored fallback.
                settle = reconcileAttempt >= reconcileLimit;
                // Otherwise the attempt counter was advanced by runReconcileAttempt
                // while it held the lock, so the next scheduled retry uses the next delay
            }
            if (settle) {
                settleAfterReconcile(call);
            } else {
                mainHandler.post(this::scheduleReconcile);
            }
        });
    }

    private void settleAfterReconcile(PluginCall call) {
        String message;
        String code;
        synchronized (lock) {
            if (pendingCall != call) return;
            message = failureMessage != null ? failureMessage : "خرید لغو شد";
            code = failureCode != null ? failureCode : "USER_CANCELED";
        }
        Log.i(TAG, "inventory stayed empty after reconcile; settling as " + code);
        failPurchase(call, message, code, null);
    }

    /** Hard cap: the pay sheet never reported back. Reject so JS can retry. */
    private void onPurchaseTimeout() {
        PluginCall call;
        synchronized (lock) {
            call = pendingCall;
        }
        if (call != null) {
            Log.w(TAG, "purchase timed out without a result");
            failPurchase(call, "پاسخی از مایکت دریافت نشد؛ دوباره تلاش کنید",
                    "TIMEOUT", null);
        }
    }

    /**
     * Back in the foreground: if a launched purchase is still pending, start
     * another inventory reconcile round (at most {@link #MAX_RECONCILE_ROUNDS}).
     */
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        boolean reconcile;
        synchronized (lock) {
            foreground = true;
            // A resume round runs only after the buy intent was handed to the main thread
            // (flowLaunched). Resumes that happen before the launch, or after three rounds, leave
            // the call to the sheet result or the timeout.
            reconcile = pendingCall != null && flowLaunched && reconcileRound < MAX_RECONCILE_ROUNDS;
            if (reconcile) {
                reconcileRound++;
                reconcileAttempt = 0;
                // With no sheet result yet, the round falls back to a cancel with the full budget.
                // If armReconcile already ran, its message, code and budget are kept and only the
                // counter is reset.
                if (failureMessage == null) {
                    failureMessage = "خرید لغو شد";
                    failureCode = "USER_CANCELED";
                    reconcileLimit = RECONCILE_BUDGET_UNRESOLVED;
                }
            }
        }
        if (reconcile) {
            Log.i(TAG, "back in foreground with a pending purchase; reconciling inventory");
            scheduleReconcile();
        }
    }

    /** Mark backgrounded and cancel any scheduled reconcile tick. */
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // The attempt counter is left as it is; only handleOnResume resets it.
        synchronized (lock) {
            foreground = false;
        }
        mainHandler.removeCallbacks(reconcileTick);
    }

    /** Only logs when a new intent arrives while a purchase is pending. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        PluginCall call;
        synchronized (lock) {
            call = pendingCall;
        }
        if (call != null) {
            Log.i(TAG, "onNewIntent while a purchase is pending");
        }
    }

    @Override
    protected void handleOnDestroy() {
        mainHandler.removeCallbacks(reconcileTick);
        mainHandler.removeCallbacks(purchaseTimeout);
        MyketPurchaseActivity.clearResultListener(this);
        // Disposed on the executor, after the task that may be using the helper.
        executor.execute(() -> {
            if (helper != null) {
                helper.dispose();
                helper = null;
            }
        });
        executor.shutdown();
        super.handleOnDestroy();
    }

    // ── Purchases ──────────────────────────────────────────────────────────

    @PluginMethod
    public void getPurchases(PluginCall call) {
        executor.execute(() -> {
            try {
                ensureHelper();
                List<JSONObject> purchases = helper.getPurchases();
                JSArray arr = new JSArray();
                for (JSONObject p : purchases) {
                    arr.put(mapPurchase(p));
                }
                JSObject out = new JSObject();
                out.put("purchases", arr);
                mainHandler.post(() -> call.resolve(out));
            } catch (Exception e) {
                Log.e(TAG, "getPurchases failed", e);
                mainHandler.post(() -> call.reject(e.getMessage(), errorCode(e), e));
            }
        });
    }

    @PluginMethod
    public void consume(PluginCall call) {
        String purchaseToken = call.getString("purchaseToken");
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            call.reject("purchaseToken الزامی است", "INVALID_ARGUMENT");
            return;
        }
        executor.execute(() -> {
            try {
                ensureHelper();
                helper.consume(purchaseToken);
                JSObject out = new JSObject();
                out.put("consumed", true);
                mainHandler.post(() -> call.resolve(out));
            } catch (Exception e) {
                Log.e(TAG, "consume failed", e);
                mainHandler.post(() -> call.reject(e.getMessage(), errorCode(e), e));
            }
        });
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private void ensureHelper() throws Exception {
        // Only initialize sets the key. If the helper is missing while a key is stored, it is
        // rebuilt from that key.
        if (lastPublicKey == null || lastPublicKey.isEmpty()) {
            throw new Exception("ابتدا initialize را صدا بزنید");
        }
        if (helper == null) {
            helper = new MyketBillingHelper(getContext(), lastPublicKey);
        }
        // Called on every use; this blocks, which is why callers run on the executor.
        helper.startSetupBlocking();
    }

    private void resolvePurchase(PluginCall call, JSONObject purchase) {
        if (!settle(call)) return;
        JSObject out = mapPurchase(purchase);
        Log.i(TAG, "purchase resolved productId=" + out.getString("productId"));
        mainHandler.post(() -> call.resolve(out));
    }

    private void failPurchase(PluginCall call, String message, String code, Exception cause) {
        if (!settle(call)) return;
        String msg = message != null ? message : "خرید مایکت ناموفق بود";
        Log.w(TAG, "purchase failed code=" + code + " message=" + msg);
        // The resolve or reject is posted to the main thread, while settle has already released
        // the call.
        mainHandler.post(() -> {
            if (cause != null) {
                call.reject(msg, code, cause);
            } else {
                call.reject(msg, code);
            }
        });
    }

    /**
     * Atomically take ownership of the pending call and tear down all
     * purchase bookkeeping. Returns false if {@code call} is not the
     * current pending call (already settled, or a newer purchase replaced
     * it) so callers drop stale results instead of double-resolving.
     */
    private boolean settle(PluginCall call) {
        // A null call never settles and never touches the purchase state.
        if (call == null) return false;
        synchronized (lock) {
            // Identity check: the first of the sheet result, the reconcile, the timeout or a
            // launch failure to get here wins, and every later caller gets false.
            if (pendingCall != call) return false;
            pendingCall = null;
            pendingSku = null;
            purchaseInFlight = false;
            flowLaunched = false;
            failureMessage = null;
            failureCode = null;
            reconcileAttempt = 0;
            reconcileLimit = RECONCILE_BUDGET_UNRESOLVED;
            // Removed under the lock, before a newer purchase can post its own timeout, tick or
            // listener; a tick that runs late sees pendingCall == null and does nothing.
            mainHandler.removeCallbacks(reconcileTick);
            mainHandler.removeCallbacks(purchaseTimeout);
            MyketPurchaseActivity.clearResultListener(this);
        }
        getBridge().releaseCall(call);
        return true;
    }

    /**
     * A billing response code is sent to JS as its decimal string; any other exception becomes
     * BILLING_ERROR.
     */
    private static String errorCode(Exception e) {
        if (e instanceof MyketBillingHelper.BillingException) {
            return String.valueOf(((MyketBillingHelper.BillingException) e).responseCode);
        }
        return "BILLING_ERROR";
    }

    /**
     * Missing fields come out as "" for strings and 0 for numbers, because the opt getters return
     * those.
     */
    private JSObject mapPurchase(JSONObject p) {
        JSObject o = new JSObject();
        o.put("orderId", p.optString("orderId"));
        o.put("packageName", p.optString("packageName"));
        o.put("productId", p.optString("productId"));
        o.put("purchaseTime", p.optLong("purchaseTime"));
        o.put("purchaseState", p.optInt("purchaseState"));
        o.put("purchaseToken", p.optString("purchaseToken"));
        o.put("developerPayload", p.optString("developerPayload"));
        o.put("signature", p.optString("signature"));
        o.put("originalJson", p.optString("originalJson"));
        return o;
    }
}
