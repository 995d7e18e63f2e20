/*
 * Shows the search history as a selectable, filterable list. A loader queries
 * SearchHistoryContentProvider newest first and hands its Cursor to the view-less
 * HistoryCursorAdapter, from which HistoryAdapter reads count, ids and columns to bind
 * RecyclerView rows. Row clicks, the select-all item, the delete dialog and swipe-to-delete all
 * edit selectedItemIds and allSelected, then call updateSelectionButtons. Text typed in the front
 * toolbar's SearchView becomes searchFilter and restarts loader 0. The bar opens by circular
 * reveal or fade, and its open state, the filter and the selected ids survive recreation through
 * the instance state.
 */
package app.searchui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import anim.CircularReveal;
import database.SearchHistoryDbHelper;
import search.SearchEngineHints;
import analytics.Analytics;
import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.database.SearchHistoryContentProvider;

/**
 * Acts as its own loader callback and query listener, so onCreateLoader, onLoadFinished and
 * onQueryTextChange all run on this instance, always with loader id 0.
 */
public class RecentSearchHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

  /**
   * Projection for the history query; rows are read by column position, so 0 is _id, 1 the query,
   * 2 the engine name, 3 the engine id, 4 the date in millis, 5 the locale and 6 the custom-locale
   * flag, and reordering this array changes what every getString or getLong index call reads.
   */
  public static final String[] historyColumns =
    {"_id", "search_query", "search_engine", "search_engine_id", "date_unix_millis", "locale", "custom_locale_used"};
  /**
   * Row _id values of the checked rows, in the order they were checked; its size drives the button
   * states and its first element is the row Search again uses.
   */
  public final ArrayList<Long> selectedItemIds = new ArrayList<>();
  public RecyclerView recyclerView;
  public HistoryAdapter adapter;
  public HistoryCursorAdapter cursorAdapter;
  public TextView noItemsText;
  public Button searchAgainButton;
  public Button deleteSelectedButton;
  public Menu menu;
  /**
   * True after Select all, or when a restored selection count equals the table's row count; any
   * single row click resets it, and it decides the select-all menu title and icon.
   */
  public boolean allSelected;
  public Toolbar behindToolbar;
  public Toolbar frontToolbar;
  public SearchView searchView;
  /**
   * Whether the front search toolbar is open; set by the animate and fade methods, saved in the
   * instance state, and read by handleBackPress and onCreateOptionsMenu.
   */
  public boolean searchViewOpen;
  public MenuItem searchMenuItem;
  /**
   * Current filter text; null means no filter at all, while an emptied search field leaves an
   * empty string and still takes the filtered query branch.
   */
  public String searchFilter;
  /**
   * These two flags limit the open and typed analytics events to one each per view creation; both
   * are reset at the end of onCreateView.
   */
  public boolean searchOpenTracked;
  public boolean searchTextTracked;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setRetainInstance(true); // Keep instance around even after orientation change
    setHasOptionsMenu(true);
    View rootView = inflater.inflate(R.layout.fragment_recent_search_history, container, false);
    behindToolbar = rootView.findViewById(R.id.toolbar_behind);
    ((AppCompatActivity) getActivity()).setSupportActionBar(behindToolbar);
    frontToolbar = rootView.findViewById(R.id.toolbar_at_front);
    frontToolbar.inflateMenu(R.menu.menu_recent_history_in_front);
    searchMenuItem = frontToolbar.getMenu().findItem(R.id.search2);
    // Collapsing this item, as handleBackPress and the close button do, is reported to
    // SearchActionExpandListener, which is given this fragment.
    searchMenuItem.setOnActionExpandListener(new SearchActionExpandListener(this));
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
      if (QSApplication.isTablet) { // On Android Tablets
        actionBar.setHomeButtonEnabled(true);
        if (QSApplication.customLocale != null) { // If custom locale is selected
          actionBar.setTitle(R.string.recent_search_history);
        }
      } else { // On Android Smartphones
        // On phones the title is shown by the appcompat title layout set as custom view, and its
        // action_bar_title TextView receives the text.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(androidx.appcompat.R.layout.abc_action_bar_title_item);
        TextView textView = actionBar.getCustomView().findViewById(R.id.action_bar_title);
        textView.setText(R.string.recent_search_history);
      }
    }
    recyclerView = rootView.findViewById(R.id.recycler_view_history_list);
    deleteSelectedButton = rootView.findViewById(R.id.delete_selected_items_button);
    searchAgainButton = rootView.findViewById(R.id.search_again_button);
    noItemsText = rootView.findViewById(R.id.no_items);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
    adapter = new HistoryAdapter(getActivity());
    cursorAdapter = new HistoryCursorAdapter(getActivity());
    recyclerView.setAdapter(adapter);
    // Fades the list in over 1000 ms; fillAfter keeps it at full opacity once the animation ends.
    Animation animation = new AlphaAnimation(0.0f, 1.0f);
    animation.setDuration(1000);
    recyclerView.setAnimation(animation);
    animation.setFillAfter(true);
    // Swipes are handled by SwipeToDeleteCallback, which removes the row and offers undo.
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback());
    itemTouchHelper.attachToRecyclerView(recyclerView);
    // With the instance retained, a filter already held in the field wins over the value saved in
    // the Bundle.
    if (savedInstanceState != null && searchFilter == null) {
      searchFilter = savedInstanceState.getString("searchFilter");
    }
    // initLoader reuses an existing loader 0 if there is one and delivers its Cursor again to
    // onLoadFinished; onCreateLoader runs only when none exists yet.
    LoaderManager.getInstance(this).initLoader(0, null, this);
    int selectedItemsCount = selectedItemIds.size();
    // The selection counts as all only when it is non-empty and its size equals the row count of
    // the whole search_history table, e.g. 4 selected of 4 rows sets allSelected while 0 of 0 does
    // not; any filter is ignored here.
    if (selectedItemsCount > 0 && selectedItemsCount == DatabaseUtils.queryNumEntries(SearchHistoryDbHelper.getInstance(getActivity()).getReadableDatabase(), "search_history")) {
      allSelected = true;
    }
    // The buttons change at once; the menu title and icon follow 500 ms later, by which time the
    // menu may have been created.
    updateSelectionButtons();
    searchOpenTracked = false;
    searchTextTracked = false;
    return rootView;
  }

  @SuppressLint("RestrictedApi")
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Casting to the restricted appcompat MenuBuilder lets overflow items show their icons; other
    // Menu implementations are left as they are.
    if (menu instanceof MenuBuilder) {
      MenuBuilder menuBuilder = (MenuBuilder) menu;
      menuBuilder.setOptionalIconsVisible(true);
    }
    // Inflated into the behind toolbar, which is the support action bar.
    inflater.inflate(R.menu.menu_recent_history_behind, menu);
    this.menu = menu;
    // Below Lollipop only the fade is possible, so the item that chooses the animation is removed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      menu.removeItem(R.id.choose_search_bar_animation);
    }
    // After recreation with the search bar open, mode 2 reopens the SearchView and puts the filter
    // back without animating.
    if (searchViewOpen) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        animateSearchBar(2);
      } else {
        fadeSearchBar(2);
      }
    }
    // A full selection shows Select none with the unchecked-box icon right away instead of waiting
    // for the delayed update.
    if (allSelected) {
      this.menu.findItem(R.id.menu_select_all_history).setTitle(R.string.select_none);
      this.menu.findItem(R.id.menu_select_all_history).setIcon(R.drawable.ic_menu_checkbox_off_48dp);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.search: {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String[] searchBarAnimationPreferenceValues = getResources().getStringArray(R.array.search_bar_animation_pref_values);
        // The preference defaults to the first allowed value, which selects the circular reveal;
        // any other stored value, or a platform below Lollipop, uses the fade.
        String stringValue = prefs.getString("searchBarAnimation", searchBarAnimationPreferenceValues[0]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && stringValue.equals(searchBarAnimationPreferenceValues[0])) {
          animateSearchBar(1);
        } else {
          fadeSearchBar(1);
        }
        break;
      }
      case R.id.choose_search_bar_animation:
        // The dialog stores the choice itself through SearchBarAnimationClickListener; the next
        // tap on the search item reads the preference again.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment dialog = new SearchBarAnimationDialogFragment();
        dialog.show(fm, "dialogCSBAD");
        break;
      case R.id.menu_select_all_history:
        // The current title decides which action runs, so the title must stay in step with
        // allSelected; updateSelectionButtons switches it 500 ms later.
        if (menuItem.getTitle().toString().equals(getString(R.string.select_all))) {
          selectedItemIds.clear();
          SearchHistoryDbHelper db = SearchHistoryDbHelper.getInstance(getActivity());
          // Collects every _id in the table, not only the rows matching the current filter, so a
          // filtered list can have more selected rows than it shows.
          Cursor cursor = db.getReadableDatabase().query("search_history", new String[]{"_id"}, null, null, null, null, null, null);
          ArrayList<Long> list = new ArrayList<>();
          while (cursor.moveToNext()) {
            list.add(cursor.getLong(0));
          }
          cursor.close();
          selectedItemIds.addAll(list);
          allSelected = true;
        } else if (menuItem.getTitle().toString().equals(getString(R.string.select_none))) {
          selectedItemIds.clear();
          allSelected = false;
        }
        // Rebinding all rows sets each checkbox from selectedItemIds.
        adapter.notifyDataSetChanged();
        updateSelectionButtons();
        break;
      case android.R.id.home:
        // Collapses the search bar if open before the activity finishes; the return value is not
        // needed here.
        handleBackPress();
        Objects.requireNonNull(getActivity()).finish();
        break;
      default:
        return super.onOptionsItemSelected(menuItem);
    }
    return true;
  }

  public void animateSearchBar(int expandOrCollapse) { // Material circular reveal animation
    // Worked example with a 144 px button on a 1080 x 168 px toolbar: cx = 1080 - 72 - 144 = 864
    // and cy = 84, while in RTL revealX = 144 + 72 = 216, so the center sits one and a half button
    // widths from the trailing edge in either direction; cx is also passed as the last argument.
    int buttonWidth = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material);
    int cx = behindToolbar.getWidth() - (buttonWidth / 2) - buttonWidth; // reveal radius and LTR center x
    int cy = behindToolbar.getHeight() / 2; // center y = coordinate for circular reveal animation
    int revealX;
    if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) { // LTR = Left To Right
      revealX = cx;
    } else { // RTL = Right To Left
      revealX = buttonWidth + (buttonWidth / 2);
    }
    Animator circularRevealAnimator;
    // Modes: 1 opens with the reveal, 0 closes with it, 2 marks the bar open without any animator,
    // and any other value changes no state and animates nothing.
    if (expandOrCollapse == 1) { // Expand the Search Bar Layout
      circularRevealAnimator = CircularReveal.open(frontToolbar, revealX, cy, cx);
      searchViewOpen = true;
    } else if (expandOrCollapse == 0) { // Collapse the Search Bar Layout
      circularRevealAnimator = CircularReveal.close(frontToolbar, revealX, cy, cx);
      searchViewOpen = false;
    } else {
      if (expandOrCollapse == 2) { // Show the search bar again without animation
        searchViewOpen = true;
      }
      circularRevealAnimator = null;
    }
    if (circularRevealAnimator != null) {
      circularRevealAnimator.setDuration(400);
      // Only the close path acts at the end: the front toolbar is hidden and the query cleared
      // after the shrinking circle finishes, so the toolbar stays visible while it animates.
      circularRevealAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          if (expandOrCollapse == 0) {
            super.onAnimationEnd(animation);
            frontToolbar.setVisibility(View.INVISIBLE);
            searchView.setQuery("", false);
          }
        }
      });
    }
    // expandSearchView makes the front toolbar visible before start() runs, so the reveal animates
    // a shown view.
    if (expandOrCollapse == 1 || expandOrCollapse == 2) { // Expand Search Bar
      expandSearchView(expandOrCollapse, true);
    }
    if (circularRevealAnimator != null) {
      circularRevealAnimator.start();
    }
  }

  public void fadeSearchBar(int expandOrCollapse) {
    // Expanding fades the front toolbar in over 1000 ms while the behind toolbar fades out;
    // fillAfter keeps the behind toolbar transparent instead of changing its visibility.
    if (expandOrCollapse == 1) { // Expand the Search Bar Layout
      AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
      fadeInAnimation.setDuration(1000);
      fadeInAnimation.setFillAfter(true);
      frontToolbar.setVisibility(View.VISIBLE);
      frontToolbar.setAnimation(fadeInAnimation);
      AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
      fadeOutAnimation.setDuration(1000);
      fadeOutAnimation.setFillAfter(true);
      behindToolbar.setAnimation(fadeOutAnimation);
      searchViewOpen = true;
    } else if (expandOrCollapse == 0) { // Collapse the Search Bar Layout
      // Collapsing fades the behind toolbar back in, sets the front toolbar GONE at once and
      // clears the query; fillAfter is false on the outgoing animation so it leaves no alpha
      // behind.
      AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
      fadeInAnimation.setDuration(1000);
      fadeInAnimation.setFillAfter(true);
      behindToolbar.setVisibility(View.VISIBLE);
      behindToolbar.setAnimation(fadeInAnimation);
      AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
      fadeOutAnimation.setDuration(1000);
      fadeOutAnimation.setFillAfter(false);
      frontToolbar.setAnimation(fadeOutAnimation);
      frontToolbar.setVisibility(View.GONE);
      searchView.setQuery("", false);
      searchViewOpen = false;
    } else if (expandOrCollapse == 2) { // Show the search bar again without animation
      searchViewOpen = true;
    }
    if (expandOrCollapse == 1 || expandOrCollapse == 2) { // Expand Search Bar
      // false makes expandSearchView log the fade variant of the open event.
      expandSearchView(expandOrCollapse, false);
    }
  }

  /**
   * Returns true when an open search bar was collapsed, so the caller can skip its default back
   * handling; otherwise returns false and changes nothing.
   */
  public boolean handleBackPress() {
    QSApplication.logMessage("RecentSearchHistoryFragment.onBackPressed()");
    if (searchViewOpen) {
      searchMenuItem.collapseActionView(); // If Search Bar is displayed, close it!
      return true; // Back press handled here
    }
    return false; // Back press not handled here
  }

  public void updateSelectionButtons() {
    // Compound drawables come back as left, top, right, bottom, so index 0 is the left icon and 2
    // the right one; the delete button's layout decides the index used for both buttons.
    int where = 0;
    if (deleteSelectedButton.getCompoundDrawables()[0] == null) {
      where = 2; // No left drawable, use the right one
    }
    // Delete needs at least one selected row and Search again exactly one; a disabled button's
    // icon is dimmed to alpha 110 of 255, e.g. 2 selected rows enable delete and disable Search
    // again.
    if (selectedItemIds.size() > 0) {
      deleteSelectedButton.setEnabled(true);
      deleteSelectedButton.getCompoundDrawables()[where].setAlpha(255);
      if (selectedItemIds.size() == 1) {
        searchAgainButton.setEnabled(true);
        searchAgainButton.getCompoundDrawables()[where].setAlpha(255);
      } else {
        searchAgainButton.setEnabled(false);
        searchAgainButton.getCompoundDrawables()[where].setAlpha(110);
      }
    } else {
      deleteSelectedButton.setEnabled(false);
      deleteSelectedButton.getCompoundDrawables()[where].setAlpha(110);
      searchAgainButton.setEnabled(false);
      searchAgainButton.getCompoundDrawables()[where].setAlpha(110);
    }
    // Runs 500 ms later on the calling thread's looper, reading allSelected and menu at that
    // moment; the menu is skipped if it has not been created yet.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (menu != null) {
          menu.findItem(R.id.menu_select_all_history).setTitle(allSelected ? R.string.select_none : R.string.select_all);
          menu.findItem(R.id.menu_select_all_history).setIcon(allSelected ? R.drawable.ic_menu_checkbox_off_48dp : R.drawable.ic_menu_checkbox_on_48dp);
        }
      }
    }, 500);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return buildCursorLoader();
  }

  /**
   * Both branches sort newest first by date_unix_millis; with a filter the single selection
   * argument is the text wrapped in % signs, e.g. cat becomes %cat%, bound to the selection that
   * Analytics.toSelection builds from the filter.
   */
  public CursorLoader buildCursorLoader() {
    CursorLoader cursorLoader;
    if (searchFilter != null) {
      // Logged on the first filtered load after view creation; the flag stops repeats.
      if (!searchTextTracked) {
        Analytics.logEvent("History_Action", "SearchView_Text_Typed");
        searchTextTracked = true;
      }
      String selection = Analytics.toSelection(searchFilter);
      cursorLoader = new CursorLoader(getActivity(), SearchHistoryContentProvider.CONTENT_URI, historyColumns, selection, new String[]{"%" + searchFilter + "%"}, "date_unix_millis DESC"); // Search for search_query
    } else {
      cursorLoader = new CursorLoader(getActivity(), SearchHistoryContentProvider.CONTENT_URI, historyColumns, null, null, "date_unix_millis DESC"); // No searchFilter
    }
    return cursorLoader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // The Cursor is held only by cursorAdapter and HistoryAdapter reads it while binding, so
    // notifyDataSetChanged is what makes the list show new rows.
    cursorAdapter.swapCursor(cursor);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // With no Cursor the cursor adapter's count is 0, so the list empties instead of reading a
    // Cursor the loader has released.
    cursorAdapter.swapCursor(null);
    adapter.notifyDataSetChanged();
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // Returning true stops the SearchView from running its default submit action; filtering
    // already happens on every text change.
    if (QSApplication.isPhone) {
      searchView.clearFocus(); // If we are on a smartphone, hide the onscreen keyboard
    }
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    // Each change restarts loader 0, which drops the old loader and calls onCreateLoader again
    // with the new filter.
    searchFilter = newText;
    getLoaderManager().restartLoader(0, null, this);
    return true;
  }

  public void expandSearchView(int expandOrCollapse, boolean circularRevealUsed) {
    // Logged once per view creation; the flag is reset in onCreateView.
    if (!searchOpenTracked) {
      Analytics.logEvent("History_Action", circularRevealUsed ? "SearchView_Opened_Circle_Reveal" : "SearchView_Opened_Fade_In");
      searchOpenTracked = true;
    }
    frontToolbar.setVisibility(View.VISIBLE);
    searchMenuItem.expandActionView();
    // The SearchView is fetched from the item and configured again on every open, so searchView
    // stays null until the bar has been opened once.
    searchView = (SearchView) searchMenuItem.getActionView();
    SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    int options = searchView.getImeOptions();
    // No-extract-UI keeps the keyboard from covering the screen with its own full-screen text
    // field in landscape.
    searchView.setImeOptions(options | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    searchView.setOnQueryTextListener(this);
    searchView.setMaxWidth(Integer.MAX_VALUE); // Expand the search bar to the whole toolbar
    ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
    if (closeButton != null) {
      closeButton.setVisibility(View.VISIBLE);
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The first tap on close clears the text; a tap on an empty field collapses the search
          // bar.
          if (searchView.getQuery().length() > 0) {
            searchView.setQuery("", false); // Clear the EditText field
          } else {
            searchMenuItem.collapseActionView();
          }
        }
      });
    }
    // Only on restore, mode 2, the saved filter is put back without submitting; on phones focus is
    // cleared so the keyboard stays closed.
    if (expandOrCollapse == 2) {
      if (searchFilter != null) {
        searchView.setQuery(searchFilter, false);
        if (QSApplication.isPhone) {
          searchView.clearFocus();
        }
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keys match those read in onViewStateRestored; when there is no filter its key is absent and
    // it restores as null.
    outState.putBoolean("searchViewInFrontIsOpen", searchViewOpen);
    if (searchFilter != null) {
      outState.putString("searchFilter", searchFilter);
    }
    // The ids are copied to a primitive array because the Bundle stores them with putLongArray.
    if (selectedItemIds.size() > 0) {
      long[] selectedItemIdsArray = new long[selectedItemIds.size()];
      for (int i = 0; i < selectedItemIds.size(); i++) {
        selectedItemIdsArray[i] = selectedItemIds.get(i);
      }
      outState.putLongArray("selectedItemIDs", selectedItemIdsArray);
    }
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // The open flag and filter are overwritten from the Bundle, but ids are added only when the
    // list is empty, since a retained instance still holds them and adding again would double
    // them.
    if (savedInstanceState != null) {
      searchViewOpen = savedInstanceState.getBoolean("searchViewInFrontIsOpen");
      searchFilter = savedInstanceState.getString("searchFilter");
      long[] selectedItemIdsArray = savedInstanceState.getLongArray("selectedItemIDs");
      if (selectedItemIds.size() == 0 && selectedItemIdsArray != null && selectedItemIdsArray.length > 0) {
        for (long id : selectedItemIdsArray) {
          selectedItemIds.add(id);
        }
        int selectedItemsCount = selectedItemIds.size();
        // Same all-selected test as in onCreateView: non-empty and equal to the table's row count.
        if (selectedItemsCount > 0 && selectedItemsCount == DatabaseUtils.queryNumEntries(SearchHistoryDbHelper.getInstance(getActivity()).getReadableDatabase(), "search_history")) {
          allSelected = true;
        }
        updateSelectionButtons();
      }
    }
  }

  /**
   * The dialog gets only the count through its arguments; it reads the ids from this fragment when
   * OK is pressed.
   */
  public void onDeleteItemsButtonClicked(View v) {
    FragmentManager fm = getActivity().getSupportFragmentManager();
    int selectedItemsCount = selectedItemIds.size();
    DeleteHistoryDialogFragment dialog = new DeleteHistoryDialogFragment();
    Bundle args = new Bundle();
    args.putInt("numberOfItemsToDelete", selectedItemsCount);
    dialog.setArguments(args);
    dialog.show(fm, "dialogCD");
  }

  public void onSearchAgainButtonClicked(View v) {
    if (selectedItemIds.size() > 0) {
      // Search again is enabled only with one selected row, so the first id is that row.
      long selectedItemID = selectedItemIds.get(0); // Get first item from selectedItemIds (should only be one)
      String searchQuery;
      int searchEngineID;
      Analytics.logEvent("History_Action", "Search_Again_Pressed");
      SearchHistoryDbHelper db = SearchHistoryDbHelper.getInstance(getActivity()); // Open database
      // The id is a long, so the where clause reads e.g. _id = 42; when no row matches, the result
      // carries an empty query and engine id 0.
      Cursor cursor = db.getReadableDatabase().query(
        "search_history", // The table to query
        new String[]{"search_query", "search_engine_id"},
        "_id = " + selectedItemID, // The where clause
        null, null, null, null, null); // The values for the where clause, row groups, sorting and row limit
      if (cursor.moveToFirst()) { // Get data from first match
        searchQuery = cursor.getString(0);
        long searchEngineIDlong = cursor.getLong(1);
        // Converts through a decimal string; a value outside the int range makes parseInt throw
        // NumberFormatException.
        searchEngineID = Integer.parseInt(Long.toString(searchEngineIDlong));
      } else { // No matches found
        searchQuery = "";
        searchEngineID = 0;
      }
      cursor.close();
      // The calling activity receives searchQuery and searchEngineID; setResult has to come before
      // finish for the result to be delivered.
      Intent intent = new Intent();
      intent.putExtra("searchQuery", searchQuery);
      intent.putExtra("searchEngineID", searchEngineID);
      getActivity().setResult(Activity.RESULT_OK, intent);
      handleBackPress();
      Objects.requireNonNull(getActivity()).finish();
    }
  }

  /**
   * Binds rows straight from cursorAdapter's Cursor by moving it to each position; it keeps no
   * data of its own apart from the last swiped entry.
   */
  public final class HistoryAdapter extends RecyclerView.Adapter<RecentSearchHistoryFragment.HistoryAdapter.HistoryViewHolder> implements View.OnClickListener {

    private final LayoutInflater inflater;
    private final String customEngineName;
    /**
     * Holds only the latest swiped row; a new swipe replaces it.
     */
    public SearchHistoryEntry deletedEntry;
    /**
     * The enclosing fragment, used as LoaderManager owner and as the callbacks in reload.
     */
    public final RecentSearchHistoryFragment fragment = RecentSearchHistoryFragment.this;

    // Loads the rows again from the provider, e.g. after undo has put a row back
    public void reload() {
      // Restarting builds a new loader from the current searchFilter.
      LoaderManager.getInstance(fragment).restartLoader(0, null, fragment);
    }

    public HistoryAdapter(FragmentActivity activity) {
      // Stable ids come from the _id column, so getItemId must return the same id for a row each
      // time it is asked.
      setHasStableIds(true);
      inflater = LayoutInflater.from(activity);
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // Read once here; a later change to the custom engine name in preferences shows only after
      // the adapter is recreated.
      customEngineName = sp.getString("customSearchEngineName", getString(R.string.custom_search_engine));
    }

    @Override
    public long getItemId(int position) {
      // Moves the shared Cursor; onBindViewHolder calls this for the same position and so keeps
      // reading the same row afterwards.
      cursorAdapter.getCursor().moveToPosition(position);
      return cursorAdapter.getCursor().getLong(0);
    }

    @Override
    public int getItemCount() {
      // 0 while no Cursor has been swapped in.
      return cursorAdapter.getCount();
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(HistoryViewHolder historyViewHolder, int position) {
      cursorAdapter.getCursor().moveToPosition(position);
      Spanned searchQueryHtml;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // If Android Version >= SDK 24
        // The query text goes through SearchEngineHints.highlight with the current filter and the
        // result is parsed as HTML; from SDK 24 fromHtml takes a mode argument.
        searchQueryHtml = Html.fromHtml(SearchEngineHints.highlight(cursorAdapter.getCursor().getString(1), searchFilter, false), Html.FROM_HTML_MODE_LEGACY);
      } else { // Android Versions before SDK 24
        searchQueryHtml = Html.fromHtml(SearchEngineHints.highlight(cursorAdapter.getCursor().getString(1), searchFilter, false));
      }
      historyViewHolder.queryTextView.setText(searchQueryHtml);
      boolean checked = selectedItemIds.contains(getItemId(position));
      historyViewHolder.checkBox.setChecked(checked);
      String searchEngineNameLoaded = cursorAdapter.getCursor().getString(2);
      String searchEngineName;
      // Stored engine names map to localized labels; the custom engine uses the name from
      // preferences, and unknown names are shown as stored.
      switch (searchEngineNameLoaded) {
        case "Google Images":
          searchEngineName = getString(R.string.google_images);
          break;
        case "Google Maps":
          searchEngineName = getString(R.string.google_maps);
          break;
        case "Google News":
          searchEngineName = getString(R.string.google_news);
          break;
        case "Google Play Store":
          searchEngineName = getString(R.string.google_play);
          break;
        case "Yandex":
          searchEngineName = "Яндекс";
          break;
        case "Wikipedia":
          searchEngineName = getString(R.string.wikipedia).replace(" (", "");
          break;
        case "Naver":
          searchEngineName = "네이버 (Naver)";
          break;
        case "Weather Forecast":
          searchEngineName = getString(R.string.weather_forecast_search_engine);
          break;
        case "Custom Search Engine":
          searchEngineName = customEngineName;
          break;
        default:
          searchEngineName = searchEngineNameLoaded;
      }
      historyViewHolder.engineNameView.setText(searchEngineName);
      // Both patterns come from resources: the full pattern is shown on the row, and the day
      // pattern decides the section header.
      SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_format));
      String formattedDate = dateFormat.format(new Date(cursorAdapter.getCursor().getLong(4)));
      historyViewHolder.dateView.setText(formattedDate);
      SimpleDateFormat dateFormatDay = new SimpleDateFormat(getString(R.string.date_format_section_header));
      String formattedDateDay = dateFormatDay.format(new Date(cursorAdapter.getCursor().getLong(4)));
      // A header shows when the row is first or its day differs from the row above: position 0
      // skips moveToPrevious and always shows it, otherwise the cursor steps back so getLong(4)
      // reads the previous row's date; e.g. rows dated Monday, Monday, Tuesday show headers on
      // rows 0 and 2 only.
      if (position == 0 || cursorAdapter.getCursor().moveToPrevious()) {
        SimpleDateFormat dateFormatDayOG = new SimpleDateFormat(getString(R.string.date_format_section_header));
        String formattedDateDayOG = dateFormatDayOG.format(new Date(cursorAdapter.getCursor().getLong(4)));
        if (formattedDateDayOG.equals(formattedDateDay) && position != 0) {
          historyViewHolder.sectionHeaderView.setVisibility(View.GONE);
        } else {
          historyViewHolder.sectionHeaderView.setText(formattedDateDay);
          historyViewHolder.sectionHeaderView.setVisibility(View.VISIBLE);
        }
      }
      // Attach onClick click handler to the view holder's layout and checkbox
      ViewGroup parentLayout = (ViewGroup) historyViewHolder.queryTextView.getParent();
      parentLayout.setOnClickListener(this);
      historyViewHolder.checkBox.setOnClickListener(this);
      // The tag lets onClick find the holder from the row layout directly, or from the checkbox
      // through its parent.
      parentLayout.setTag(historyViewHolder);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View holderView = inflater.inflate(R.layout.list_item_search_history, parent, false);
      return new HistoryViewHolder(holderView);
    }

    // Handles onClick events for the ViewHolder's layout and checkbox
    @Override
    public void onClick(View v) {
      HistoryViewHolder holder;
      // A checkbox click has already toggled the box; a row click toggles it here, so both paths
      // end with the state to record.
      if (v instanceof CheckBox) {
        View parent = (View) v.getParent();
        holder = (HistoryViewHolder) parent.getTag();
      } else {
        holder = (HistoryViewHolder) v.getTag();
        holder.checkBox.toggle();
      }
      // The stable _id bound to this row.
      long id = holder.getItemId();
      if (holder.checkBox.isChecked()) {
        selectedItemIds.add(id);
      } else {
        selectedItemIds.remove(id);
      }
      // Any single click clears allSelected, even one that completes the selection, so the menu
      // offers Select all again.
      allSelected = false;
      updateSelectionButtons();
    }

    // Values of a swiped-away history entry, kept so it can be restored
    public final class SearchHistoryEntry {
      public String query;
      public long date;
      public int engineId;
      public String engineName;
      public String locale;
      public int customLocaleUsed;
    }

    /**
     * Caches the row's five views; the query view's parent is the layout that onBindViewHolder
     * makes clickable.
     */
    public final class HistoryViewHolder extends RecyclerView.ViewHolder {
      public final TextView sectionHeaderView;
      public final TextView queryTextView;
      public final CheckBox checkBox;
      public final TextView engineNameView;
      public final TextView dateView;

      public HistoryViewHolder(View itemView) {
        super(itemView);
        this.sectionHeaderView = itemView.findViewById(R.id.section_header_day);
        this.queryTextView = itemView.findViewById(R.id.search_query_text);
        this.checkBox = itemView.findViewById(R.id.checkbox);
        this.engineNameView = itemView.findViewById(R.id.search_engine_name);
        this.dateView = itemView.findViewById(R.id.date);
      }
    }
  }

  /**
   * Static, with its count in arguments, so the framework can recreate it after a configuration
   * change and onCreate reads the count again.
   */
  public static class DeleteHistoryDialogFragment extends DialogFragment {
    public int itemCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      itemCount = getArguments().getInt("numberOfItemsToDelete");
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setIcon(android.R.drawable.ic_dialog_alert);
      // itemCount both picks the plural form and fills in the number.
      builder.setTitle(getResources().getQuantityString(R.plurals.delete_n_history_items, itemCount, itemCount));
      builder.setMessage(builder.getContext().getText(R.string.delete_item_quickly_by_swipe_sideways));
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          // Works on the fragment added under the HISTORY_FRAGMENT tag, and only while it is
          // visible; otherwise OK does nothing.
          RecentSearchHistoryFragment recentSearchHistoryFragment =
            (RecentSearchHistoryFragment) getActivity().getSupportFragmentManager().findFragmentByTag("HISTORY_FRAGMENT");
          if (recentSearchHistoryFragment != null && recentSearchHistoryFragment.isVisible()) {
            final int selectedItemsCount = recentSearchHistoryFragment.selectedItemIds.size();
            if (selectedItemsCount > 0) {
              // The event name separates a full selection from a partial one, and the detail
              // records the count.
              Analytics.logEventWithDetail("History_Action",
                recentSearchHistoryFragment.allSelected ? "Delete_All_History_Pressed" : "Delete_History_Pressed",
                "Num Items = " + selectedItemsCount);
              long[] selectedItemIdsArray = new long[recentSearchHistoryFragment.selectedItemIds.size()];
              for (int i = 0; i < recentSearchHistoryFragment.selectedItemIds.size(); i++) {
                selectedItemIdsArray[i] = recentSearchHistoryFragment.selectedItemIds.get(i);
              }
              // The ids go to Analytics.deleteHistoryItems; the selection is then emptied, the
              // buttons updated and the list rebound.
              Analytics.deleteHistoryItems(recentSearchHistoryFragment.getActivity(), selectedItemIdsArray);
              recentSearchHistoryFragment.selectedItemIds.clear();
              recentSearchHistoryFragment.allSelected = false;
              recentSearchHistoryFragment.updateSelectionButtons();
              recentSearchHistoryFragment.adapter.notifyDataSetChanged(); // Update the RecyclerView
            }
          }
        }
      });
      // Cancel has no listener, so it only closes the dialog and keeps the selection.
      builder.setNegativeButton(android.R.string.cancel, null);
      return builder.create();
    }
  }

  /**
   * Deletes a row on a horizontal swipe, fades the row by swipe distance and offers undo in a
   * Snackbar.
   */
  public final class SwipeToDeleteCallback extends ItemTouchHelper.Callback {

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
      return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
      int dragDirs = 0; // We don't want items to be able to be dragged
      // START and END are relative to layout direction, so both horizontal swipes work in LTR and
      // RTL.
      int swipeDirs = ItemTouchHelper.START | ItemTouchHelper.END;
      return ItemTouchHelper.Callback.makeMovementFlags(dragDirs, swipeDirs);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
      HistoryAdapter historyAdapter = adapter;
      // Read before the data changes, so it still points at the swiped row in the current Cursor.
      int position = holder.getAdapterPosition();
      Analytics.logEvent("History_Action", "Swipe_Delete_History_Item");
      Cursor cursor = cursorAdapter.getCursor();
      cursor.moveToPosition(position);
      // Keep the deleted entry so that it can be restored with undo
      historyAdapter.deletedEntry = historyAdapter.new SearchHistoryEntry();
      historyAdapter.deletedEntry.query = cursor.getString(1);
      historyAdapter.deletedEntry.date = cursor.getLong(4);
      historyAdapter.deletedEntry.engineId = cursor.getInt(3);
      historyAdapter.deletedEntry.engineName = cursor.getString(2);
      historyAdapter.deletedEntry.locale = cursor.getString(5);
      historyAdapter.deletedEntry.customLocaleUsed = cursor.getInt(6);
      // Taken from the same Cursor row as the saved values.
      long[] deletedIds = {historyAdapter.getItemId(position)};
      Analytics.deleteHistoryItems(getActivity(), deletedIds);
      // Boxing makes this remove by value rather than by index, so a deleted row does not stay
      // selected.
      selectedItemIds.remove(Long.valueOf(deletedIds[0]));
      updateSelectionButtons();
      historyAdapter.notifyDataSetChanged();
      String deletedQuery = historyAdapter.deletedEntry.query;
      // Queries of 50 or more characters are cut to their first 49 plus an ellipsis, e.g. 60
      // characters become 50; shorter ones are shown whole.
      String shownQuery = deletedQuery.length() >= 50 ? deletedQuery.substring(0, 49) + "\u2026" : deletedQuery;
      String message = String.format(getString(R.string.item_quote_deleted), shownQuery);
      // Shown for 5000 ms on the activity's content view; the undo action receives the adapter,
      // whose deletedEntry holds this row's values.
      Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), message, 5000);
      View snackbarView = snackbar.getView();
      snackbarView.setBackgroundColor(Color.BLACK);
      ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setMaxLines(2);
      snackbar.setAction(R.string.undo, new UndoDeleteClickListener(historyAdapter));
      snackbar.show();
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
      if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
        // Fade out the view as it is swiped off the screen
        final float alpha = 1.0f - Math.abs(dX) / recyclerView.getWidth();
        viewHolder.itemView.setAlpha(alpha);
      }
      // The default drawing still moves the view by dX.
      super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
      // The faded view is reused for other rows, so its alpha must be reset after the swipe ends.
      super.clearView(recyclerView, viewHolder);
      // The faded view is reused for other rows, so it is made opaque again
      viewHolder.itemView.setAlpha(1.0f);
    }
  }

  /**
   * Lets the user pick the search bar animation; static so the framework can recreate it.
   */
  public static class SearchBarAnimationDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      String[] searchBarAnimationPreferenceValues =
        getResources().getStringArray(R.array.search_bar_animation_pref_values);
      String stringValue = prefs.getString("searchBarAnimation", searchBarAnimationPreferenceValues[0]);
      // Position of the stored value, or -1 if none matches, which leaves no choice checked; with
      // duplicate values the last match wins.
      int index = -1;
      for (int i = 0; i < searchBarAnimationPreferenceValues.length; i++) {
        if (searchBarAnimationPreferenceValues[i].equals(stringValue)) {
          index = i;
        }
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.search_bar_animation);
      builder.setNegativeButton(android.R.string.cancel, null);
      // Option names and values are matched by position, so option i in the names array saves
      // value i.
      SearchBarAnimationClickListener listener = new SearchBarAnimationClickListener(prefs, searchBarAnimationPreferenceValues);
      builder.setSingleChoiceItems(builder.getContext().getResources().getTextArray(R.array.search_bar_animation_option_names),
        index, // User's old selection
        listener);
      return builder.create();
    }
  }
}
