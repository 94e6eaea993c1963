/*
 * Runnable that steps MovieDetailsActivity through its loading stages by reading its cast and
 * related lists and calling the activity method that matches what is present.
 */
package tv.talbetro.talbetro.activity;

import android.view.View;

class DetailsLoadRunnable implements Runnable {
    final MovieDetailsActivity activity;

    DetailsLoadRunnable(MovieDetailsActivity movieDetailsActivity) {
        this.activity = movieDetailsActivity;
    }

    @Override
    public void run() {
        // A null or empty cast sends control back to loadDetails and nothing is shown.
        if (this.activity.cast == null || this.activity.cast.isEmpty()) {
            this.activity.loadDetails();
            return;
        }
        this.activity.castProgress.setVisibility(View.GONE);
        this.activity.showCast();
        // Once the cast is shown, a null or empty related list leads to playMovie instead of
        // showing related items.
        if (this.activity.related == null || this.activity.related.isEmpty()) {
            this.activity.playMovie();
            return;
        }
        this.activity.relatedProgress.setVisibility(View.GONE);
        this.activity.showRelated();
    }
}
