package app.compat;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/** API specific method(s) needed for Android 4.3 (Jelly Bean MR2). */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Api18Compat extends Api17Compat {
  
  /**
   * Returns free kilobytes on the data partition, capped at Integer.MAX_VALUE, or -1 when the size
   * cannot be read.
   */
  @Override
  public final int getFreeDiskSpaceKb() {
    try {
      // Get the partition where our app stores its local data
      File dataPartition = Environment.getDataDirectory();
      StatFs statFs = new StatFs(dataPartition.getPath());
      // Return available kilobytes (catch overflows).
      long availableBytes = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
      // Dividing first keeps the value in range, e.g. 4 TiB gives 4294967296 KB, capped to
      // 2147483647.
      return (int) Math.min(availableBytes / 1024L, Integer.MAX_VALUE);
    } catch (Throwable t) {
      // Something goes wrong when determining the disk space. Just ignore it.
      return -1;
    }
  }
}
