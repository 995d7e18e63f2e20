package app.compat;

/**
 * Runnable for storing the generated instance id in {@link Prefs}.
 */
public final class StoreInstanceIdTask implements Runnable {
  public final String instanceId;

  /**
   * @param instanceId Version-prefixed encoded instance id.
   */
  public StoreInstanceIdTask(String instanceId) {
    this.instanceId = instanceId;
  }

  @Override
  public final void run() {
    // Blocks until the SDK prefs have loaded.
    PrefsCache sdkPrefs = Prefs.instance.getSdkPrefs();
    PrefsEditor prefs = new PrefsEditor(sdkPrefs);
    prefs.putString("prefixed_instance_id_key", instanceId);
    // Commits on this thread when it runs off the UI thread, and applies on it.
    Prefs.applyOrCommit(prefs);
  }

}
