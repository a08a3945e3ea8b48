/*
 * Runs a server socket on a random loopback port and reads the id each new client sends first. It
 * gives every client a reader thread and a single-thread dispatcher for that client's messages.
 * Replies are matched by ipcId: a waiting syncIpc gets its reply through a one-slot queue, and an
 * asyncIpc listener gets its replies on the Swing thread until one is marked finished. The
 * listener and connection maps, the sync waiters and the async listeners are all guarded by the
 * instance's monitor. registClient must run before the client connects, because accept looks up
 * the listener only once.
 */
package com.lanbevan.service;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * One loopback server per process. Each client connects under an id registered with registClient;
 * the server sends it messages and requests, and its listener hears the client's messages.
 * Every packet is an Object[] whose first item names its kind: "msg", "sync", "async" or "reply".
 */
public class IpcServer {
    public interface ServerMessageListener {
        void onConnect();

        void onReceiveMessage(Object obj);

        void onAsyncIpcMessage(Object cmd, Object para, String ipcId);

        Object onSyncIpcMessage(Object cmd, Object para, String ipcId);
    }

    /**
     * Created on first use by getInstance.
     */
    private static IpcServer mInstance = null;

    private final ServerSocket mServerSocket;
    private int mClientCount = 0;
    private long mIpcCount = 0;
    private final HashMap<String, ServerMessageListener> mListeners = new HashMap<>();
    /**
     * Holds the current connection for each id; a client that connects again under the same id
     * replaces the entry.
     */
    private final HashMap<String, Connection> mConnections = new HashMap<>();
    /**
     * Holds one one-slot queue for each sync call, and only while its syncIpc is still waiting.
     */
    private final HashMap<String, BlockingQueue<Object[]>> mSyncWaiters = new HashMap<>();
    /**
     * Each entry stays until a reply marked finished arrives for its ipcId.
     */
    private final HashMap<String, ActionListener> mAsyncListeners = new HashMap<>();

