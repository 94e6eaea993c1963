/*
 * An Animation subclass that only keeps a reference to the full-screen video fragment and adds no
 * behaviour.
 */
package tv.talbetro.talbetro.fragment;

import android.view.animation.Animation;

class ChannelAnimation extends Animation {

    final VideoFullScreenFragment owner;

    ChannelAnimation(VideoFullScreenFragment owner) {
        super();
        this.owner = owner;
    }
}
