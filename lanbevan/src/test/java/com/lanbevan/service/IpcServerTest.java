/*
 * Runs a real IpcServer and IpcClient over loopback in one JVM. connect registers a fresh id,
 * connects the client, and waits for onConnect, which the server queues only after it has stored
 * the connection. Without that wait, sendMessage would drop messages and syncIpc would return
 * null. The tests cover messages both ways, sync calls that are answered, time out, fail or target
 * an unknown id, and async replies that stop at the finished one.
 */
package com.lanbevan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class IpcServerTest {
    /**
     * Each queue holds ten items, and add throws IllegalStateException once it is full.
     */
    private final BlockingQueue<Object> mServerHeard = new ArrayBlockingQueue<>(10);
    private final BlockingQueue<Object> mClientHeard = new ArrayBlockingQueue<>(10);
    private final CountDownLatch mConnected = new CountDownLatch(1);

    /** Registers a fresh id and connects a client to it, as MainFrame and HeapAnalyzerServer do. */
    private String connect(IpcClient client, IpcClient.ClientMessageListener listener) throws Exception {
        IpcServer server = IpcServer.getInstance();
        String clientId = server.getNewClientId();
        server.registClient(clientId, new IpcServer.ServerMessageListener() {
            public void onConnect() { mConnected.countDown(); }
            public void onReceiveMessage(Object obj) { mServerHeard.add(obj); }
            public void onAsyncIpcMessage(Object cmd, Object para, String ipcId) { }
            public Object onSyncIpcMessage(Object cmd, Object para, String ipcId) { return null; }
        });
        client.connectServer(clientId, server.getSocketPort(), listener);
        assertTrue(mConnected.await(10, TimeUnit.SECONDS));
        return clientId;
    }

    @Test
    public void messagesGoBothWaysAndSyncCallsAreAnsweredOrTimeOut() throws Exception {
        final IpcClient client = new IpcClient();
        String clientId = connect(client, new IpcClient.ClientMessageListener() {
            public void onReceiveMessage(Object obj) { mClientHeard.add(obj); }
            public void onAsyncIpcMessage(Object cmd, Object para, String ipcId) { }
            public Object onSyncIpcMessage(Object cmd, Object para, String ipcId) {
                if ("slow".equals(cmd)) {
                    try { Thread.sleep(1000); } catch (InterruptedException e) { }
                }
                if ("fail".equals(cmd)) {
                    throw new IllegalStateException("a listener's fault");
                }
                return cmd + ":" + ((HashMap<?, ?>) para).get("n");
            }
        });
        IpcServer server = IpcServer.getInstance();

        client.sendMessage("update");
        assertEquals("update", mServerHeard.poll(10, TimeUnit.SECONDS));
        HashMap<String, Object> map = new HashMap<>();
        map.put("n", 1);
        // The same map is sent twice with n changed in between; Connection's reset after each
        // write makes the second copy carry 2.
        server.sendMessage(clientId, map);
        map.put("n", 2);
        server.sendMessage(clientId, map);
        assertEquals(1, ((HashMap<?, ?>) mClientHeard.poll(10, TimeUnit.SECONDS)).get("n"));
        assertEquals(2, ((HashMap<?, ?>) mClientHeard.poll(10, TimeUnit.SECONDS)).get("n"));

        // -1 waits with no limit.
        assertEquals("get:2", server.syncIpc(clientId, "get", map, -1));
        // 100 ms runs out before the one-second sleep ends, so the result is null. The late
        // "slow:2" reply then finds no waiter and is dropped.
        assertNull(server.syncIpc(clientId, "slow", map, 100));
        // The client answers a failing listener with null through its finally, so this returns
        // null well inside the 5000 ms. It comes only after the slow call, since the client serves
        // requests on a single thread.
        assertNull(server.syncIpc(clientId, "fail", map, 5000));
        // The stray replies left by the slow and failed calls carry other ipcIds, so this call
        // still gets its own answer.
        assertEquals("get:2", server.syncIpc(clientId, "get", map, 5000));
        // An id with no connection gives null at once.
        assertNull(server.syncIpc("nobody", "get", map, 100));
    }

    @Test
    public void asyncRepliesReachTheListenerOnTheSwingThreadUntilFinished() throws Exception {
        final IpcClient client = new IpcClient();
        String clientId = connect(client, new IpcClient.ClientMessageListener() {
            public void onReceiveMessage(Object obj) { }
            public void onAsyncIpcMessage(Object cmd, Object para, String ipcId) {
                // Sends an open reply, then a null finished reply, then one more after finished,
                // which onReply should drop.
                client.replyAsyncIpc(ipcId, cmd + " started", false);
                client.replyAsyncIpc(ipcId, null, true);
                client.replyAsyncIpc(ipcId, "after finished", true);
            }
            public Object onSyncIpcMessage(Object cmd, Object para, String ipcId) { return null; }
        });
        final List<Object> sources = new ArrayList<>();
        // Counts only the two replies expected to reach the listener.
        final CountDownLatch replies = new CountDownLatch(2);
        IpcServer.getInstance().asyncIpc(clientId, "open", null, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sources.add(SwingUtilities.isEventDispatchThread() ? e.getSource() : "off the Swing thread");
                replies.countDown();
            }
        });
        assertTrue(replies.await(10, TimeUnit.SECONDS));
        // A sync round trip after the stray third reply shows it has been read and dropped.
        IpcServer.getInstance().syncIpc(clientId, "ping", null, 5000);
        // The empty task waits until every event posted so far has run, so a listener call for the
        // stray reply would already be counted.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { }
        });
        assertEquals(2, sources.size());
        assertEquals("open started", sources.get(0));
        // The null value of the finished reply arrives as "", because ActionEvent cannot have a
        // null source.
        assertEquals("", sources.get(1));
    }
}
