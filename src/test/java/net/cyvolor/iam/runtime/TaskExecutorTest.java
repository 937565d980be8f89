/*
 * Checks that a TaskExecutor with one worker keeps tasks submitted while that worker is blocked,
 * and runs them all once it is freed.
 */
package net.cyvolor.iam.runtime;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The worker pool that runs the browser's background jobs. */
@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {
    @Test
    public void tasksQueuedWhileTheWorkerIsBusyAllRun() throws Exception {
        TaskExecutor executor = new TaskExecutor(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(2);
        // This task holds the only worker until release opens, so the two countDown tasks must
        // wait in the queue.
        executor.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        executor.execute(done::countDown);
        executor.execute(done::countDown);
        release.countDown();
        // Fails within five seconds if either queued task never runs.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        executor.stop();
    }
}
