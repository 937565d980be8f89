/*
 * Runs Runnables on a fixed pool of TaskWorker threads that share one queue, handing work over
 * through the queue's monitor: execute adds a task and notifies one waiter, and each worker waits
 * on the queue while it is empty. The constructor starts every worker and blocks up to ten seconds
 * until all have begun. A shared TaskCounter tracks tasks in progress so awaitShutdown can wait
 * for them; stop refuses new tasks and asks each worker to end.
 */
package net.cyvolor.iam.runtime;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A simplified task executor scheme.
 */
public class TaskExecutor {

    private static final String TAG = TaskExecutor.class.getSimpleName();

    private TaskCounter counter;
    private boolean running = true;
    private List<TaskWorker> workers;
    private final Queue<Runnable> taskQueue;

    public TaskExecutor(int threads) {

        taskQueue = new LinkedList<Runnable>();
        workers = new ArrayList<TaskWorker>(threads << 1);
        // The counter's latch starts at 1, so a single countDown from the counter releases
        // awaitShutdown.
        counter = new TaskCounter(new CountDownLatch(1));

        // Latch used to block until all the background threads have successfully started
        CountDownLatch latch = new CountDownLatch(threads);

        // Create the required pool of worker threads
        for (int i = 1; i <= threads ; i++) {
            // Names run from BackgroundTaskProcessor-1 upward; every worker gets the same latch,
            // counter and queue.
            TaskWorker worker = new TaskWorker(latch, counter, taskQueue, i);
            worker.start();
            workers.add(worker);
        }

        // Await the startup of all the tasks
        try {

            // Each worker counts this latch down first thing in run, so it reaches zero once all
            // threads have started; with zero threads it is already zero.
            if (!latch.await(10, TimeUnit.SECONDS)) {
                Log.e(TAG, "Took too long for the background task processor pool to start");
                throw new RuntimeException("Took too long for the background task processor pool to start");
            }
        }
        catch (InterruptedException ex) {
            Log.i(TAG, "Interrupted when setting up the background task processor pool");
        }
    }

    public synchronized void drainQueue () {

        try {

            // The caller spins, waking one waiting worker per pass and releasing the queue monitor
            // between checks, and returns only once workers have removed every queued task.
            while (!taskQueue.isEmpty()) {
                synchronized (taskQueue) {
                    taskQueue.notify();
                    Thread.yield();
                }
            }
        }
        catch (Throwable t) {
            Log.i(TAG, "Error occurred flushing queue for background task processors", t);
        }
    }

    public synchronized void awaitShutdown (int seconds) {

        try {
            counter.awaitCompletion(seconds);
            // A CountDownLatch cannot be reused, so a fresh one is installed and drain mode ends,
            // on timeout as well as success.
            counter.reset(new CountDownLatch(1));
        }
        catch (Throwable t) {
            Log.i(TAG, "Not all remaining background tasks were completed in time", t);
            counter.reset(new CountDownLatch(1));
        }
    }

    public synchronized void stop () {

        try {
            // Cleared first so execute refuses tasks before workers are told to leave; a worker
            // busy with a task finishes it before leaving its loop.
            this.running = false;

            // Tell each worker to stop, then wake any still waiting
            for (TaskWorker worker : workers) {
                worker.requestStop();
            }
            synchronized (taskQueue) {
                // Wakes every worker waiting on the queue so it sees its stop request.
                taskQueue.notifyAll();
                Thread.yield();
            }
        }
        catch (Throwable t) {
            Log.e (TAG, "Error occurred clean stopping the collection of background task processors", t);
        }
    }

    public synchronized void execute (final Runnable task) {

        // After stop, tasks are dropped with only a log line; null tasks are dropped silently.
        if (this.running) {

            if (task != null) {

                synchronized (taskQueue) {
                    try {
                        taskQueue.add(task);
                        // notify wakes one waiting worker; a busy worker finds the task when it
                        // checks the queue again.
                        taskQueue.notify();
                        Thread.yield();
                    }
                    catch (Throwable t) {
                        Log.e (TAG, "Error adding task to background queue and notifying one of the background executors", t);
                    }
                }
            }
        }
        else {
            Log.i (TAG, "The background task queue has already been closed, so cannot be added to" );
        }
    }
}
