/*
 * Stand-in for the Myket market app's billing service (ir.mservices.market), which is not rebuilt
 * here. Under Robolectric it plays the installed package and the binder that the billing intent binds
 * to. It answers unpaid: its pay sheet (PaySheetActivity) comes back canceled, and it owns no purchase
 * unless a test gives it one.
 */
package ir.mservices.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketStandIn extends IInAppBillingService.Stub {
    public static final String PACKAGE = "ir.mservices.market";
    private static final String BIND = "ir.mservices.market.InAppBillingService.BIND";
    private static final String INAPP = "inapp";

    private final Application application;
    /** Products by productId, each in Myket's details form. */
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Owned receipts by purchase token: {purchase data, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    /** {@code products}: a JSON array of product details, each with its productId. */
    public MarketStandIn(Application application, String products) throws JSONException {
        this.application = application;
        JSONArray list = new JSONArray(products);
        for (int i = 0; i < list.length(); i++) {
            catalogue.put(list.getJSONObject(i).getString("productId"), list.getJSONObject(i));
        }
    }

    /** Installs the package and answers binds of the billing intent with this binder. */
    public void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(info);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage(PACKAGE), new ComponentName(PACKAGE, "InAppBillingService"), this);
    }

    /** Gives it an owned receipt; only a test does this. */
    public synchronized void own(String purchaseData, String signature) throws JSONException {
        owned.put(new JSONObject(purchaseData).getString("purchaseToken"), new String[] {purchaseData, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && INAPP.equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku).toString());
            }
        }
        Bundle out = response(0);
        out.putStringArrayList("DETAILS_LIST", details);
        return out;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) {
            return response(4);
        }
        Intent sheet = new Intent(application, PaySheetActivity.class)
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle out = response(0);
        out.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, sheet,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return out;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] receipt : owned.values()) {
            data.add(receipt[0]);
            signatures.add(receipt[1]);
        }
        Bundle out = response(0);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return out;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", code);
        return out;
    }
}
