package net.cyvolor.iam.runtime;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Tracks the currently running background tasks.
 *
 * Provides a reliable way of decrementing the count on
 * completion and updates a latch used to wait for completion.
 *
 */
public class TaskCounter {

    /**
     * Increments and decrements happen under one lock so the drain check sees a consistent count.
     */
    private int count = 0;
    private boolean draining = false;
    private final Object lock = new Object();
    private CountDownLatch latch;

    public TaskCounter(CountDownLatch latch) {
        this.latch = latch;
    }

    /**
     * Increment a count of the running tasks.
     */
    public void increment() {
        synchronized (lock) {
            count++;
        }
    }

    /**
     * Decrements the count and will trigger a release of the latch
     * if we are in a drained state.
     */
    public void decrement() {
        synchronized (lock) {
            count--;
            // The latch is released only while draining, so reaching zero outside drain mode wakes
            // no one.
            if (draining && count == 0) {
                latch.countDown();
            }
        }
    }

    /**
     * Gets the current count.
     * @return int.
     */
    public int getCount() {
        synchronized (lock) {
            return count;
        }
    }

    /**
     * Sets the drained state.
     * @param drained boolean.
     */
    public void setDraining(boolean drained) {
        synchronized (lock) {
            this.draining = drained;
            // A count that reached zero before drain mode began releases the latch here.
            if (drained && count == 0) {
                latch.countDown();
            }
        }
    }

    /**
     * Await completion of all the tasks.
     * Will set the counter in drain mode and await the number of seconds specified.
     * @param seconds seconds to wait before timing out the wait.
     */
    public void awaitCompletion(int seconds) {
        try {
            // With no running tasks it returns at once without entering drain mode.
            if (getCount() != 0) {
                setDraining(true);
                if (!latch.await(seconds, TimeUnit.SECONDS)) {
                    // A timeout is thrown unchecked; an interrupt ends the wait, keeps the
                    // thread's interrupt flag and leaves draining on until reset.
                    throw new RuntimeException("Took too long for the remaining running background tasks to complete");
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Leaves drain mode and replaces the latch.
     */
    public void reset(CountDownLatch latch) {
        // A fresh latch is needed because a CountDownLatch cannot be re-armed after reaching zero.
        synchronized (lock) {
            draining = false;
            this.latch = latch;
        }
    }
}
