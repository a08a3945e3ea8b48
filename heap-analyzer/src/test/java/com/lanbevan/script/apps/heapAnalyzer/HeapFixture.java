package com.lanbevan.script.apps.heapAnalyzer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Objects the tests made, and a heap dump of this JVM that holds them: HELD is reachable from its
 * class's static field; HELD.shared is held both strongly and through a WeakReference; the Node
 * held by HELD.soft is reachable only through a SoftReference's referent.
 */
public class HeapFixture {
    public static class Node {
        public String label;
        public Node next;
        public Object shared;
        public WeakReference<Object> weak;
        public SoftReference<Node> soft;
        public int[] numbers = {7, 8, 9};
        public Object[] items;
        public long count = 42;
        public double ratio = 2.5;
        public boolean flag = true;
        public char grade = 'Q';
    }

    public static class SubNode extends Node {
    }

    public static Node HELD;
    private static String sDumpPath;

    public static synchronized String dump() throws Exception {
        if (sDumpPath == null) {
            makeObjects();
            File file = File.createTempFile("heap-fixture", ".hprof");
            file.delete();
            file.deleteOnExit();
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getAbsolutePath(), true);
            sDumpPath = file.getAbsolutePath();
        }
        return sDumpPath;
    }

    /** In a method of its own, so that no local variable of the dumping frame is a GC root. */
    private static void makeObjects() {
        HELD = new Node();
        HELD.label = new String("fixture-root");
        HELD.next = new SubNode();
        HELD.next.label = new String("fixture-sub");
        HELD.shared = new StringBuilder("shared");
        HELD.weak = new WeakReference<Object>(HELD.shared);
        Node lonely = new Node();
        lonely.label = new String("fixture-lonely");
        lonely.items = new Object[]{Integer.valueOf(70000)};
        HELD.soft = new SoftReference<Node>(lonely);
        HELD.items = new Object[]{HELD.next, null};
    }
}
