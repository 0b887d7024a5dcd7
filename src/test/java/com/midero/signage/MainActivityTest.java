/*
 * Tests MainActivity's connection cycle under Robolectric, driving its main looper by hand through
 * idleUntil. It first checks the state with no server, where the background and the LED of
 * notification 0 turn red. A local socket then takes one 9-byte frame after host and port are
 * entered and the button is clicked, and the background turns yellow. Last, after the activity is
 * destroyed, the LED stays yellow through 3.5 s of idling.
 */
package com.midero.signage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tickColoursAndNotifiesThenFramesGoToTheServerConnected() throws Exception {
        // The controller is kept so the activity can later be paused, stopped and destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // No server at first: the first tick still turns red and posts notification 0.
        idleUntil(() -> activity.layout_interact.getBackground() instanceof ColorDrawable);
        assertEquals(Color.RED, ((ColorDrawable) activity.layout_interact.getBackground()).getColor());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(Color.RED, shadowOf(notifications).getNotification(0).ledARGB);
        // An empty port leaves the connection as it is.
        activity.findViewById(R.id.button).performClick();

        // Port 0 picks any free port; the socket listens on loopback only, with a backlog of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept blocks, so it runs on its own thread; the 10 s read timeout makes a silent
            // client fail the test rather than hang it.
            FutureTask<byte[]> frame = new FutureTask<>(() -> {
                try (Socket peer = server.accept(); InputStream in = peer.getInputStream()) {
                    peer.setSoTimeout(10000);
                    // Returns fewer than 9 bytes if the client closes first, which the byte
                    // comparison then rejects.
                    return in.readNBytes(9);
                }
            });
            new Thread(frame).start();
            ((EditText) activity.findViewById(R.id.host)).setText(server.getInetAddress().getHostAddress());
            ((EditText) activity.findViewById(R.id.port)).setText(String.valueOf(server.getLocalPort()));
            activity.findViewById(R.id.button).performClick();
            // The looper is idled while waiting, since the activity's reaction to the click may
            // depend on main-thread tasks.
            idleUntil(frame::isDone);
            // Built with the activity's own hex helper, so the expected bytes are parsed the same
            // way the activity parses them.
            assertArrayEquals(MainActivity.hexStringToByteArray("090100F301FFFF0005"), frame.get());
            assertEquals(Color.YELLOW, ((ColorDrawable) activity.layout_interact.getBackground()).getColor());
            // Once destroyed, the cycle stops.
            controller.pause().stop().destroy();
            long end = System.currentTimeMillis() + 3500;
            idleUntil(() -> System.currentTimeMillis() > end);
            assertEquals(Color.YELLOW, shadowOf(notifications).getNotification(0).ledARGB);
        }
    }

    /**
     * Checks the condition before each pass, idles the main looper, and sleeps 20 ms; after 10 s
     * without success it fails with AssertionError.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
