/*
 * Fragment that takes its own clicks, but both the click handler and the nested Callback interface
 * are empty.
 */
package tv.talbetro.talbetro.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

public class OverlayFragment extends Fragment implements View.OnClickListener {
    public interface Callback {


    }

    @Override
    public void onClick(View v) {
    }

}
