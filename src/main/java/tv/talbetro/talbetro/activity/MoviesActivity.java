/*
 * Screen that shows the movie list by placing a MoviesFragment in its layoutContent container on
 * creation. The session, download, search-text and network callbacks it must provide are all empty
 * or return false.
 */
package tv.talbetro.talbetro.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.fragment.MoviesFragment;
import tv.talbetro.talbetro.model.DownloadItem;

public class MoviesActivity extends BaseSessionActivity {
    private void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // replace drops any fragment already in layoutContent, so when the activity is recreated
        // and onCreate runs again, the restored fragment is swapped out rather than stacked.
        FragmentTransaction ft = fm.beginTransaction().replace(R.id.layoutContent, fragment);
        ft.commit();
    }

    private void showMoviesFragment() {
        showFragment(new MoviesFragment());
    }

    @Override
    protected void onDownloadUpdate(DownloadItem item) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);
        showMoviesFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returns false, so the query text is not consumed here.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    @Override
    protected void onSessionValid(long requestId) {

    }

    @Override
    protected void onStateChanged(int networkStatus) {

    }
}
