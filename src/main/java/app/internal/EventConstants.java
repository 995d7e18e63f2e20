/*
 * Holds DEFAULT_FLAG, a shared int constant equal to zero.
 */
package app.internal;

public final class EventConstants {
    public static final int DEFAULT_FLAG = 0;

    static {
        new ThreadLocal<Boolean>();
    }
}
