/*
 * Checks the three TaskManager kinds: newInstance runs tasks on the Swing event thread,
 * newJavaFxInstance on the JavaFX thread, and newThreadInstance off the Swing thread. runTasks
 * queues three tasks followed by a marker that releases a latch, so in-order execution means the
 * three have run by the time the latch opens. Further tests show that a task that throws does not
 * stop the queue, and that tasks added without auto-run wait for runTask, with index 0 going to
 * the head of the queue.
 */
package com.lanbevan.script.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import javafx.application.Platform;

import org.junit.Test;

public class TaskManagerTest {

    /** Queues three tasks and the marker; each records its order and whether it ran on the wanted thread. */
    private List<String> runTasks(TaskManager manager, final Check onThread) throws Exception {
        // Synchronized because the tasks add to it from the manager's thread while the test thread
        // reads it.
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        for (int i = 1; i <= 3; i++) {
            final String name = "t" + i;
            manager.addTask(new Runnable() {
                @Override
                public void run() {
                    // A wrong thread is recorded in the list instead of being asserted there,
                    // because a failed assertion on another thread would not fail the test.
                    ran.add(onThread.ok() ? name : name + " on the wrong thread");
                }
            });
        }
        manager.addTask(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // The ten-second limit keeps a stalled queue from hanging the test.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return ran;
    }

    interface Check {
        boolean ok();
    }

    @Test
    public void swingTasksRunInOrderOnTheEventThread() throws Exception {
        List<String> ran = runTasks(TaskManager.newInstance(), new Check() {
            public boolean ok() { return SwingUtilities.isEventDispatchThread(); }
        });
        assertEquals(java.util.Arrays.asList("t1", "t2", "t3"), ran);
    }

    @Test
    public void javaFxTasksRunInOrderOnTheFxThread() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        try {
            // Platform.startup runs the Runnable once the JavaFX toolkit is up.
            Platform.startup(new Runnable() {
                public void run() { started.countDown(); }
            });
        } catch (IllegalStateException alreadyStarted) {
            // Platform.startup throws IllegalStateException when the toolkit was already started
            // earlier in the same JVM, so the latch is released directly.
            started.countDown();
        }
        assertTrue(started.await(10, TimeUnit.SECONDS));
        List<String> ran = runTasks(TaskManager.newJavaFxInstance(), new Check() {
            public boolean ok() { return Platform.isFxApplicationThread(); }
        });
        assertEquals(java.util.Arrays.asList("t1", "t2", "t3"), ran);
    }

    @Test
    public void threadTasksRunInOrderOffTheEventThread() throws Exception {
        List<String> ran = runTasks(TaskManager.newThreadInstance(), new Check() {
            public boolean ok() { return !SwingUtilities.isEventDispatchThread(); }
        });
        assertEquals(java.util.Arrays.asList("t1", "t2", "t3"), ran);
    }

    @Test
    public void aTaskThatThrowsStillHandsOnToTheNext() throws Exception {
        TaskManager manager = TaskManager.newThreadInstance();
        // The throwing task comes first, so t1 to t3 appearing afterwards shows the queue carried
        // on past it.
        manager.addTask(new Runnable() {
            public void run() { throw new IllegalStateException("task failed"); }
        });
        List<String> ran = runTasks(manager, new Check() {
            public boolean ok() { return true; }
        });
        assertEquals(java.util.Arrays.asList("t1", "t2", "t3"), ran);
    }

    @Test
    public void aTaskAddedWithoutAutoRunWaitsForRunTaskAndIndexZeroGoesFirst() throws Exception {
        TaskManager manager = TaskManager.newThreadInstance();
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(2);
        manager.addTask(new Runnable() {
            public void run() { ran.add("second"); done.countDown(); }
        }, false);
        // Index 0 puts this task ahead of the one added before it.
        manager.addTask(0, new Runnable() {
            public void run() { ran.add("first"); done.countDown(); }
        }, false);
        // The pause gives any task that started by mistake time to run before the list is checked.
        Thread.sleep(100);
        assertTrue(ran.isEmpty());
        assertTrue(manager.runTask());
        // The latch counts two, so the single runTask call ran both queued tasks.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(java.util.Arrays.asList("first", "second"), ran);
    }
}
