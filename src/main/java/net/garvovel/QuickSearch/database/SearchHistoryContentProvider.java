/*
 * Exposes the search_history table through content URIs. The directory URI supports query, insert
 * and delete, while the item URI with a numeric id supports delete only. Every method uses the
 * helper obtained from SearchHistoryDbHelper.getInstance in onCreate. Inserts and deletes call
 * notifyChange on the URI used, and query cursors register on their URI so observers can reload.
 * update always returns 0 and getType always returns null.
 */
package net.garvovel.QuickSearch.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import database.SearchHistoryDbHelper;

public class SearchHistoryContentProvider extends ContentProvider {
  private static final String AUTHORITY = "net.garvovel.QuickSearch.database";
  private static final String PATH = "search_history";
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
  /**
   * NO_MATCH makes unregistered URIs match as -1, which falls into each switch's default case.
   */
  public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  private static final int URI_TYPE_DIR = 1;
  private static final int URI_TYPE_ITEM = 2;
  static {
    uriMatcher.addURI(AUTHORITY, PATH, URI_TYPE_DIR);
    // "#" matches one numeric segment, for example .../search_history/42.
    uriMatcher.addURI(AUTHORITY, PATH + "/#", URI_TYPE_ITEM);
  }

  public SearchHistoryDbHelper databaseHelper;

  @Override
  public final int delete(Uri uri, String selection, String[] selectionArgs) {
    int uriType = uriMatcher.match(uri);
    SQLiteDatabase sqlDb = databaseHelper.getWritableDatabase();
    int rowsDeleted;

    switch (uriType) {
      case URI_TYPE_DIR:
        rowsDeleted = sqlDb.delete("search_history", selection, selectionArgs);
        break;

      case URI_TYPE_ITEM:
        // The matcher guarantees digits here, so the clause becomes for example "_id = 42".
        String id = uri.getLastPathSegment();
        if (TextUtils.isEmpty(selection)) {
          rowsDeleted = sqlDb.delete("search_history", BaseColumns._ID + " = " + id, null);
        } else {
          // The caller's selection is ANDed with the id, for example "_id = 42 and query = ?",
          // with its arguments.
          rowsDeleted = sqlDb.delete("search_history", BaseColumns._ID + " = " + id + " and " + selection, selectionArgs);
        }

        break;

      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    // Not reached for unknown URIs, because the default case throws first.
    getContext().getContentResolver().notifyChange(uri, null);

    return rowsDeleted;
  }

  @Override
  public final String getType(Uri uri) {
    return null;
  }

  @Override
  public final Uri insert(Uri uri, ContentValues values) {
    int uriType = uriMatcher.match(uri);
    SQLiteDatabase sqlDb = databaseHelper.getWritableDatabase();
    long id = 0;

    // Any other URI inserts nothing and yields id 0
    switch (uriType) {
      case URI_TYPE_DIR:
        // SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in -1.
        id = sqlDb.insert("search_history", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        break;
    }

    return ContentUris.withAppendedId(CONTENT_URI, id);
  }

  @Override
  public final boolean onCreate() {
    databaseHelper = SearchHistoryDbHelper.getInstance(getContext());
    return true;
  }

  @Override
  public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

    int uriType = uriMatcher.match(uri);

    switch (uriType) {
      case URI_TYPE_DIR:
        queryBuilder.setTables("search_history");
        break;

      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    SQLiteDatabase db = databaseHelper.getReadableDatabase();
    // No grouping or having clause; a null sortOrder leaves row order to SQLite.
    Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    cursor.setNotificationUri(getContext().getContentResolver(), uri);

    return cursor;
  }

  @Override
  public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
