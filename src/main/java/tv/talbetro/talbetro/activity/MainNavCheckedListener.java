/*
 * Maps each navigation radio button id to a new fragment instance and hands it to
 * MainActivity.showFragment, passing true as the second argument for every entry except home. The
 * activity's restoringFragment flag is checked before anything else, so a check made while the
 * activity sets the selection itself builds nothing. An id without a case is ignored.
 */
package tv.talbetro.talbetro.activity;

import android.widget.RadioGroup;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.fragment.ContactFragment;
import tv.talbetro.talbetro.fragment.DownloadsFragment;
import tv.talbetro.talbetro.fragment.HomeFragment;
import tv.talbetro.talbetro.fragment.MessagesFragment;
import tv.talbetro.talbetro.fragment.ProfileFragment;
import tv.talbetro.talbetro.fragment.RecentlyWatchedFragment;
import tv.talbetro.talbetro.fragment.RenewFragment;
import tv.talbetro.talbetro.fragment.SettingsFragment;

/**
 * Shows the drawer entry's screen when the user checks it. Home pops back to the first screen; the
 * others go on the back stack. A check made while restoring the selection is ignored.
 */
class MainNavCheckedListener implements RadioGroup.OnCheckedChangeListener {
    final MainActivity activity;

    MainNavCheckedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Without this early return, restoring the checked button would call showFragment and
        // build another instance of the screen that was just restored.
        if (activity.restoringFragment) {
            return;
        }
        switch (checkedId) {
            case R.id.buttonNavigationHome:
                // Home is the only entry that passes false.
                activity.showFragment(new HomeFragment(), false);
                break;
            case R.id.buttonNavigationRecentlyWatched:
                activity.showFragment(new RecentlyWatchedFragment(), true);
                break;
            case R.id.buttonNavigationMyDownloads:
                activity.showFragment(new DownloadsFragment(), true);
                break;
            case R.id.buttonNavigationProfile:
                activity.showFragment(new ProfileFragment(), true);
                break;
            case R.id.buttonNavigationSettings:
                activity.showFragment(new SettingsFragment(), true);
                break;
            case R.id.buttonNavigationScratchCardRenew:
                // Renew is the only entry built through a factory, with both arguments null; the
                // others use plain constructors.
                activity.showFragment(RenewFragment.newInstance(null, null), true);
                break;
            case R.id.buttonNavigationMessages:
                activity.showFragment(new MessagesFragment(), true);
                break;
            case R.id.buttonNavigationContact:
                activity.showFragment(new ContactFragment(), true);
                break;
        }
    }
}
