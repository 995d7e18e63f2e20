package app.searchui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

// This Cursor adapter is not used to create any views (view hierarchy)
// RecentSearchHistoryFragment.HistoryAdapter reads data (count, keys) from its Cursor
public final class HistoryCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter {

  public HistoryCursorAdapter(FragmentActivity activity) {
    super(activity, null, 0);
  }

  // This Cursor adapter is not used to create any views (view hierarchy)
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // Returns null because this adapter never builds views.
    return null;
  }

  // This Cursor adapter is not used to create any views (view hierarchy)
  @Override
  public void bindView(View v, Context context, Cursor c) {
  }
}
