/*
 * A thread that takes Runnables from a queue shared with other workers and runs them one at a
 * time, waiting on the queue's monitor while it is empty. It counts down a start latch as it
 * begins and raises a shared TaskCounter around each task so callers can wait for work in
 * progress. A task that throws is logged and skipped; an interrupt ends the thread.
 */
package net.cyvolor.iam.runtime;

import android.util.Log;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

public class TaskWorker extends Thread {

    private static final String TAG = TaskWorker.class.getSimpleName();
    private String name;
    private boolean running = true;
    private boolean executing = false;
    private CountDownLatch startLatch;
    private TaskCounter counter;
    private final Queue<Runnable> taskQueue;

    public TaskWorker (CountDownLatch startLatch, TaskCounter counter, Queue<Runnable> taskQueue, int startSequence) {

        this.startLatch = startLatch;
        this.counter = counter;
        this.taskQueue = taskQueue;
        this.name = "BackgroundTaskProcessor-" + startSequence;
        setName(this.name);
        setPriority(Thread.MAX_PRIORITY);

    }

    @Override
    public void run () {

        // Counted down before the loop so the executor's constructor can return once every worker
        // is alive.
        startLatch.countDown();

        while (running) {
            try {

                Runnable task = null;
                synchronized (taskQueue) {
                    // A loop rather than one wait, so spurious wakeups and notifications another
                    // worker already served send this worker back to waiting.
                    while (taskQueue.isEmpty() && running) {
                        taskQueue.wait();
                    }
                    // Also reached after a stop request: if tasks remain queued, the worker takes
                    // one and runs it before the outer loop ends.
                    if (!taskQueue.isEmpty()) {
                        try {
                            task = taskQueue.remove();
                        }
                        catch (NoSuchElementException ex) {
                            Log.i (TAG, "Empty task returned, looping again in background processor " + this.name);
                        }
                    }
                }

                if (task != null) {
                    this.executing = true;
                    // Counted only while the task runs, so the counter holds tasks in progress,
                    // not queued ones.
                    counter.increment();
                    task.run();
                    this.executing = false;
                    counter.decrement();
                }
            }
            catch (InterruptedException ex) {

                Log.i (TAG, "Interrupted in run method, leaving background processor " + this.name);
                this.running = false;
                // Only a counted, running task is given back, so the count never goes negative.
                if (this.executing) {
                    counter.decrement();
                }
                this.executing = false;
                break;
            }
            catch (Throwable t) {

                Log.e (TAG, "An Error occurred in the current background processor task " + this.name + " skipping and going to next task", t);
                this.executing = false;
                // The failed task was counted but skipped its decrement after run, so it is given
                // back here.
                counter.decrement();
            }
        }
    }

    public void requestStop () {
        this.running = false;
    }
}
