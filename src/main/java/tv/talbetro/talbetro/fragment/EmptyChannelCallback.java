/*
 * An availability callback for the home fragment whose completion handler does nothing; it only
 * keeps a reference to its owner.
 */
package tv.talbetro.talbetro.fragment;

import tv.talbetro.talbetro.util.PlayServicesChecker;

class EmptyChannelCallback implements PlayServicesChecker.AvailabilityCallback {
    final HomeFragment owner;

    EmptyChannelCallback(HomeFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onComplete() {
    }
}
