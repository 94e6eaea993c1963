package com.cytavex.hss.views;

import android.view.View;

final class HSSPlayerView$10
        implements View.OnClickListener
{
    final HSSPlayerView playerView;

    HSSPlayerView$10(HSSPlayerView hssplayerview)
    {
        playerView = hssplayerview;
    }

    @Override
    public final void onClick(View view)
    {
        // Removes the track picker; the private HSSPlayerView helper then runs, as in the other
        // picker listeners.
        playerView.removeView(playerView.trackSelectionView);
        HSSPlayerView.access$3400(playerView);
    }
}
