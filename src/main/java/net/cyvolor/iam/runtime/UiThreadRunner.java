package net.cyvolor.iam.runtime;

import android.app.Activity;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Helper to execute a callable task on the UI thread and block
 * until it completes.
 *
 */
public class UiThreadRunner
{
	private final Activity activity;
	
	public UiThreadRunner(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Blocks the calling thread until the callable finishes; called from the UI thread itself,
	 * runOnUiThread runs it at once.
	 */
	public <V> V callOnUiThread(final Callable<V> callable) throws Exception {
		final CallableTask<V> task = new CallableTask<V>(callable);
		
		activity.runOnUiThread(new Runnable() {
			
			public void run() {

				task.execute();
            }
		});

		// The callable's exception is rethrown on the calling thread; getError waits for
		// completion first.
		if (task.getError() != null) {
			throw task.getError();
		}

		return task.getResult();
	}

	/**
	 * Helper for executing a callable within a task that can provide the result and
	 * provide a latch for knowing that the task has completed.
	 * @param <V> the result type
	 */
	private class CallableTask<V> {

		private CountDownLatch done = new CountDownLatch(1);
		private V result;
		private Exception error;
		private final Callable<V> callable;

		public CallableTask(final Callable<V> callable) {
			this.callable = callable;
		}

		public void execute() {

			try {
				result = callable.call();
			}
			catch (Exception ex) {
				error = ex;
			}
			// Counted down after either outcome, so waiting callers are always released once the
			// callable returns or throws an Exception.
			done.countDown();
		}

		public V getResult() throws InterruptedException {
			done.await();
			return result;
		}

		public Exception getError() throws InterruptedException {
			done.await();
			return error;
		}
	}
}
