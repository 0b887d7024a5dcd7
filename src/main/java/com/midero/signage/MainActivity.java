/*
 * Connects a TcpClient to a host and port on a background task and, every three seconds, moves to
 * the next of four colors: it paints the background, posts a notification that asks for that LED
 * color, and sends a matching fixed byte sequence over TCP. The button reads a new host and port,
 * stops the current client and starts a new connect task. The tcp field is set on the background
 * thread and read on the UI thread, so each use checks it for null. onDestroy cancels the timer
 * and stops the client.
 */
package com.midero.signage;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    View          layout_interact;
    Context       context;
    TcpClient     tcp;
    Timer         timer_interact;

    /**
     * Created on the main thread, so work posted from the timer thread runs where views may be
     * touched.
     */
    final Handler handler_interact = new Handler();
    /**
     * Color index kept in 0–3; it starts at 0, so the first tick raises it to 1 and shows red.
     */
    int           state = 0;
    /**
     * host and port start from TcpClient's defaults, are replaced by the button, and are read by
     * ConnectTask when it builds a client.
     */
    String        host  = TcpClient.SERVER_IP;
    int           port  = TcpClient.SERVER_PORT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        context          = this;
        layout_interact  = findViewById(R.id.background);

        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EditText hostEdit = (EditText)findViewById(R.id.host);
                EditText portEdit = (EditText)findViewById(R.id.port);
                host = hostEdit.getText().toString();
                // An empty or non-numeric port field leaves the connection as it is.
                try {
                    // "5000" parses to 5000; "" or "abc" throws and returns, after host has
                    // already been replaced but with no reconnect.
                    port = Integer.parseInt(portEdit.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // stopClient clears the old client's run flag and closes its output streams before
                // a fresh client is built.
                tcp.stopClient();
                new ConnectTask().execute("");
            }
        });
        new ConnectTask().execute("");

        //the following Timer implementation updates the interaction layout every 3 seconds
        timer_interact = new Timer();

        // The TimerTask runs on the timer's own thread, so updateGUI only posts to the handler;
        // the first tick comes after 3000 ms, then one every 3000 ms.
        timer_interact.schedule(new TimerTask() {

            @Override
            public void run() {
                updateGUI();
            }

        }, 3000, 3000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer_interact.cancel();
        if (tcp != null) tcp.stopClient();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // Update GUI periodically
    private void updateGUI() {
        handler_interact.post(runnable_interact);
    }

    final Runnable runnable_interact = new Runnable() {
        public void run() {
            int color;
            byte[] colorbin = hexStringToByteArray("090100F300FF000004");
            state ++;
            // Wrapping keeps state in 0–3 before the switch, e.g. 3 becomes 4 and then 0, so the
            // cycle repeats red, yellow, blue, green.
            if (state > 3) state = 0;
            switch(state) {
                case 0:
                    color    = Color.GREEN;
                    colorbin = hexStringToByteArray("090100F30100FF0005");
                    break;
                case 1:
                    color    = Color.RED;
                    colorbin = hexStringToByteArray("090100F301FF000005");
                    break;
                case 2:
                    color    = Color.YELLOW;
                    colorbin = hexStringToByteArray("090100F301FFFF0005");
                    break;
                case 3:
                    color    = Color.BLUE;
                    colorbin = hexStringToByteArray("090100F3010000FF05");
                    break;
                default:
                    color = Color.WHITE;
            }
            layout_interact.setBackgroundColor(color);
            // setLights asks for the color on for 1000 ms and off for 0 ms.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.icon)
                            .setLights(color, 1000, 0)
                            .setContentTitle("Color LED change")
                            .setContentText("Hello World!");
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing id 0 replaces the previous notification instead of adding a new one each
            // tick.
            mNotificationManager.notify(0, notification);
            // The byte overload writes on a new thread; tcp stays null until ConnectTask has
            // assigned it.
            if (tcp != null) tcp.sendMessage(colorbin);
        }
    };

    /**
     * Each pair of hex digits becomes one byte, high digit shifted left by 4, e.g. "0A" gives 10
     * and "FF" gives 255, stored as (byte) -1; the input needs an even length.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * doInBackground stays inside tcp.run() until the server closes, an error occurs or the client
     * is stopped, then returns null.
     */
    public class ConnectTask extends AsyncTask<String, String, TcpClient> {

        @Override
        protected TcpClient doInBackground(String... message) {
            //create a TcpClient object
            tcp = new TcpClient(new TcpClient.OnMessageReceived() {
                @Override
                //here the messageReceived method is implemented
                public void messageReceived(String message) {
                    //this method calls the onProgressUpdate
                    publishProgress(message);
                }
            });
            // The host and port are read when the task runs, so they carry the button's latest
            // values.
            tcp.setHost(host);
            tcp.setPort(port);
            // execute() runs tasks one at a time in order, so a task started by the button begins
            // only after this blocking call returns.
            tcp.run();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }
}
