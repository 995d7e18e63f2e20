package app.compat;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * Contains the encoded instance id.
 */
final public class InstanceIdHolder {
  /** Base64 encoded instance id, with version prefix. */
  public static final LazyValue instanceId = new LazyValue(new ValueProvider() {
    // Runs once per process through LazyValue; a stored id is reused, else a new one is made.
    @Override
    public final Object get() {
      String instanceId = Prefs.instance.getSdkPrefs().
          getString("prefixed_instance_id_key", null);
      if (instanceId == null) {
        // Generate instance id: 9 random bytes, encoded in base64, prefixed with "2:".
        byte[] b = new byte[9];
        // 9 bytes encode to exactly 12 base64 characters, so no padding is dropped.
        new SecureRandom().nextBytes(b);
        instanceId = "2:" + Base64.encodeToString(b, Base64.NO_PADDING | Base64.NO_WRAP
            | Base64.URL_SAFE);
        // Save to preferences.
        AsyncTask2.runInBackground(new StoreInstanceIdTask(instanceId));
      }
      return instanceId;
    }
  });

}
