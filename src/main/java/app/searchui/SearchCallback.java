package app.searchui;

/**
 * Callback reporting the outcome of an operation at a given index.
 */
public interface SearchCallback {
    void onResult(int index, boolean success);
}
