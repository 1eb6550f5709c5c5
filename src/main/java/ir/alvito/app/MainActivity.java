/*
 * Capacitor host activity whose bridge carries the MyketBilling plugin.
 */
package ir.alvito.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import ir.alvito.plugins.myketbilling.MyketBillingPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, where the bridge gets built.
        registerPlugin(MyketBillingPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
