package ir.alvito.app;

import static java.nio.charset.StandardCharsets.UTF_8;

import ir.mservices.market.MarketStandIn;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app under Robolectric with the Myket stand-in holding the catalogue file
 * (-Dcatalogue), plays the calls file (-Dcalls) as the web page and prints each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        String catalogue = new String(Files.readAllBytes(Paths.get(System.getProperty("catalogue"))), UTF_8);
        // The calls file must hold a JSON array of objects, each with a method and optional
        // options.
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), UTF_8));
        WebPage page = new WebPage(new MarketStandIn(RuntimeEnvironment.getApplication(), catalogue));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String method = call.getString("method");
            JSONObject options = call.has("options") ? call.getJSONObject("options") : new JSONObject();
            JSONObject answer = page.call(method, options);
            JSONObject error = answer.optJSONObject("error");
            // A rejection's error gives a code and a message; optString prints empty text if
            // either is absent.
            System.out.println(method + " " + options + " -> " + (answer.getBoolean("success")
                    ? "resolved " + answer.get("data")
                    : "rejected " + error.optString("code") + ": " + error.optString("message")));
        }
    }
}
