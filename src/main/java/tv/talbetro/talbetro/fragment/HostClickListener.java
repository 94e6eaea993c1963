/*
 * Click handler that asks the movies fragment to load its movies again, whichever view was
 * clicked.
 */
package tv.talbetro.talbetro.fragment;

import android.view.View;

class HostClickListener implements View.OnClickListener {

    final MoviesFragment host;

    HostClickListener(MoviesFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        host.loadMovies();
    }
}
