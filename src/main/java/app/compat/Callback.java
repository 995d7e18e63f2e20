/*
 * Receives one asynchronous result as an untyped Object.
 */
package app.compat;

public interface Callback {
	public void onResult(Object obj);
}
