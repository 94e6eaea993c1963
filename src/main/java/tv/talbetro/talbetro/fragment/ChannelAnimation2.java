/*
 * Animation subclass with no overridden behaviour that only keeps a reference to its
 * ChannelDetailsFragment2.
 */
package tv.talbetro.talbetro.fragment;

import android.view.animation.Animation;

class ChannelAnimation2 extends Animation {

    final ChannelDetailsFragment2 owner;

    ChannelAnimation2(ChannelDetailsFragment2 owner) {
        this.owner = owner;
    }
}
