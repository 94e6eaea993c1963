/*
 * Forwards cast status changes to the owner's casting play buttons, and leaves the cast
 * controller's other callbacks empty.
 */
package tv.talbetro.talbetro.widget;

/**
 * Keeps the casting play buttons in step with the cast player's state.
 */
class CastStatusListener implements tv.talbetro.talbetro.util.CastMediaController.StatusListener {
    final PlayerControls owner;

    CastStatusListener(PlayerControls controls) {
        owner = controls;
    }

    @Override
    public void onStatusChanged() {
        // Updates only when a cast player is set and it reports a media status; otherwise the
        // buttons keep their current state.
        if (owner.castPlayer != null && owner.castPlayer.getMediaStatus() != null) {
            owner.setCastingPlayState(owner.castPlayer.isPlaying());
        }
    }

    @Override
    public void onMetadataChanged() {
    }

    @Override
    public void onQueueChanged() {
    }

    @Override
    public void onPreloadChanged() {
    }

    @Override
    public void onRequestSent() {
    }

    @Override
    public void onAdBreakChanged() {
    }
}
