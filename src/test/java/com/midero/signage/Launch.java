/*
 * Runs an activity under Robolectric as an interactive console. main stores the activity's simple
 * name in a system property and runs this class through JUnitCore, so the runner builds the
 * Android sandbox before run() starts. run() starts a daemon thread that moves standard input
 * lines into a queue, then loops: it applies at most one command, idles the main looper, and
 * prints only what changed since the last pass. describe walks the view tree to build the screen
 * text compared on each pass. The process exits 0 only when run() finishes without failing.
 */
package com.midero.signage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part that Android does on a phone: starts the activity named by args[0] under
 * Robolectric, prints its screen whenever it changes and what Android would show beside it (toasts,
 * notifications, started activities), and reads standard input until it ends: "ID=TEXT" sets that
 * view's text, "ID" clicks it. Not a test: surefire does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Queued by the reader thread once input ends; the loop compares it by reference, and empty
     * input lines never enter the queue, so only this object ends the loop.
     */
    private static final String END = "";

    /**
     * args[0] is a simple class name in this package, such as "MainActivity"; without it main
     * throws before anything runs.
     */
    public static void main(String[] args) {
        // A system property, since the sandbox loads this class again.
        System.setProperty("launch.activity", args[0]);
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // For "MainActivity" this loads com.midero.signage.MainActivity; asSubclass throws
        // ClassCastException if the class is not an Activity.
        Class<?> type = Class.forName(Launch.class.getPackage().getName() + "." + System.getProperty("launch.activity"));
        // setup() takes the activity through creation to a resumed, visible state before the first
        // command is read.
        Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Reading happens on its own thread so a blocking readLine never stops the loop from
        // idling the looper and reporting changes that arrive without input.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isEmpty()) lines.add(line);
                }
            } catch (Exception e) {
                // A read error is printed, and END is still queued afterwards, so the loop ends
                // either way.
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        String screen = "";
        int toasts = 0;
        Notification notification = null;
        // The first pass has no command, so the starting screen prints at once; poll returns null
        // after 100 ms without input, so the screen is still checked about ten times a second.
        for (String line = null; line != END; line = lines.poll(100, TimeUnit.MILLISECONDS)) {
            if (line != null) {
                System.out.println("> " + line);
                // The limit of 2 keeps any later "=" in the text: "host=a=b" sets view "host" to
                // "a=b", while "button" gives one part and becomes a click.
                String[] parts = line.split("=", 2);
                // getIdentifier returns 0 for a name that is not an id resource of this package.
                View view = activity.findViewById(activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName()));
                // The cast fails unless the view is a TextView, which includes EditText.
                if (parts.length > 1) ((TextView) view).setText(parts[1]);
                else view.performClick();
            }
            // Runs the main-thread tasks the command posted, so their effects appear in this
            // pass's output.
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder now = new StringBuilder("screen:\n");
            describe(activity.findViewById(android.R.id.content), now);
            // Printed only when the text differs; screen starts empty and now always begins with
            // "screen:", so the first pass always prints.
            if (!now.toString().equals(screen)) System.out.print(screen = now.toString());
            // toasts counts the toasts already reported, so each pass reports only those shown
            // since.
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Compared by reference, so only a newly posted notification 0 prints; before any is
            // posted both sides are null. A red LED prints as #FFFF0000.
            if (shadowOf(notifications).getNotification(0) != notification) {
                notification = shadowOf(notifications).getNotification(0);
                System.out.printf("notification 0: %s, lights #%08X%n",
                        notification.extras.getCharSequence(Notification.EXTRA_TITLE), notification.ledARGB);
            }
            // getNextStartedActivity removes each intent it returns, so every started activity is
            // printed once.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started.getComponent().getClassName() + " EXTRA_URL=" + started.getStringExtra("EXTRA_URL"));
            }
        }
    }

    // One line for each view that has an id: its id name, class, text and plain background colour.
    private static void describe(View view, StringBuilder out) {
        // The content frame is the root passed in and is not listed; views without an id are
        // skipped, but their children are still walked.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            out.append("  ").append(view.getResources().getResourceEntryName(view.getId()))
                    .append(' ').append(view.getClass().getSimpleName());
            if (view instanceof TextView) out.append(" \"").append(((TextView) view).getText()).append('"');
            if (view.getBackground() instanceof ColorDrawable) {
                // %08X pads to eight hex digits, alpha first, so opaque yellow prints as
                // #FFFFFF00.
                out.append(String.format(" #%08X", ((ColorDrawable) view.getBackground()).getColor()));
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
