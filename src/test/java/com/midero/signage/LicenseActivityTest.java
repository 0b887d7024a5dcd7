/*
 * Tests LicenseActivity under Robolectric. One test checks that the form opens full screen without
 * an action bar and that the clear button empties all eight key fields. The other runs a local
 * HTTP server that answers 403 to everything, confirms a key, and checks that the three licence
 * URLs were asked in order. It then checks for the refusal toast, that no endpoint was stored and
 * that no activity was started.
 */
package com.midero.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {
    /**
     * Order matters: the refused-key test expects the key to be these fields' texts joined with
     * "-".
     */
    private static final int[] FIELDS = {R.id.edLicense1, R.id.edLicense2, R.id.edLicense3, R.id.edLicense4,
            R.id.edLicense5, R.id.edLicense6, R.id.edLicense7, R.id.edLicense8};

    @Test
    public void formOpensFullScreenAndClearEmptiesEveryField() {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // Only the FLAG_FULLSCREEN bit is tested; other window flags may be set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // A null action bar means the window opened without one.
        assertNull(activity.getSupportActionBar());
        for (int id : FIELDS) {
            EditText field = activity.findViewById(id);
            assertEquals("", field.getText().toString());
            field.setText("AB12");
        }
        activity.findViewById(R.id.button_clear).performClick();
        for (int id : FIELDS) {
            assertEquals("", ((EditText) activity.findViewById(id)).getText().toString());
        }
    }

    @Test
    public void refusedKeyAsksEachUrlInTurnThenShowsNotValid() throws Exception {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        String[] urls = {activity.getString(R.string.url_license_1), activity.getString(R.string.url_license_2),
                activity.getString(R.string.url_license_3)};
        // A licence server of the test's own, on the strings' port, that refuses every key.
        List<String> asked = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Uri.parse(urls[0]).getPort()), 0);
        server.createContext("/", exchange -> {
            // The handler runs on the server's threads, so the list is guarded by the same lock as
            // the read at the end of the test.
            synchronized (asked) {
                asked.add("http://localhost:" + server.getAddress().getPort() + exchange.getRequestURI());
            }
            // A length of -1 sends the 403 with no body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        try {
            for (int i = 0; i < FIELDS.length; i++) {
                ((EditText) activity.findViewById(FIELDS[i])).setText("K" + i);
            }
            activity.findViewById(R.id.button_confirm).performClick();
            // The toast is the sign the activity has finished; the main looper is idled meanwhile
            // so it can be shown, with 20 s as a limit.
            for (long end = System.currentTimeMillis() + 20000;
                 ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Stopped in finally so the port is freed even when the wait throws.
            server.stop(0);
        }
        String key = "K0-K1-K2-K3-K4-K5-K6-K7";
        List<String> expected = new ArrayList<>();
        for (String url : urls) {
            // Each URL string holds a format placeholder that receives the key, so expected lists
            // the exact URLs in the order they should be asked.
            expected.add(String.format(url, key));
        }
        synchronized (asked) {
            assertEquals(expected, asked);
        }
        assertEquals("This license key is not valid", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getSharedPreferences(LicenseActivity.SHAREDPREFERENCES_LICENSE, Context.MODE_PRIVATE)
                .contains(LicenseActivity.PREFERENCES_ENDPOINT));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
