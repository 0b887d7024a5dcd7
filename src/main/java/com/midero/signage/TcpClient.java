package com.midero.signage;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Blocking client. run() connects and reads lines until stopped or the server closes, and each
 * send uses its own short-lived thread.
 */
public class TcpClient {

    private PrintWriter mBufferOut;
    private BufferedReader mBufferIn;
    // used to send data to the server
    private DataOutputStream out;
    // while this is true, the client keeps reading from the server
    private boolean mRun = false;
    public static final String TAG = "TcpClient";
    // IP of the server
    public static final String SERVER_IP = "127.0.0.1"; //run in localhost // emulator // nc -l -p 5000;
    // port the server is listening
    public static final int SERVER_PORT = 5000;
    /**
     * 0 new, 1 connected, 2 after a read, 3 socket closed, 4 stopped.
     */
    private int state = 0;
    private String host = SERVER_IP;
    private int port = SERVER_PORT;

    private OnMessageReceived mMessageListener = null;
    // received message by the server
    private String mServerMessage;
    //classes that want to receive messages when the server sends them.
    public interface OnMessageReceived {
        public void messageReceived(String message);
    }
    // Constructor of the class.
    // listener receives the messages sent by the server.
    public TcpClient(OnMessageReceived listener) {
        mMessageListener = listener;
        // Overrides any earlier values, so callers set host and port after construction.
        host = TcpClient.SERVER_IP;
        port = TcpClient.SERVER_PORT;
    }
    public int getState() {
        return state;
    }
    public String getHost() {
        return host;
    }
    public void setHost(String host) {
        this.host = host;
    }
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    // Sends the message entered by client to the server
    public void sendMessage(final String message) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PrintWriter writer = mBufferOut;
                if (writer != null) {
                    Log.d(TAG, "Sending: " + message);
                    // println appends a line separator after the explicit "\r\n", so each message
                    // ends with two line breaks.
                    writer.println(message+"\r\n");
                    writer.flush();
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }
    // Sends the message to the server
    public void sendMessage(final byte[] data) {
        // Each call starts a separate thread, so back-to-back frames have no guaranteed order.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // out is null before connecting and after stopClient, so frames sent then are
                // dropped without an error.
                DataOutputStream stream = out;
                if (stream != null) {
                    try {
                        stream.write(data);
                        stream.flush();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }
    // Stops the Client
    public void stopClient() {
        // The read loop checks mRun only between reads. Closing the socket's output stream below
        // also closes the socket, which ends a blocked readLine with an exception.
        mRun = false;
        if (mBufferOut != null) {
            mBufferOut.flush();
            mBufferOut.close();
        }
        if (out != null) {
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        // Cleared so lines still arriving are not delivered to the caller.
        mMessageListener = null;
        mBufferIn = null;
        mBufferOut = null;
        out = null;
        mServerMessage = null;
        state = 4;
    }
    //What does when running
    public String run(){
        mRun = true;
        String retval;
        try {
            // Name lookup and connect block, so this must run off the UI thread.
            InetAddress serverAddr = InetAddress.getByName(host);
            Log.e("TCP Client", "C: Connecting...");
            //create a socket to make the connection with the server
            Socket socket = new Socket(serverAddr, port);
            state = 1;
            try {
                //out used to send messages to the server
                out = new DataOutputStream(socket.getOutputStream());
                mBufferOut = new PrintWriter(socket.getOutputStream());
                //mBufferIn used to get the server messages
                mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while(mRun){
                    mServerMessage = mBufferIn.readLine();
                    if (mServerMessage == null) break; // the server closed the connection
                    state = 2;
                    if ((mServerMessage != null) && (mMessageListener != null)) {
                        //call the method messageReceived from Main Activity class
                        mMessageListener.messageReceived(mServerMessage);
                    }
                }
                retval = "Received: " + mServerMessage;
                Log.e("RESPONSE FROM SERVER", "S: Received Message: '" + mServerMessage + "'");
            }  catch (Exception e) {
                retval = "TCP Error: " + e.getMessage();
                Log.e("TCP", "S: Error", e);
            } finally {
                //the socket must be closed.
                socket.close();
                state = 3;
            }

        } catch (Exception e) {
            retval = "TCP Error: " + e.getMessage();
            Log.e("TCP", "C: Error", e);
        }
        return retval;
    }
}
