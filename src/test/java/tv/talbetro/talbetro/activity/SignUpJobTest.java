package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.LocalBackend;
import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;

public class SignUpJobTest extends JobTest {

    /**
     * Free for a new account. The number used for the taken-mobile check below is already in use.
     */
    private static final String MOBILE = "7700900100";

    /** From the launcher's sign-up button, picks the four lists, each filled once the one above is chosen. */
    private SignUpActivity details() throws Exception {
        LoginActivity login = (LoginActivity) launch();
        click(login, R.id.buttonSignUp);
        SignUpPackageDetailsActivity lists = next(login, SignUpPackageDetailsActivity.class);
        int[] ids = {R.id.spinnerCountry, R.id.spinnerLanguage, R.id.spinnerPackage, R.id.spinnerSubscription};
        for (int i = 0; i < ids.length; i++) {
            Spinner spinner = lists.findViewById(ids[i]);
            // Waits until the list holds more than one entry, then picks entry 1.
            waitFor(() -> spinner.getCount() > 1);
            if (i < 3) {
                // The next list stays empty until this one is chosen. The last list has no next
                // one, hence i < 3.
                assertEquals(0, ((Spinner) lists.findViewById(ids[i + 1])).getCount());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Passing false selects without animation.
            spinner.setSelection(1, false);
        }
        click(lists, R.id.buttonSignUp);
        return next(lists, SignUpActivity.class);
    }

    /** Fills the details form with this first name and mobile number and sends it. */
    private static void send(SignUpActivity form, String firstName, String mobile) {
        type(form, R.id.textInputFirstName, firstName);
        type(form, R.id.textInputLastName, "User");
        type(form, R.id.textInputEmail, "new@example.com");
        type(form, R.id.textInputMobileNo, mobile);
        type(form, R.id.textInputPostalCode, "LS1 1AA");
        click(form, R.id.buttonSignUp);
    }

    /** Signs up to the payment screen: a wrong one-time code is refused, the texted one moves on. */
    private PaymentActivity payment() throws Exception {
        SignUpActivity form = details();
        send(form, "New", MOBILE);
        VerifyMobileActivity verify = next(form, VerifyMobileActivity.class);
        // Verify stays disabled until the code is texted, so the wait covers both.
        waitFor(() -> LocalBackend.lastOtp(MOBILE) != null && verify.findViewById(R.id.buttonVerify).isEnabled());
        // This code must differ from the texted one for the refusal to show.
        type(verify, R.id.textInputCode, "12345");
        click(verify, R.id.buttonVerify);
        waitFor(() -> "Invalid verification code.".equals(String.valueOf(error(verify, R.id.textInputCode))));
        type(verify, R.id.textInputCode, LocalBackend.lastOtp(MOBILE));
        click(verify, R.id.buttonVerify);
        PaymentActivity payment = next(verify, PaymentActivity.class);
        waitFor(() -> payment.findViewById(R.id.buttonSignUp).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        type(payment, R.id.textInputCardNumber, "4111111111111111");
        type(payment, R.id.textInputCardExpiry, "12/39");
        type(payment, R.id.textInputCardCVC, "123");
        type(payment, R.id.textInputNameOnCard, "New User");
        return payment;
    }

    /** A card payment the backend takes (the test's own call) completes registration and returns to login. */
    @Test
    public void paidCardRegistersAndReturnsToLogin() throws Exception {
        PaymentActivity payment = payment();
        // Without this call the backend declines the card, as the next test relies on.
        LocalBackend.acceptPayment("new@example.com");
        click(payment, R.id.buttonSignUp);
        waitFor(() -> payment.getString(R.string.success_register_complete).equals(ShadowToast.getTextOfLatestToast()));
        // LoginActivity is expected only after these 4 seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        next(payment, LoginActivity.class);
        // The backend generated the password, so it is read back from there.
        login("new@example.com", LocalBackend.password("new@example.com"));
    }

    /** A card payment is refused as unpaid with the payment error, which leads back to login. */
    @Test
    public void declinedCardIsRefused() throws Exception {
        PaymentActivity payment = payment();
        click(payment, R.id.buttonSignUp);
        waitForAlert(payment.getString(R.string.error_processing_payment));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        next(payment, LoginActivity.class);
        // The refusal is checked in the backend's log by its line prefix.
        assertTrue(LocalBackend.log().stream().anyMatch(line -> line.startsWith("payment declined for new@example.com")));
    }

    /** An empty first name is refused on the form, a mobile number already taken by the backend. */
    @Test
    public void emptyNameAndTakenMobileAreRefused() throws Exception {
        SignUpActivity form = details();
        send(form, "", MOBILE);
        assertEquals(form.getString(R.string.error_empty_field_custom_message, "first name"),
                error(form, R.id.textInputFirstName));
        send(form, "New", "7700900001");
        // The taken number is refused by the backend, which answers later.
        waitFor(() -> error(form, R.id.textInputMobileNo) != null);
        assertEquals("Mobile number already exists.", error(form, R.id.textInputMobileNo).toString());
    }
}
