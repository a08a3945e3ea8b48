/*
 * Queues Runnables and runs them one after another on the Swing event thread, the JavaFX
 * application thread, or a private single worker thread, chosen once at construction. Each task is
 * wrapped in TaskRunable. Adding a task dispatches the head of the list only while no wrapped task
 * has reported that it is running, and each wrapped task, when it ends, dispatches the next. The
 * list and the running flag are guarded by the instance's monitor.
 */
package com.lanbevan.script.utils;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

public class TaskManager {

    public LinkedList<TaskRunable> mTasks = new LinkedList<TaskRunable>();
    /**
     * These codes select the dispatcher in runTask; any value other than the JavaFX or thread code
     * falls back to Swing.
     */
    public static int TASK_EXECUTE_SWING = 0;
    public static int TASK_EXECUTE_JAVAFX = 1;
    public static int TASK_EXECUTE_THREAD = 2;
    ExecutorService mThreadExecutor = null;
    int mTaskExecuteType = TASK_EXECUTE_SWING;
    /**
     * A wrapped task sets this when it starts, and it is cleared only when the queue is empty
     * after a task ends; while it is true, addTask leaves dispatching to the running chain.
     */
    boolean mRuningTask = false;

    public TaskManager(int taskExecuteType) {
        mTaskExecuteType = taskExecuteType;
        if (mTaskExecuteType == TASK_EXECUTE_THREAD) {
            // A single worker thread runs thread-mode tasks in submission order. It ends after a
            // second without tasks, so an idle instance keeps no thread alive.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
            mThreadExecutor = executor;
        }
    }

    public static TaskManager newInstance() {
        return new TaskManager(TASK_EXECUTE_SWING);
    }

    public static TaskManager newJavaFxInstance() {
        return new TaskManager(TASK_EXECUTE_JAVAFX);
    }

    public static TaskManager newThreadInstance() {
        return new TaskManager(TASK_EXECUTE_THREAD);
    }

    public void addTask(Runnable task) {
        addTask(task, true);
    }

    /**
     * @param bAutoRun 成功添加后，是否自动运行子线程
     */
    public void addTask(Runnable task, boolean bAutoRun) {
        synchronized (this) {
            mTasks.add(new TaskRunable(task));
            if(!bAutoRun) {
                return;
            }
            if (mRuningTask) {
                return;
            }
            runTask();
        }
    }

    /**
     * The index follows LinkedList.add: 0 puts the task at the head so it runs next, and a value
     * below 0 or above the size throws IndexOutOfBoundsException.
     */
    public void addTask(int index, Runnable task, boolean bAutoRun) {
        synchronized (this) {
            mTasks.add(index, new TaskRunable(task));
            if(!bAutoRun) {
                return;
            }
            if (mRuningTask) {
                return;
            }
            runTask();
        }
    }

    /**
     * Drops only queued tasks; one already handed to a dispatcher still runs.
     */
    public void clearTasks() {
        synchronized (this) {
            mTasks.clear();
        }
    }

    /**
     * Returns null on an empty queue, which runTask reads as nothing to do.
     */
    public synchronized Runnable popupFirstTask() {
        Runnable task = null;
        if (mTasks.size() > 0) {
            task = mTasks.getFirst();
            mTasks.removeFirst();
        }
        return task;
    }

    /**
     * Hands off one task and returns at once; the task runs later on the target thread, so the
     * result only tells whether the queue held a task.
     */
    public synchronized boolean runTask() {
        Runnable task = popupFirstTask();
        if (task == null) {
            return false;
        }
        if (mTaskExecuteType == TASK_EXECUTE_JAVAFX) {
            Platform.runLater(task);
        } else if (mTaskExecuteType == TASK_EXECUTE_THREAD) {
            mThreadExecutor.execute(task);
        } else {
            SwingUtilities.invokeLater(task);
        }
        return true;
    }

    public class TaskRunable implements Runnable {

        Runnable runnable;

        public TaskRunable(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            synchronized (TaskManager.this) {
                mRuningTask = true;
            }
            try {
                runnable.run();
            } finally {
                // Each finished task, or one that threw, dispatches the next queued one, so the
                // queue drains in order; the flag drops only when runTask finds the queue empty.
                synchronized (TaskManager.this) {
                    if (!runTask()) {
                        mRuningTask = false;
                    }
                }
            }
        }
    }
}
