package tv.talbetro.talbetro.search;

/**
 * Receives the text of a search view as it changes and when it is submitted.
 */
public interface SearchQueryListener {
    /**
     * Called on every edit of the text, not only when the query is submitted.
     */
    boolean onQueryTextChange(String newText);

    boolean onQueryTextSubmit(String query);
}
