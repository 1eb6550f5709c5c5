/*
 * Drives each MyketBilling job end to end through WebPage against a MarketStandIn built from one
 * catalogue product. Most tests first initialize with the public half of a per-instance RSA key.
 * Receipts signed with the private half reach the plugin either through own() or through a
 * scripted pay sheet in sheetAnswer, so signature checks run both ways. data and errorCode assert
 * the success flag before reading the answer.
 */
package ir.alvito.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.util.Base64;

import ir.mservices.market.MarketStandIn;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job through MainActivity, the Capacitor bridge and MyketBillingPlugin, Myket played by its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyketBillingJobsTest {
    /**
     * One in-app product; price_amount_micros 50000000000 is the 50,000 IRR price times 1,000,000,
     * and getProductDetails must pass it through as priceAmountMicros.
     */
    private static final String CATALOGUE = "[{\"productId\":\"coins_100\",\"type\":\"inapp\",\"title\":\"100 coins\","
            + "\"description\":\"A bag\",\"price\":\"50,000\",\"price_amount_micros\":50000000000,\"price_currency_code\":\"IRR\"}]";
    /**
     * A receipt for coins_100 with purchaseState 0 and token-1; its developerPayload matches the
     * one the paid purchase test sends.
     */
    private static final String RECEIPT = "{\"orderId\":\"order-1\",\"packageName\":\"ir.alvito.app\",\"productId\":\"coins_100\","
            + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"developerPayload\":\"payload-1\"}";

    /**
     * JUnit builds a new instance per test, so every test gets its own key.
     */
    private final KeyPair key = newKey();
    private MarketStandIn market;
    private WebPage page;

    private static KeyPair newKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs the UTF-8 bytes of the exact string with SHA1withRSA and returns unwrapped Base64.
     */
    private static String sign(PrivateKey privateKey, String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(privateKey);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private void start(boolean myketInstalled) throws Exception {
        market = new MarketStandIn(RuntimeEnvironment.getApplication(), CATALOGUE);
        page = new WebPage(myketInstalled ? market : null);
    }

    private JSONObject call(String method, String options) throws Exception {
        return page.call(method, new JSONObject(options));
    }

    private JSONObject initialized() throws Exception {
        start(true);
        // initialize takes the X.509-encoded public key as unwrapped Base64.
        String publicKey = Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP);
        return call("initialize", "{\"publicKey\":\"" + publicKey + "\"}");
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private static String errorCode(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    private Instrumentation.ActivityResult paidSheet(String signature) {
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", RECEIPT).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Test
    public void initializeBindsMyket() throws Exception {
        assertTrue(data(initialized()).getBoolean("ready"));
    }

    @Test
    public void getProductDetailsMapsTheProductsMyketHolds() throws Exception {
        initialized();
        JSONArray products = data(call("getProductDetails", "{\"skus\":[\"coins_100\",\"unknown\"]}")).getJSONArray("products");
        assertEquals(1, products.length());
        JSONObject product = products.getJSONObject(0);
        assertEquals("coins_100", product.getString("productId"));
        assertEquals(50000000000L, product.getLong("priceAmountMicros"));
        assertEquals("IRR", product.getString("priceCurrencyCode"));
    }

    @Test
    public void purchaseCanceledOnThePaySheetIsRejected() throws Exception {
        initialized();
        assertEquals("USER_CANCELED", errorCode(call("purchase", "{\"sku\":\"coins_100\"}")));
    }

    @Test
    public void getPurchasesListsTheOwnedReceipts() throws Exception {
        initialized();
        market.own(RECEIPT, sign(key.getPrivate(), RECEIPT));
        JSONArray purchases = data(call("getPurchases", "{}")).getJSONArray("purchases");
        assertEquals(1, purchases.length());
        assertEquals("token-1", purchases.getJSONObject(0).getString("purchaseToken"));
        // originalJson carries the receipt text unchanged.
        assertEquals(RECEIPT, purchases.getJSONObject(0).getString("originalJson"));
    }

    @Test
    public void consumeDropsTheOwnedReceipt() throws Exception {
        initialized();
        market.own(RECEIPT, sign(key.getPrivate(), RECEIPT));
        assertTrue(data(call("consume", "{\"purchaseToken\":\"token-1\"}")).getBoolean("consumed"));
        assertEquals("8", errorCode(call("consume", "{\"purchaseToken\":\"token-1\"}")));
    }

    @Test
    public void paidReceiptIsGrantedOnlyUnderItsSignature() throws Exception {
        initialized();
        page.sheetAnswer = paidSheet(sign(key.getPrivate(), RECEIPT));
        JSONObject purchase = data(call("purchase", "{\"sku\":\"coins_100\",\"developerPayload\":\"payload-1\"}"));
        assertEquals("order-1", purchase.getString("orderId"));
        assertEquals("token-1", purchase.getString("purchaseToken"));
        assertEquals(0, purchase.getInt("purchaseState"));

        String wrongSignature = sign(newKey().getPrivate(), RECEIPT);
        // Signed by an unrelated key, then both owned and returned by the sheet, so neither the
        // purchase nor the listing may accept it.
        market.own(RECEIPT, wrongSignature);
        page.sheetAnswer = paidSheet(wrongSignature);
        errorCode(call("purchase", "{\"sku\":\"coins_100\"}"));
        assertEquals(0, data(call("getPurchases", "{}")).getJSONArray("purchases").length());
    }

    @Test
    public void purchaseRejectsASecondPurchaseAndAnUnknownProduct() throws Exception {
        initialized();
        // Posted without waiting, so the first purchase is still open when the second arrives.
        String first = page.post("purchase", new JSONObject("{\"sku\":\"coins_100\"}"));
        assertEquals("PURCHASE_IN_PROGRESS", errorCode(call("purchase", "{\"sku\":\"coins_100\"}")));
        assertEquals("USER_CANCELED", errorCode(page.answer(first)));
        assertEquals("4", errorCode(call("purchase", "{\"sku\":\"unknown\"}")));
    }

    @Test
    public void callsWithoutMyketOrInitializeAreRejected() throws Exception {
        start(false);
        // Before initialize, a query is refused as BILLING_ERROR; initialize itself fails setup
        // when Myket is not installed.
        assertEquals("BILLING_ERROR", errorCode(call("getPurchases", "{}")));
        assertEquals("SETUP_FAILED", errorCode(call("initialize", "{\"publicKey\":\"key\"}")));
    }

    @Test
    public void missingArgumentsAreRejected() throws Exception {
        initialized();
        assertEquals("INVALID_ARGUMENT", errorCode(call("initialize", "{}")));
        // An empty skus array counts as missing, like an absent field.
        assertEquals("INVALID_ARGUMENT", errorCode(call("getProductDetails", "{\"skus\":[]}")));
        assertEquals("INVALID_ARGUMENT", errorCode(call("purchase", "{}")));
        assertEquals("INVALID_ARGUMENT", errorCode(call("consume", "{}")));
    }
}
