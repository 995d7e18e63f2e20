/*
 * Adds nothing to QuickSearchActivity, only another class name for it.
 */
package net.garvovel.QuickSearch;

public class QuickSearchReversedLandscape extends QuickSearchActivity
{
}
