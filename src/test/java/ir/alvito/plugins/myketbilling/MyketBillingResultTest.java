/*
 * Pins MyketBillingResult's mapping functions case by case: classify over activity result, proxy
 * flag, response code and receipt presence; the purchase-state mapping; which outcomes need an
 * inventory check; user messages; and the error codes handed to the page.
 */
package ir.alvito.plugins.myketbilling;

import static ir.alvito.plugins.myketbilling.MyketBillingResult.ACTIVITY_RESULT_CANCELED;
import static ir.alvito.plugins.myketbilling.MyketBillingResult.ACTIVITY_RESULT_OK;
import static ir.alvito.plugins.myketbilling.MyketBillingResult.RESPONSE_MISSING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ir.alvito.plugins.myketbilling.MyketBillingResult.Outcome;

import org.junit.Test;

/** The rules that classify a pay-sheet result, one row a case. */
public class MyketBillingResultTest {
    /**
     * Arguments in order: activity result code, proxy flag, Myket response code, whether a receipt
     * came back.
     */
    private static void classifies(Outcome expected, int resultCode, boolean proxy, int responseCode, boolean receipt) {
        assertEquals(expected, MyketBillingResult.classify(resultCode, proxy, responseCode, receipt));
    }

    @Test
    public void classifiesPaySheetResultsAndReceipts() {
        classifies(Outcome.PURCHASED, ACTIVITY_RESULT_OK, true, 0, true);
        // A missing response code does not block PURCHASED when an OK result brings a receipt.
        classifies(Outcome.PURCHASED, ACTIVITY_RESULT_OK, true, RESPONSE_MISSING, true);
        // An OK result without a receipt is INDETERMINATE; a non-zero code such as 6 is ERROR even
        // with one.
        classifies(Outcome.INDETERMINATE, ACTIVITY_RESULT_OK, true, 0, false);
        classifies(Outcome.ERROR, ACTIVITY_RESULT_OK, true, 6, true);
        // A canceled result with code 7 is ALREADY_OWNED.
        classifies(Outcome.ALREADY_OWNED, ACTIVITY_RESULT_CANCELED, true, 7, false);
        classifies(Outcome.USER_CANCELED, ACTIVITY_RESULT_CANCELED, false, 1, false);
        classifies(Outcome.INDETERMINATE, ACTIVITY_RESULT_CANCELED, true, RESPONSE_MISSING, false);
        // The same code 3 gives ERROR with the proxy flag set but INDETERMINATE without it.
        classifies(Outcome.ERROR, ACTIVITY_RESULT_CANCELED, true, 3, false);
        classifies(Outcome.INDETERMINATE, ACTIVITY_RESULT_CANCELED, false, 3, false);

        assertEquals(Outcome.PURCHASED, MyketBillingResult.classifyPurchaseState(0));
        assertEquals(Outcome.USER_CANCELED, MyketBillingResult.classifyPurchaseState(1));
        assertEquals(Outcome.ERROR, MyketBillingResult.classifyPurchaseState(2));
        assertEquals(Outcome.PENDING, MyketBillingResult.classifyPurchaseState(4));

        // Every outcome except PURCHASED and PENDING needs an inventory check.
        for (Outcome outcome : Outcome.values()) {
            assertEquals(outcome.name(), outcome != Outcome.PURCHASED && outcome != Outcome.PENDING,
                    MyketBillingResult.needsInventoryCheck(outcome));
        }

        assertEquals("خرید لغو شد", MyketBillingResult.messageFor(1));
        assertEquals("این محصول خریداری نشده است", MyketBillingResult.messageFor(8));
        assertEquals("پاسخی از مایکت دریافت نشد", MyketBillingResult.messageFor(RESPONSE_MISSING));
        // A code with no message of its own falls back to text containing the number, as 9 shows.
        assertTrue(MyketBillingResult.messageFor(9).contains("9"));

        assertEquals("ITEM_ALREADY_OWNED", MyketBillingResult.codeFor(Outcome.ALREADY_OWNED));
        assertEquals("USER_CANCELED", MyketBillingResult.codeFor(Outcome.USER_CANCELED));
        assertEquals("PURCHASE_PENDING", MyketBillingResult.codeFor(Outcome.PENDING));
        assertEquals("PURCHASE_UNRESOLVED", MyketBillingResult.codeFor(Outcome.INDETERMINATE));
        assertEquals("BILLING_ERROR", MyketBillingResult.codeFor(Outcome.ERROR));
    }
}
