/*
 * Opens a loopback socket to IpcServer's port, and the client id must be the first object written,
 * because IpcServer.accept reads exactly one String before any packet and uses it to find the
 * registered listener. After that, a reader thread hands each incoming Object[] to serve, which
 * picks the listener callback from the packet's first item. Sync requests are answered from serve
 * itself, while async requests are answered later by the listener through replyAsyncIpc.
 * sendMessage and replyAsyncIpc both need connectServer to have succeeded first.
 */
package com.lanbevan.service;

import java.io.IOException;
import java.net.Socket;

/**
 * The other end of IpcServer: connects under a client id, sends messages and async replies, and
 * serves the server's messages and requests, in order, on a thread of its own.
 */
public class IpcClient {
    public interface ClientMessageListener {
        void onReceiveMessage(Object obj);

        void onAsyncIpcMessage(Object cmd, Object para, String ipcId);

        Object onSyncIpcMessage(Object cmd, Object para, String ipcId);
    }

    /**
     * Stays null until connectServer opens a socket, so sendMessage and replyAsyncIpc throw
     * NullPointerException before then.
     */
    private IpcServer.Connection mConnection = null;

    public void connectServer(String clientId, int port, final ClientMessageListener listener) {
        try {
            mConnection = new IpcServer.Connection(new Socket("127.0.0.1", port));
        } catch (IOException e) {
            e.printStackTrace();
            // A failed connect leaves mConnection unchanged and starts no reader thread.
            return;
        }
        mConnection.write(clientId);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Object[] packet;
                    try {
                        // The loop ends only when read throws IOException, which happens on a
                        // closed or broken stream or on a class this end cannot load.
                        packet = (Object[]) mConnection.read();
                    } catch (IOException e) {
                        return;
                    }
                    try {
                        serve(packet, listener);
                    } catch (Exception e) {
                        // A listener's exception is printed and the loop goes on, so later packets
                        // are still served.
                        e.printStackTrace();
                    }
                }
            }
        }, "IpcClient-" + clientId);
        // This thread is not marked daemon, so it keeps the JVM running while the connection stays
        // open.
        reader.start();
    }

    private void serve(Object[] packet, ClientMessageListener listener) {
        // Packet layouts are kind and payload for "msg", and kind, ipcId, cmd, para for "async"
        // and "sync".
        if ("msg".equals(packet[0])) {
            listener.onReceiveMessage(packet[1]);
        } else if ("async".equals(packet[0])) {
            // Nothing is written back here; the listener must answer with replyAsyncIpc under this
            // ipcId and end with finished true.
            listener.onAsyncIpcMessage(packet[2], packet[3], (String) packet[1]);
        } else if ("sync".equals(packet[0])) {
            Object value = null;
            try {
                value = listener.onSyncIpcMessage(packet[2], packet[3], (String) packet[1]);
            } finally {
                // Because this write sits in finally, a listener that throws still gets a reply
                // with a null value. The server's syncIpc then returns null at once instead of
                // waiting out its timeout.
                mConnection.write(new Object[]{"reply", packet[1], value, true});
            }
        }
    }

    public void sendMessage(Object obj) {
        mConnection.write(new Object[]{"msg", obj});
    }

    public void replyAsyncIpc(String ipcId, Object value, boolean finished) {
        mConnection.write(new Object[]{"reply", ipcId, value, finished});
    }
}
