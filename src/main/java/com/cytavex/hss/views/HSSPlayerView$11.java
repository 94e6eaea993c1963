package com.cytavex.hss.views;

import android.view.View;
import android.widget.AdapterView;

import com.cytavex.hss.HSSPlayer;
import com.cytavex.player.LgyTrack;

final class HSSPlayerView$11
        implements AdapterView.OnItemClickListener
{
    final HSSPlayerView playerView;

    HSSPlayerView$11(HSSPlayerView hssplayerview)
    {
        playerView = hssplayerview;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
    {
        HSSPlayer player = playerView.mPlayer;
        if(player != null)
            player.selectTrack(LgyTrack.TrackType.TYPE_AUDIO, (int)l);
        playerView.removeView(playerView.trackSelectionView);
        HSSPlayerView.access$3400(playerView);
    }
}
