package ir.alvito.plugins.myketbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * Proxy Activity that owns the "parent" Activity while the Myket pay sheet is
 * open. It launches the sheet through startIntentSenderForResult, receives the
 * result in onActivityResult, forwards it through a static {@link ResultListener}
 * and finishes immediately.
 */
public class MyketPurchaseActivity extends Activity {

    /** Bridge to the plugin. */
    public interface ResultListener {
        /** A definite proxy launch failure (no IntentSender / send threw). */
        void onPurchaseActivityFailed(String message, Exception error);

        /** Called when the pay sheet returns (or the proxy is torn down without a
         *  result — see onDestroy). */
        void onPurchaseActivityResult(int resultCode, Intent data);
    }

    /** Volatile so a listener set or cleared on one thread is seen by the proxy. */
    private static volatile ResultListener listener;

    private static final String TAG = "MyketPurchaseActivity";
    /**
     * Only results carrying this request code are forwarded. Any other code is ignored and leaves
     * the proxy open.
     */
    private static final int RC_BUY = 10001;
    private static final String STATE_LAUNCHED = "myket_launched";
    /** Extra carrying the pay-sheet PendingIntent. */
    static final String EXTRA_BUY_INTENT = "ir.alvito.myket.BUY_INTENT";

    /** Whether the pay sheet has been launched (survives recreation). */
    private boolean launched;
    /** Whether a result has been forwarded to the listener (avoid double delivery). */
    private boolean resultDelivered;

    /**
     * A single static slot: a later set replaces the earlier listener, so only one purchase flow
     * receives results at a time.
     */
    static void setResultListener(ResultListener l) {
        listener = l;
    }

    /**
     * Clears only if the caller still owns the slot, so a stale flow's cleanup cannot drop a newer
     * listener.
     */
    static void clearResultListener(ResultListener l) {
        if (listener == l) listener = null;
    }

    /**
     * Start the proxy Activity with the pay-sheet PendingIntent.
     */
    static void launch(Activity parent, PendingIntent buyIntent) {
        Intent proxy = new Intent(parent, MyketPurchaseActivity.class);
        proxy.putExtra(EXTRA_BUY_INTENT, buyIntent);
        parent.startActivity(proxy);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep this chrome-free: no slide animation.
        overridePendingTransition(0, 0);

        // The restored flag stops a recreated proxy from opening a second pay sheet. The original
        // sheet's result still arrives here.
        if (savedInstanceState != null) {
            launched = savedInstanceState.getBoolean(STATE_LAUNCHED, false);
        }

        if (!launched) {
            PendingIntent buyIntent = readBuyIntent();
            if (buyIntent == null) {
                deliverFailure("Intent خرید مایکت در دسترس نیست", null);
                return;
            }
            try {
                // Set before sending so a state save taken while the sheet is open records the
                // launch.
                launched = true;
                Log.i(TAG, "starting Myket pay sheet via proxy activity");
                // The result is delivered to this Activity's onActivityResult.
                startIntentSenderForResult(buyIntent.getIntentSender(), RC_BUY,
                        new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                deliverFailure("خطا در باز کردن صفحه پرداخت مایکت", e);
            } catch (Exception e) {
                deliverFailure("خطا در باز کردن صفحه پرداخت مایکت", e);
            }
        }
    }

    /** Retrieves the PendingIntent from this Activity's launch Intent extras —
     *  the typed getParcelableExtra overload only exists on API 33+. */
    @SuppressWarnings("deprecation")
    private PendingIntent readBuyIntent() {
        Intent intent = getIntent();
        if (intent == null) return null;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(EXTRA_BUY_INTENT, PendingIntent.class)
                : intent.getParcelableExtra(EXTRA_BUY_INTENT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_LAUNCHED, launched);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_BUY) return;
        Log.i(TAG, "pay sheet result resultCode=" + resultCode
                + " hasData=" + (data != null));
        // Delivering before finish sets resultDelivered, so the onDestroy fallback stays silent.
        deliverResult(resultCode, data);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Only a finishing destroy reports. A destroy for recreation sends nothing, leaving the
     * restored proxy to receive the real result.
     */
    @Override
    protected void onDestroy() {
        // If we are being torn down without onActivityResult, still hand the caller
        // a definite negative so it can verify via inventory instead of timing out.
        // After a normal result resultDelivered is already set, so this is skipped.
        if (isFinishing() && !resultDelivered) {
            Log.w(TAG, "proxy finished without a pay-sheet result; reconciling");
            deliverResult(RESULT_CANCELED, null);
        }
        super.onDestroy();
    }

    private void deliverResult(int resultCode, Intent data) {
        if (resultDelivered) return;
        // Marked before the listener check: with no listener, the result is dropped rather than
        // retried later.
        resultDelivered = true;
        // The volatile field is read once, so a concurrent clear cannot null it between the check
        // and the call.
        ResultListener l = listener;
        if (l == null) {
            Log.w(TAG, "purchase result with no listener (process was restarted)");
            return;
        }
        l.onPurchaseActivityResult(resultCode, data);
    }

    private void deliverFailure(String message, Exception error) {
        Log.e(TAG, "proxy failed: " + message, error);
        // Prevents the finish below from triggering a second, cancel-style callback from
        // onDestroy.
        resultDelivered = true;
        ResultListener l = listener;
        if (l != null) {
            l.onPurchaseActivityFailed(message, error);
        }
        finish();
        overridePendingTransition(0, 0);
    }
}
