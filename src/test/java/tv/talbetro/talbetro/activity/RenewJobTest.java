package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.LocalBackend;
import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.fragment.RenewFragment;
import tv.talbetro.talbetro.service.ScratchCardRenewService;

public class RenewJobTest extends JobTest {

    /**
     * Twelve digits, refused until it is added to the backend below.
     */
    private static final String CODE = "123456789012";

    /** Enters the scratch code, submits it and runs the renew service that the screen starts. */
    private void submit(RenewActivity renew) throws Exception {
        type(renew, R.id.textInputCode, CODE);
        click(renew, R.id.buttonSubmit);
        // The renewal runs in a service that the test has to run by hand after each submit.
        run(ScratchCardRenewService.class);
    }

    /**
     * An unpaid account's login offers renewal: an unknown scratch card is refused, a valid one
     * renews and login then succeeds.
     */
    @Test
    public void expiredAccountRenewsByScratchCard() throws Exception {
        // A newly created account is unpaid, so its login offers renewal.
        String user = LocalBackend.createAccount("lapsed", PASSWORD, "7700900010");
        LoginActivity login = submitLogin(user, PASSWORD);
        waitForAlert(login.getString(R.string.confirmation_renew_subscription));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RenewActivity renew = next(login, RenewActivity.class);
        waitFor(() -> "9.99".equals(text(renew, R.id.textViewAmount)));
        ((Spinner) renew.findViewById(R.id.spinnerPaymentMethod)).setSelection(2);
        waitFor(() -> renew.findViewById(R.id.textInputCode) != null);
        submit(renew);
        // String.valueOf turns a missing error into "null", so the comparison fails without
        // throwing until the error shows.
        waitFor(() -> renew.getString(R.string.error_invalid_scratch_code).equals(String.valueOf(error(renew, R.id.textInputCode))));
        // The same code is submitted again, now known to the backend.
        LocalBackend.addScratchCard(CODE);
        submit(renew);
        waitFor(renew::isFinishing);
        assertEquals(renew.getString(R.string.success_renewal_complete), ShadowToast.getTextOfLatestToast());
        // Login must now reach MainActivity.
        login(user, PASSWORD);
    }

    /** The drawer's renew entry, shown when the backend allows renewal, opens the renewal quote. */
    @Test
    public void drawerOpensRenewal() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        // The entry turns visible only once the backend's answer allows renewal.
        waitFor(() -> main.findViewById(R.id.buttonNavigationScratchCardRenew).getVisibility() == View.VISIBLE);
        click(main, R.id.buttonNavigationScratchCardRenew);
        content(main, RenewFragment.class);
        waitFor(() -> "9.99".equals(text(main, R.id.textViewAmount)));
    }
}
