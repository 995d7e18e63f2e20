package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the search history database (file search_history.db, table search_history). One instance
 * is shared by the content provider, the history screen and the import in the settings.
 */
public final class SearchHistoryDbHelper extends SQLiteOpenHelper {
  public static final String DATABASE_NAME = "search_history.db";
  public static final int DATABASE_VERSION = 1;
  private static SearchHistoryDbHelper instance;
  private final Context appContext;

  private SearchHistoryDbHelper(Context appContext) {
    super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
    this.appContext = appContext;
  }

  /** One helper per application object (a process has one; test runs create one per test). */
  public static synchronized SearchHistoryDbHelper getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    // Compared by identity. A new application object, as in each test, gets a new helper; the old
    // one is not closed here.
    if (instance == null || instance.appContext != appContext) {
      instance = new SearchHistoryDbHelper(appContext);
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The content provider, history screen and import all read these column names. _id is the name
    // Android's CursorAdapter requires.
    db.execSQL("CREATE TABLE search_history ("
      + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
      + "search_query TEXT, "
      + "search_engine TEXT, "
      + "search_engine_id INTEGER, "
      + "date_unix_millis INTEGER, "
      + "locale TEXT, "
      + "custom_locale_used INTEGER)");
  }

  /**
   * Runs only when DATABASE_VERSION is raised above the stored version, so at version 1 it is
   * never called.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
