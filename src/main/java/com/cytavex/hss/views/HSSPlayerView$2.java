package com.cytavex.hss.views;

import android.view.View;

final class HSSPlayerView$2
        implements View.OnClickListener
{
    final HSSPlayerView playerView;

    HSSPlayerView$2(HSSPlayerView hssplayerview)
    {
        playerView = hssplayerview;
    }

    @Override
    public final void onClick(View view)
    {
        // Removes the track picker, then runs the same private HSSPlayerView helper as the other
        // picker listeners.
        playerView.removeView(playerView.trackSelectionView);
        HSSPlayerView.access$3400(playerView);
    }
}
