package net.garvovel.QuickSearch.ui;

// This subclass will respond to rotation commands with the "normal" landscape orientation
public class QuickSearchMiniNormalLandscape extends QuickSearchMiniActivity {
}
