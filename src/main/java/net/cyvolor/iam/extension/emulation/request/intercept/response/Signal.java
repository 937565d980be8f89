/*
 * One-shot value holder. publish stores the first non-null value and passes it to every listener
 * registered so far; later publishes are ignored. A listener added afterwards receives the stored
 * value at once.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.response;

import java.util.ArrayList;

public class Signal<T> {

	private T value;

	private ArrayList<Listener<T>> listeners = new ArrayList<>();

	public synchronized void addListener(Listener<T> listener) {
		listeners.add(listener);
		T value = this.value;
		if (value != null) {
			// The listener runs while the signal's lock is held.
			listener.accept(value);
		}
	}

	synchronized void publish(T value) {
		if (this.value == null) {
			this.value = value;
			for (Listener<T> listener : listeners) {
				listener.accept(value);
			}
		}
	}

}
