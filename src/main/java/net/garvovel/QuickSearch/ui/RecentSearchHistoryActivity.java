/*
 * Hosts RecentSearchHistoryFragment under the "HISTORY_FRAGMENT" tag and passes Back presses and
 * two button clicks on to it. Each handler looks the fragment up again by that tag and acts only
 * when it exists and is visible.
 */
package net.garvovel.QuickSearch.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.searchui.RecentSearchHistoryFragment;

import net.garvovel.QuickSearch.app.BaseAppCompatActivity;
import net.garvovel.QuickSearch.app.QSApplication;

public class RecentSearchHistoryActivity extends BaseAppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QSApplication.logMessage("RecentSearchHistoryActivity.onCreate(). savedInstanceState = "
            + (savedInstanceState == null ? "null" : "active"));

        // A restored activity already has its fragment rebuilt by the FragmentManager, so it is
        // added only on first creation.
        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(android.R.id.content, new RecentSearchHistoryFragment(), "HISTORY_FRAGMENT");
            fragmentTransaction.commit();
        }
    }

    @Override
    public final void onBackPressed() {
        RecentSearchHistoryFragment recentSearchHistoryFragment = (RecentSearchHistoryFragment)
                getSupportFragmentManager().findFragmentByTag("HISTORY_FRAGMENT");
        // Only a visible fragment that did not consume the back press lets the activity close.
        if (recentSearchHistoryFragment != null && recentSearchHistoryFragment.isVisible()
            && !recentSearchHistoryFragment.handleBackPress()) {
            // If the fragment is missing or hidden, Back is dropped and the activity stays open.
            super.onBackPressed();
        }
    }

    /**
     * Delete clicks are forwarded to the fragment and ignored when it is missing or hidden.
     */
    public void onDeleteItemsButtonClicked(View view) {
        RecentSearchHistoryFragment recentSearchHistoryFragment = (RecentSearchHistoryFragment)
                getSupportFragmentManager().findFragmentByTag("HISTORY_FRAGMENT");
        if (recentSearchHistoryFragment != null && recentSearchHistoryFragment.isVisible()) {
            recentSearchHistoryFragment.onDeleteItemsButtonClicked(view);
        }
    }

    /**
     * Search-again clicks are forwarded under the same visibility check as delete.
     */
    public void onSearchAgainButtonClicked(View view) {
        RecentSearchHistoryFragment recentSearchHistoryFragment = (RecentSearchHistoryFragment)
                getSupportFragmentManager().findFragmentByTag("HISTORY_FRAGMENT");
        if (recentSearchHistoryFragment != null && recentSearchHistoryFragment.isVisible()) {
            recentSearchHistoryFragment.onSearchAgainButtonClicked(view);
        }
    }
}
