package app.searchui;

/**
 * Callback reporting the engine list position the user selected; forceRefresh asks for a full
 * refresh even when the position is unchanged.
 */
public interface SearchCallback {
    void onResult(int position, boolean forceRefresh);
}
