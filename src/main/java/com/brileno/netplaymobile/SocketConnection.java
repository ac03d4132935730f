package com.brileno.netplaymobile;

import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Line-based TCP client that runs one worker thread per connect(). Each received line, without its
 * CR or LF, goes to onReceive. Writes made on the UI thread are queued for the worker.
 */
public class SocketConnection {

    private Socket socket;
    private BufferedReader reader;
    private BufferedWriter writer;
    private boolean connected = false;
    Exception lastError = null;

    private final String tag = getClass().getName();

    // the connect timeout, in milliseconds
    private int timeoutMs;

    // the server IP and port
    private String host;
    private int port;

    private SocketListener listener;

    private ExecutorService executor = null;

    /**
     * Holds at most 32 pending writes. put() on the UI thread blocks while the queue is full.
     */
    private BlockingQueue<String> outgoing = new ArrayBlockingQueue<>(32);

    public boolean hasFailed() {
        return failed;
    }
    public SocketConnection(
            String host, int port,
            int timeoutMs, SocketListener listener) {
        this.host = host.replace("/","");
        this.port = port;
        this.timeoutMs = timeoutMs;
        this.listener = listener;
    }
    private boolean failed = false;

    /**
     * Worker body: connect, then poll until interrupted or EOF. Each pass drains queued writes,
     * reads one char if ready, or else waits up to 50 ms for one.
     */
    protected void readLoop() {
        // This worker's own socket. A connect() after disconnect() hands the fields to the next
        // worker, so this one closes only its own socket and leaves the fields to that worker.
        Socket own = new Socket();
        try {

            // Open socket
            Log.d(tag, "Opening socket connection.");
            socket = own;
            own.connect(new InetSocketAddress(host, port), timeoutMs);
            own.setSoTimeout(50);

            // Open I/O streams
            reader = new BufferedReader(new InputStreamReader(own.getInputStream()));
            writer = new BufferedWriter(new OutputStreamWriter(own.getOutputStream()));
            connected = true;
            // The field is set before onConnected so that send() calls made from the callback are
            // accepted.
            listener.onConnected();

            // Matches once the buffer ends in CR or LF. "ok\r\n" delivers "ok" at the \r, then an
            // empty string for the lone \n.
            Pattern p = Pattern.compile("^(.*)[\\r\\n]");
            StringBuilder readBuffer = new StringBuilder();
            // This local shadows the field and only controls the loop. The field is cleared after
            // the loop.
            boolean connected = true;
            while (!Thread.currentThread().isInterrupted() && connected) {

                // write queue out request
                while (outgoing.size() > 0) {
                    String cmd = outgoing.take();
                    send(cmd);
                }
                // read input
                if (reader.ready()) {
                    int data = -1;
                    try {
                        data = reader.read();
                    } catch (IOException ex) {
                        Log.e(tag, "doInBackground(): " + ex.toString());
                        connected = false;
                        data = -1;
                        lastError = null;
                    }
                    if (data > -1) {
                        readBuffer.append((char) data);
                        Matcher m = p.matcher(readBuffer.toString());

                        // a line feed or carriage return
                        // became the last character!
                        // we have a candidate!
                        if (m.matches()) {
                            // extract the string
                            String payload = m.matches() ? m.group(1) : "";
                            // dispatch and item
                            listener.onReceive(payload);
                            // reset for the next item!
                            readBuffer = new StringBuilder();
                        }
                    } else {
                        Log.e(tag, "EOF received, closing");
                        connected = false;
                    }
                } else {
                    // ready() never reports the end of the stream, so a read that waits at most
                    // 50 ms (the socket's timeout) looks for it; a character it finds is put back.
                    reader.mark(1);
                    try {
                        if (reader.read() < 0) {
                            Log.e(tag, "EOF received, closing");
                            connected = false;
                        } else {
                            reader.reset();
                        }
                    } catch (SocketTimeoutException ex) {
                    }
                }
            }
        } catch (UnknownHostException ex) {
            Log.e(tag, "doInBackground(): " + ex.toString());
            lastError = Thread.currentThread().isInterrupted() ? null : ex;
        } catch (IOException ex) {
            Log.d(tag, "doInBackground(): " + ex.toString());
            // I/O errors, including the socket closed by disconnect(), count as a normal close
            // and never set failed.
            lastError = null;
        } catch (Exception ex) {
            Log.e(tag, "doInBackground(): " + ex.toString());
            lastError = Thread.currentThread().isInterrupted() ? null : ex;
        } finally {
            try {
                own.close();
                if (socket == own) {
                    writer.close();
                    reader.close();
                }
            } catch (Exception ex) {
            }
        }
        // A newer worker holds the fields: its connection is not this one's to report or clear.
        if (socket != null && socket != own) {
            return;
        }

        // The listener is notified before connected is cleared. Failed is set only for a non-null
        // error.
        this.listener.onDisconnected(lastError);
        this.connected = false;
        if (lastError != null) {
            this.failed = true;
        }
    }

    /**
     * Android forbids network I/O on the main thread, so calls from it are queued for the worker.
     * Other threads write directly. Data is dropped while not connected.
     */
    public void send(String data) {
        if (this.connected) {
            if ( Looper.myLooper() == Looper.getMainLooper() )  {
                try {
                    outgoing.put(data);
                    Log.d("write", "pushed queue write(): data = " + data + " : " + outgoing.size());
                } catch (InterruptedException ex) {
                    Log.e("write", "Could not push new write data");
                }
                return;
            }

            // write output
            try {
                Log.d("write", "write(): data = " + data);
                writer.write(data, 0, data.length());
                writer.flush();
            } catch (IOException ex) {
                Log.e("write", "write(): " + ex.toString());
            } catch (NullPointerException ex) {
                Log.e("write", "write(): " + ex.toString());
            }
        } else {
            Log.d("write", "write() but socket closed: data = " + data);
        }
    }

    /**
     * Resets all state flags, stops any previous worker, and starts a fresh single-thread executor
     * running readLoop.
     */
    public void connect(Executor executor) {

        this.lastError = null;
        this.connected = false;
        this.failed = false;
        // Prepare task
        final Runnable task = new Runnable() {
            public void run() {
                readLoop();

            }
        };

        // Restart the background task if one is already running
        if (this.executor != null) {
            Log.e(tag, "Executor pool already started!");
            disconnect();
        }
        this.executor = Executors.newSingleThreadExecutor();
        this.executor.execute(task);
    }

    public void disconnect() {

        try {
            Log.d(tag, "Closing the socket connection.");

            if (this.executor != null) {
                // shutdownNow interrupts the worker, which ends its read loop.
                this.executor.shutdownNow();
                this.executor = null;
            }

            if (socket != null) {
                socket.close();
                socket = null;
            }

            if (writer != null & reader != null) {
                writer.close();
                reader.close();
            }
        } catch (IOException ex) {
            Log.e(tag, "disconnect(): " + ex.toString());
        }
        this.connected = false;
    }

    public boolean isConnected() {
        return this.connected;
    }

}
