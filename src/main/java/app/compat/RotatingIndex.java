/*
 * Counter that cycles through the positions 0 to n-1 for its owning UrlList.
 */
package app.compat;

import java.util.LinkedHashMap;
import java.util.Map;

final public class RotatingIndex {
  static {
    new LinkedHashMap<Object, RotatingIndex>() {
      @Override
      public final boolean removeEldestEntry(Map.Entry<Object, RotatingIndex> eldest) {
        // Keep a whopping 100 rotating indexes handy.
        return size() > 100;
      }
    };
  }

  public final UrlList owner;
  public int index = -1;

  public RotatingIndex(UrlList owner) {
    this.owner = owner;
  }

  public final synchronized void advance(int n) {
    // Starting from -1, advance(3) gives 0, 1, 2, 0. n must be positive.
    index = (index + 1) % n;
  }
}