    /**
     * If binding fails, mInstance stays null, so the next call tries again after throwing
     * IllegalStateException.
     */
    public static synchronized IpcServer getInstance() {
        if (mInstance == null) {
            try {
                mInstance = new IpcServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return mInstance;
    }

    private IpcServer() throws IOException {
        mServerSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // accept reads the client id on this thread, so the next connection is
                        // taken only after the previous client has sent its id.
                        accept(mServerSocket.accept());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "IpcServer-accept");
        // As a daemon, this thread does not keep the JVM alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getSocketPort() {
        return mServerSocket.getLocalPort();
    }

    public synchronized String getNewClientId() {
        // Yields "client1", "client2" and so on, unique for the life of the process.
        return "client" + (++mClientCount);
    }

    public synchronized void registClient(String clientId, ServerMessageListener listener) {
        // Registering an id a second time replaces its listener, but a client that is already
        // connected keeps the listener it got at accept.
        mListeners.put(clientId, listener);
    }

    public void sendMessage(String clientId, Object obj) {
        Connection connection = getConnection(clientId);
        // Before the client has connected, the message is dropped without notice.
        if (connection != null) {
            connection.write(new Object[]{"msg", obj});
        }
    }

    /**
     * Waits for the client's answer; a negative time waits without limit. Null on timeout or when
     * the client is not connected.
     */
    public Object syncIpc(String clientId, Object cmd, Object para, long milliSecond) {
        Connection connection = getConnection(clientId);
        if (connection == null) {
            return null;
        }
        String ipcId = newIpcId();
        // The waiter is put in the map before the request is written, so a fast reply finds it in
        // onReply rather than falling through and being dropped.
        BlockingQueue<Object[]> waiter = new ArrayBlockingQueue<>(1);
        synchronized (this) {
            mSyncWaiters.put(ipcId, waiter);
        }
        try {
            connection.write(new Object[]{"sync", ipcId, cmd, para});
            // take waits with no limit. poll returns null when the time runs out, and with 0 it
            // checks once without waiting.
            Object[] reply = milliSecond < 0 ? waiter.take() : waiter.poll(milliSecond, TimeUnit.MILLISECONDS);
            // A reply whose value is null gives the same null as a timeout.
            return reply == null ? null : reply[2];
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            synchronized (this) {
                // After removal, a reply that arrives late finds neither a waiter nor an async
                // listener under this ipcId, so onReply drops it.
                mSyncWaiters.remove(ipcId);
            }
        }
    }

    /**
     * Returns at once; the listener runs on the Swing event thread for each reply, with the value
     * as the event's source ("" for null), until the reply marked finished.
     */
    public void asyncIpc(String clientId, Object cmd, Object para, ActionListener actionListener) {
        Connection connection = getConnection(clientId);
        if (connection == null) {
            return;
        }
        String ipcId = newIpcId();
        synchronized (this) {
            // The listener is registered before the write for the same reason as in syncIpc. If
            // the client never sends a finished reply, the entry stays in the map.
            mAsyncListeners.put(ipcId, actionListener);
        }
        connection.write(new Object[]{"async", ipcId, cmd, para});
    }

    private synchronized String newIpcId() {
        // Sync and async calls share this counter, so any ipcId belongs to exactly one of the two
        // maps.
        return "ipc" + (++mIpcCount);
    }

    private synchronized Connection getConnection(String clientId) {
        return mConnections.get(clientId);
    }

    private void accept(Socket socket) throws IOException {
        final Connection connection = new Connection(socket);
        // Blocks until the client's first object arrives.
        final String clientId = (String) connection.read();
        final ServerMessageListener listener;
        synchronized (this) {
            // The listener may be null for an id that was never registered. The connection is
            // still kept, and replies are still handled, but messages and onConnect are skipped.
            listener = mListeners.get(clientId);
            mConnections.put(clientId, connection);
        }
        // Client messages reach the listener in order on a thread of their own, so a listener that
        // makes a sync call there is not waiting on the thread that reads the answer.
        final ExecutorService dispatcher = Executors.newSingleThreadExecutor();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Object[] packet = (Object[]) connection.read();
                        // Replies are handled on the reader thread and never go through the
                        // dispatcher, so a listener blocked in syncIpc on the dispatcher still
                        // gets its answer.
                        if ("reply".equals(packet[0])) {
                            onReply(packet);
                        } else if ("msg".equals(packet[0]) && listener != null) {
                            dispatcher.execute(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onReceiveMessage(packet[1]);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    synchronized (IpcServer.this) {
                        // The two-argument remove deletes the entry only while it still maps to
                        // this connection, so a newer connection under the same id is kept.
                        mConnections.remove(clientId, connection);
                    }
                    // Messages already queued still run, and then the dispatcher's thread ends.
                    dispatcher.shutdown();
                }
            }
        }, "IpcServer-" + clientId);
        reader.setDaemon(true);
        reader.start();
        if (listener != null) {
            // onConnect runs on the same thread as the message callbacks, one at a time. By this
            // point the connection is already in mConnections.
            dispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onConnect();
                }
            });
        }
    }

    /** packet: "reply", ipcId, value, finished. */
    private void onReply(Object[] packet) {
        String ipcId = (String) packet[1];
        // Unboxing requires item 3 to be a Boolean.
        final boolean finished = (Boolean) packet[3];
        final ActionListener actionListener;
        synchronized (this) {
            BlockingQueue<Object[]> waiter = mSyncWaiters.get(ipcId);
            if (waiter != null) {
                // A sync waiter takes precedence over an async listener. Its queue holds one
                // reply, so offer refuses any second reply under the same id.
                waiter.offer(packet);
                return;
            }
            // A finished reply removes the listener, so any later reply under that ipcId finds
            // nothing and is dropped. For example, in replies "started", then null finished, then
            // "after finished", the third is dropped.
            actionListener = finished ? mAsyncListeners.remove(ipcId) : mAsyncListeners.get(ipcId);
        }
        if (actionListener != null) {
            // ActionEvent rejects a null source with IllegalArgumentException, so "" stands in for
            // a null value.
            final Object value = packet[2] == null ? "" : packet[2];
            // invokeLater runs tasks in the order they were posted, so replies reach the listener
            // in the order they were read.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    actionListener.actionPerformed(new ActionEvent(value, ActionEvent.ACTION_PERFORMED, finished ? "finished" : "reply"));
                }
            });
        }
    }

    /** Both ends of a connection: an object stream each way, reset after each write. */
    static class Connection {
        private final ObjectOutputStream mOut;
        private final ObjectInputStream mIn;

        Connection(Socket socket) throws IOException {
            // The header is flushed before the input stream is made because the ObjectInputStream
            // constructor blocks until it reads the peer's header; if both ends built their input
            // first, both would wait.
            mOut = new ObjectOutputStream(socket.getOutputStream());
            mOut.flush();
            mIn = new ObjectInputStream(socket.getInputStream());
        }

        /**
         * Being synchronized keeps packets written from different threads from interleaving. A
         * failed write is printed and is not reported to the caller.
         */
        synchronized void write(Object packet) {
            try {
                mOut.writeObject(packet);
                // reset clears the stream's table of objects already sent, so an object written
                // again goes out with its current state. For example, one map sent with n=1 and
                // then n=2 arrives as 1 and then 2.
                mOut.reset();
                mOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Not synchronized, so each connection needs a single reading thread.
         */
        Object read() throws IOException {
            try {
                return mIn.readObject();
            } catch (ClassNotFoundException e) {
                // Wrapping the exception makes an unloadable class end the reader loop just as a
                // closed stream does.
                throw new IOException(e);
            }
        }
    }
}
