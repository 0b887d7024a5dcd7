/*
 * Tests TcpClient against a loopback ServerSocket, running run() on a separate thread through a
 * FutureTask so each test can wait for it to return. The first test sends a line from the server
 * to the listener, reads back a text and a byte message from the client, and stops it. The second
 * closes the server's side and expects run() to end. The third points the client at a freed port
 * and expects an error string instead of an exception.
 */
package com.midero.signage;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

// Robolectric only for android.util.Log.
@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {

    @Test
    public void clientTradesLinesAndBytesUntilStopped() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            // The listener queues every received line, so the test can wait for one with a
            // timeout.
            TcpClient client = new TcpClient(received::add);
            client.setHost(server.getInetAddress().getHostAddress());
            client.setPort(server.getLocalPort());
            // FutureTask lets the test wait for run() to return and rethrows anything it threw.
            FutureTask<String> run = new FutureTask<>(client::run);
            new Thread(run).start();
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                peer.getOutputStream().write("hello\n".getBytes(StandardCharsets.UTF_8));
                // The newline is not part of the delivered message.
                assertEquals("hello", received.poll(5, SECONDS));
                assertEquals(2, client.getState());

                InputStream in = peer.getInputStream();
                client.sendMessage("status");
                // The text message arrives as "status\r\n" followed by the platform line
                // separator, so exactly that many bytes are read.
                String line = "status\r\n" + System.lineSeparator();
                assertEquals(line, new String(in.readNBytes(line.length()), StandardCharsets.UTF_8));
                byte[] frame = MainActivity.hexStringToByteArray("090100F3010000FF05");
                client.sendMessage(frame);
                // A byte message is written unchanged, with nothing appended.
                assertArrayEquals(frame, in.readNBytes(frame.length));

                client.stopClient();
                // Fails with a timeout if run() does not return within 5 s of stopClient.
                run.get(5, SECONDS);
            }
        }
    }

    @Test
    public void runEndsWhenTheServerCloses() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TcpClient client = new TcpClient(message -> { });
            client.setHost(server.getInetAddress().getHostAddress());
            client.setPort(server.getLocalPort());
            FutureTask<String> run = new FutureTask<>(client::run);
            new Thread(run).start();
            // Accepting and at once closing leaves the client with a connection that ends straight
            // away, which should end run().
            server.accept().close();
            run.get(5, SECONDS);
            assertEquals(3, client.getState());
        }
    }

    @Test
    public void runWithNoServerReturnsAnError() throws Exception {
        // Opening and closing a socket gives a loopback port with nobody listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        TcpClient client = new TcpClient(message -> { });
        client.setHost(closed.getInetAddress().getHostAddress());
        client.setPort(closed.getLocalPort());
        // run() reports the failure in its return value rather than throwing.
        assertTrue(client.run().startsWith("TCP Error: "));
    }
}
