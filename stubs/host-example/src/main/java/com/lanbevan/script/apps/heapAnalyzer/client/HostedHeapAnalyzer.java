// Stand-in for the script host (the IDE that runs the heap analyzer as a script; it is not rebuilt
// here). It does the host's part for MainFrame.main(ActionListener) and no more: it registers a
// client with IpcServer, starts HeapAnalyzerServer for it, and answers each name the window sends.
// The host's scripts are Groovy, which reaches package-private members such as MainFrame.mainPanel;
// this Java stand-in sits in the window's package to do the same.
package com.lanbevan.script.apps.heapAnalyzer.client;

import com.lanbevan.script.apps.heapAnalyzer.server.HeapAnalyzerServer;
import com.lanbevan.service.IpcServer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import com.sun.management.HotSpotDiagnosticMXBean;

public class HostedHeapAnalyzer implements ActionListener {
    /** The key under which GroovyHandler reads the answer. */
    static final String RETURN = "groovy_interface_return";

    final IpcServer mServer = IpcServer.getInstance();
    final String mClientId = mServer.getNewClientId();
    final File mDumpFolder;
    ArrayList<String> mHistory = new ArrayList<>();
    MainFrame mFrame;

    HostedHeapAnalyzer(File dumpFolder) {
        mDumpFolder = dumpFolder;
    }

    public static void main(String[] args) throws Exception {
        File dumpFolder = new File(System.getProperty("java.io.tmpdir"), "heap-analyzer-dumps");
        dumpFolder.mkdirs();
        start(new HostedHeapAnalyzer(dumpFolder));
    }

    static HostedHeapAnalyzer start(final HostedHeapAnalyzer host) throws Exception {
        host.mServer.registClient(host.mClientId, new IpcServer.ServerMessageListener() {
            public void onConnect() { System.out.println("host: " + host.mClientId + " connected"); }
            public void onReceiveMessage(Object obj) { System.out.println("host: message " + obj); }
            public void onAsyncIpcMessage(Object cmd, Object para, String ipcId) { }
            public Object onSyncIpcMessage(Object cmd, Object para, String ipcId) { return null; }
        });
        HeapAnalyzerServer.main(new String[]{host.mClientId, String.valueOf(host.mServer.getSocketPort())});
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                host.mFrame = MainFrame.main(host);
            }
        });
        return host;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        HashMap<String, Object> map = (HashMap<String, Object>) e.getSource();
        String name = e.getActionCommand();
        try {
            if (name.equals("syncIpc")) {
                map.put(RETURN, mServer.syncIpc(mClientId, map.get("cmd"), map.get("para"), (Long) map.get("milliSecond")));
            } else if (name.equals("asyncIpc")) {
                mServer.asyncIpc(mClientId, map.get("cmd"), map.get("para"), (ActionListener) map.get("returnAction"));
            } else if (name.equals("showToast")) {
                System.out.println("host: toast " + map.get("message"));
            } else if (name.equals("closeToast")) {
                System.out.println("host: toast closed");
            } else if (name.equals("loadHistory")) {
                map.put(RETURN, new ArrayList<>(mHistory));
            } else if (name.equals("saveHistory")) {
                mHistory = new ArrayList<>((ArrayList<String>) map.get("history"));
            } else if (name.equals("dumpHeap")) {
                dumpHeap();
            } else if (name.equals("openDumpFolder")) {
                System.out.println("host: dump folder " + mDumpFolder);
            } else if (name.equals("saveFile")) {
                Files.write(Paths.get((String) map.get("file")), ((String) map.get("content")).getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("readFile")) {
                map.put(RETURN, new String(Files.readAllBytes(Paths.get((String) map.get("file"))), StandardCharsets.UTF_8));
            } else if (name.equals("selectColumn")) {
                map.put(RETURN, map.get("columns"));
            } else if (name.equals("searchTreeNode")) {
                map.put(RETURN, searchTreeNode((DefaultMutableTreeNode) map.get("rootNode"), (String) map.get("filter")));
            } else if (name.equals("saveConfigure")) {
                System.out.println("host: configure saved");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Stands in for the Android device: dumps this JVM's heap, then opens it as the host does. */
    void dumpHeap() throws Exception {
        final File file = new File(mDumpFolder, "heap-" + System.currentTimeMillis() + ".hprof");
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getAbsolutePath(), true);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mFrame.mainPanel.enableControl(true);
                mFrame.openHprofFile(file.getAbsolutePath());
            }
        });
    }

    static ArrayList<DefaultMutableTreeNode> searchTreeNode(DefaultMutableTreeNode rootNode, String filter) {
        ArrayList<DefaultMutableTreeNode> found = new ArrayList<>();
        for (Enumeration e = rootNode.depthFirstEnumeration(); e.hasMoreElements(); ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            if (node.toString().contains(filter)) {
                found.add(node);
            }
        }
        return found;
    }
}
