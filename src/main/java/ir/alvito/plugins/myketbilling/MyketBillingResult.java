package ir.alvito.plugins.myketbilling;

/**
 * Pure, Android-free classification of Myket Billing responses into a uniform
 * outcome the plugin can reason about. These helpers do NOT call the Billing API,
 * so they can be tested on the plain JVM.
 */
public final class MyketBillingResult {

    private MyketBillingResult() {}

    // ACTIVITY_RESULT_* mirror the Android onActivityResult constants; PURCHASE_*
    // mirror the Myket purchase-state integers. Duplicated here so this class
    // stays dependency-free.
    public static final int ACTIVITY_RESULT_OK = -1;
    /**
     * ACTIVITY_RESULT_CANCELED and RESPONSE_OK are both 0, so keep the Activity result code and
     * the Myket response code apart. They are compared against different constants.
     */
    public static final int ACTIVITY_RESULT_CANCELED = 0;

    /**
     * Myket response codes run 0 to 8. RESPONSE_MISSING sits far outside that range so it can
     * never clash with a real code.
     */
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_SERVICE_UNAVAILABLE = 2;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    public static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    public static final int RESPONSE_DEVELOPER_ERROR = 5;
    public static final int RESPONSE_ERROR = 6;
    public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    public static final int RESPONSE_ITEM_NOT_OWNED = 8;

    /**
     * State 3 has no constant. classifyPurchaseState maps it, like any unknown state, to ERROR.
     */
    public static final int PURCHASE_STATE_PURCHASED = 0;
    public static final int PURCHASE_STATE_CANCELED = 1;
    public static final int PURCHASE_STATE_REFUNDED = 2;
    public static final int PURCHASE_STATE_PENDING = 4;

    /** Sentinel used when no response code is available. */
    public static final int RESPONSE_MISSING = Integer.MIN_VALUE;

    /** Uniform meaning of one Myket pay-sheet result. */
    public enum Outcome {
        /** Payment confirmed. */
        PURCHASED,
        /** Myket reports the item is already owned — must confirm via inventory, never treat as a hard error. */
        ALREADY_OWNED,
        /** The purchase is pending; no entitlement yet. */
        PENDING,
        /** The user cancelled. */
        USER_CANCELED,
        /** The result could not be determined; the entitlement must be confirmed via inventory. */
        INDETERMINATE,
        /** A definite error. */
        ERROR
    }

    /**
     * Classify an Activity result from the Myket pay sheet. {@code hasPurchaseData}
     * reports whether usable purchase data came back with the result.
     *
     * {@code launchedWithProxyActivity} distinguishes how the pay sheet was opened:
     *  - {@code true} (proxy path): the result was delivered by
     *    {@link MyketPurchaseActivity#onActivityResult}, so an OK or absent response
     *    code without a purchase is {@code INDETERMINATE}; any other code is
     *    {@code ERROR}.
     *  - {@code false}: any other result is {@code INDETERMINATE}.
     */
    public static Outcome classify(int resultCode, boolean launchedWithProxyActivity, int responseCode,
                                   boolean hasPurchaseData) {
        // Treat 0 and RESPONSE_MISSING the same: Myket reported success, or an absent
        // code cannot prove otherwise. The caller must reconcile INDETERMINATE via
        // inventory. Any other code falls through to ERROR in the proxy path.
        boolean responseSaysOk =
                responseCode == RESPONSE_OK || responseCode == RESPONSE_MISSING;
        // PURCHASED needs all three conditions. For example, result OK with data but response code
        // 6 is not a purchase; on the proxy path it becomes ERROR.
        if (resultCode == ACTIVITY_RESULT_OK && hasPurchaseData && responseSaysOk) {
            return Outcome.PURCHASED;
        }
        // Settle these even when no purchase data came back: a 7/1 must not be
        // misfiled as a vague processing failure.
        if (responseCode == RESPONSE_ITEM_ALREADY_OWNED) return Outcome.ALREADY_OWNED;
        if (responseCode == RESPONSE_USER_CANCELED) return Outcome.USER_CANCELED;
        // Without the proxy, this method never returns ERROR. Every code other than 7 and 1 ends
        // up INDETERMINATE.
        if (!launchedWithProxyActivity) {
            return Outcome.INDETERMINATE;
        }
        // Example: result CANCELED with code 0 or RESPONSE_MISSING gives INDETERMINATE; the same
        // result with code 3 gives ERROR.
        return responseSaysOk ? Outcome.INDETERMINATE : Outcome.ERROR;
    }

