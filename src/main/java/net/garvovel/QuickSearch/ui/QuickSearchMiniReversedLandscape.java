package net.garvovel.QuickSearch.ui;

// This subclass will respond to rotation commands with the "reversed" landscape orientation
public class QuickSearchMiniReversedLandscape extends QuickSearchMiniActivity {
}
