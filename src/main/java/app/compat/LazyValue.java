package app.compat;

/**
 * Lazy value which only gets initialized the first time, and is accessible for subsequent calls.
 */
final public class LazyValue implements ValueProvider {
  /**
   * A null result is not kept, so the factory runs again on the next call.
   */
  public volatile Object value;
  public volatile boolean initialized;
  public final ValueProvider factory;

  public LazyValue(ValueProvider factory) {
    this.initialized = false;
    this.factory = factory;
  }

  @Override public final Object get() {
    Object val = value;
    // Skip the lock when it already has a value.
    if (val == null) {
      // The second read under the lock keeps two threads from both running the factory.
      synchronized (this) {
        val = value;
        if (val == null) {
          val = factory.get();
          this.value = val;
          initialized = true;
        }
      }
    }
    return val;
  }
}
