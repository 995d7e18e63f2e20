/*
 * Supplies one value on demand as an untyped Object.
 */
package app.compat;

public interface ValueProvider {
	public Object get();
}
