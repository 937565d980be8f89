package net.cyvolor.iam;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the main looper until a condition holds, so that work which other threads
 * post back to the UI thread (page loads, bridge replies) gets done while the test waits.
 */
public final class UiWait {
	private UiWait() {
	}

	public static void until(BooleanSupplier condition) {
		until(condition, 20000);
	}

	/**
	 * The condition is checked before the deadline, so a condition that is true at timeout still
	 * passes.
	 */
	public static void until(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for a condition");
			}
			// Idling on each pass runs work that other threads posted back. The 5 ms sleep lets
			// those threads make progress.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last idle runs work posted together with the change that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
