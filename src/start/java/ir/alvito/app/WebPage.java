package ir.alvito.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import ir.alvito.plugins.myketbilling.MyketPurchaseActivity;
import ir.mservices.market.MarketStandIn;

import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the app's web page under Robolectric: starts MainActivity, posts each call to the bridge's
 * androidBridge message handler as Capacitor's native-bridge.js does, and reads what the bridge sends
 * back to the page. A purchase's MyketPurchaseActivity runs over MainActivity, which pauses and resumes
 * around it, and its pay sheet gets the Myket stand-in's answer.
 */
public class WebPage {
    private static final String ANSWER = "window.Capacitor.fromNative(";

    private final ActivityController<MainActivity> main;
    private final MessageHandler bridge;
    private int callbackId;
    /** The pay sheet's next answer; null lets the stand-in's pay sheet answer. */
    public Instrumentation.ActivityResult sheetAnswer;

    /** {@code market}: the installed Myket stand-in, or null when Myket is not installed. */
    public WebPage(MarketStandIn market) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (market != null) {
            market.install();
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = (MessageHandler) shadowOf(main.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Posts a call to the MyketBilling plugin and returns its callback id. */
    public String post(String method, JSONObject options) throws JSONException {
        String id = String.valueOf(++callbackId);
        bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "MyketBilling")
                .put("methodName", method).put("options", options).put("type", "message").toString());
        return id;
    }

    /** Lets the app run, time passing, until the bridge answers call {@code id}; returns the answer. */
    public JSONObject answer(String id) throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String js = shadowOf(main.get().getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(ANSWER)) {
                JSONObject answer = new JSONObject(js.substring(ANSWER.length(), js.length() - 1));
                if (id.equals(answer.getString("callbackId"))) {
                    return answer;
                }
            }
            Intent started = shadowOf(main.get()).getNextStartedActivity();
            if (started != null) {
                runPurchaseActivity(started);
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the bridge did not answer call " + id);
    }

    public JSONObject call(String method, JSONObject options) throws Exception {
        return answer(post(method, options));
    }

    private void runPurchaseActivity(Intent intent) throws ClassNotFoundException {
        main.pause();
        ActivityController<MyketPurchaseActivity> proxy = Robolectric.buildActivity(MyketPurchaseActivity.class, intent).setup();
        ShadowActivity.IntentSenderRequest sheet = shadowOf(proxy.get()).getLastIntentSenderRequest();
        Intent sheetIntent = shadowOf(main.get()).getNextStartedActivity();
        Instrumentation.ActivityResult result = sheetAnswer;
        sheetAnswer = null;
        if (result == null) {
            Class<? extends Activity> type = Class.forName(sheetIntent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity paySheet = Robolectric.buildActivity(type, sheetIntent).setup().get();
            result = new Instrumentation.ActivityResult(shadowOf(paySheet).getResultCode(), shadowOf(paySheet).getResultIntent());
        }
        shadowOf(proxy.get()).callOnActivityResult(sheet.requestCode, result.getResultCode(), result.getResultData());
        proxy.pause();
        main.resume();
        proxy.stop().destroy();
    }
}