    /**
     * Map a Myket purchase-state integer to an outcome. Only PURCHASED grants.
     */
    public static Outcome classifyPurchaseState(int purchaseState) {
        // Only state 0 grants. A refund (2) is grouped with unknown states, not with a cancel.
        if (purchaseState == PURCHASE_STATE_PURCHASED) return Outcome.PURCHASED;
        if (purchaseState == PURCHASE_STATE_CANCELED) return Outcome.USER_CANCELED;
        if (purchaseState == PURCHASE_STATE_PENDING) return Outcome.PENDING;
        // REFUNDED or any unknown state → do not grant.
        return Outcome.ERROR;
    }

    /**
     * Whether the caller must run an inventory reconciliation to learn whether
     * the user actually owns the item, rather than acting on the pay-sheet result
     * alone. Every outcome except PURCHASED and PENDING needs it.
     */
    public static boolean needsInventoryCheck(Outcome outcome) {
        // Any new Outcome value returns false here until it is added to this list. PENDING is left
        // out because it carries no entitlement yet.
        return outcome == Outcome.INDETERMINATE
                || outcome == Outcome.ALREADY_OWNED
                || outcome == Outcome.USER_CANCELED
                || outcome == Outcome.ERROR;
    }

    /** Farsi user-facing message for a Myket response code. */
    public static String messageFor(int responseCode) {
        // RESPONSE_MISSING is a case label of its own because it is a compile-time constant
        // distinct from 0 to 8. Unlisted codes reach the default, which embeds the number, e.g. 9.
        switch (responseCode) {
            case RESPONSE_OK:
                return "خرید با موفقیت انجام شد";
            case RESPONSE_USER_CANCELED:
                return "خرید لغو شد";
            case RESPONSE_SERVICE_UNAVAILABLE:
                return "سرویس مایکت در دسترس نیست؛ اتصال اینترنت را بررسی کنید";
            case RESPONSE_BILLING_UNAVAILABLE:
                return "خرید درون\u200cبرنامه\u200cای در این نسخه مایکت پشتیبانی نمی\u200cشود؛ مایکت را به\u200cروزرسانی کنید";
            case RESPONSE_ITEM_UNAVAILABLE:
                return "این محصول در مایکت در دسترس نیست";
            case RESPONSE_DEVELOPER_ERROR:
                return "پیکربندی خرید درون\u200cبرنامه\u200cای نادرست است";
            case RESPONSE_ERROR:
                return "خطای مایکت هنگام پرداخت؛ دوباره تلاش کنید";
            case RESPONSE_ITEM_ALREADY_OWNED:
                return "این محصول قبلاً خریداری شده است";
            case RESPONSE_ITEM_NOT_OWNED:
                return "این محصول خریداری نشده است";
            case RESPONSE_MISSING:
                return "پاسخی از مایکت دریافت نشد";
            default:
                return "خطا در خرید مایکت (کد " + responseCode + ")";
        }
    }

    /** JS-facing error code for a non-PURCHASED outcome. */
    public static String codeFor(Outcome outcome) {
        // PURCHASED has no code of its own and falls through to BILLING_ERROR along with ERROR, so
        // success must not be reported through this method.
        switch (outcome) {
            case ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case USER_CANCELED:
                return "USER_CANCELED";
            case PENDING:
                return "PURCHASE_PENDING";
            case INDETERMINATE:
                return "PURCHASE_UNRESOLVED";
            case PURCHASED:
            case ERROR:
            default:
                return "BILLING_ERROR";
        }
    }
}
