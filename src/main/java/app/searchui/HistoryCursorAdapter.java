package app.searchui;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

// This Cursor adapter is not used to create any views (view hierarchy)
// RecentSearchHistoryFragment.HistoryAdapter reads data (count, keys) from its Cursor
public final class HistoryCursorAdapter extends e0.a_2 {

  public HistoryCursorAdapter(FragmentActivity activity) {
    super(activity);
  }

  // This Cursor adapter is not used to create any views (view hierarchy)
  @Override
  public View h(ViewGroup parent) {
    // Returns null because this adapter never builds views.
    return null;
  }

  // This Cursor adapter is not used to create any views (view hierarchy)
  @Override
  public void e(View v, Cursor c) {
  }
}
