/*
 * The pay sheet of the Myket stand-in (see MarketStandIn). It answers unpaid: the sheet comes back
 * canceled by the user.
 */
package ir.mservices.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaySheetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        finish();
    }
}
