/*
 * Callback that receives a value; here it is used for completed ResponseData.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.response;

@FunctionalInterface
public interface Listener<T> {

	void accept(T response);
}
