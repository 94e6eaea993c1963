/*
 * Runs the mobile verification step of sign-up: it requests a code for the user passed in the
 * intent, lets the user resend it, and submits the typed code. A successful verify opens
 * PaymentActivity and finishes this screen. Each network call carries a tag (324 request, 325
 * resend, 323 verify), and both callbacks switch on that tag to dismiss the shared progress dialog
 * and show a snackbar or field error. onError receives the reply body as a string, and onResponse
 * receives a VolleyError. When offline, request and resend start a connectivity watch with their
 * tag, and onStateChanged maps 324 and 325 back to the matching call.
 */
package tv.talbetro.talbetro.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.transition.Explode;
import android.transition.Transition;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.SignUpUser;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.util.IntentLauncher;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.SnackbarHelper;
import com.android.volley.VolleyError;

/**
 * Activity that allows user to verify mobile number
 */
public class VerifyMobileActivity extends BaseSessionActivity implements View.OnClickListener, RequestHandler.ResponseListener,
		RequestHandler.ErrorListener {
	/**
	 * All three calls share this dialog. A new one is shown only when none is showing, and every
	 * callback branch dismisses and nulls it.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Read from the "extraUser" extra in initViews. Its countryCode and mobile feed the requests,
	 * and it is handed on to PaymentActivity after a successful verify.
	 */
	private SignUpUser user;

	private View layoutContent;

	private TextInputLayout codeInput;

	private View verifyButton;

	/**
	 * Holds server messages and unknown-error notices. It is replaced on each reply and dismissed
	 * before the next call.
	 */
	private Snackbar infoSnackbar;

	/**
	 * Holds the no-internet notice. It is dismissed before each new call and whenever
	 * onStateChanged runs.
	 */
	private Snackbar errorSnackbar;

	private View.OnClickListener retryClickListener = new VerifyMobileClickListener(VerifyMobileActivity.this);

	/**
	 * Send again code to given mobile number
	 */
	private void resendCode() {
		if (infoSnackbar != null) {
			infoSnackbar.dismiss();
		}

		if ((errorSnackbar != null) && errorSnackbar.isShown()) {
			errorSnackbar.dismiss();
		}

		if (NetworkUtils.isNetworkAvailable(this)) {
			if ((progressDialog == null) || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(VerifyMobileActivity.this, getString(R.string.loading),
						getString(R.string.please_wait));
			}

			// Tagged 325 so both callbacks route the reply to the resend branch.
			addRequest(RequestGenerator.requestOtpResend(VerifyMobileActivity.this, user.countryCode, user.mobile, VerifyMobileActivity.this,
					VerifyMobileActivity.this, 325).getRequest());
		} else {
			// Passes 325, the tag that onStateChanged maps back to resendCode.
			startConnectivityWatch(325);

			// Unlike requestCode, the offline snackbar for a resend has no retry action.
			errorSnackbar = SnackbarHelper.makeSnackbar(layoutContent, R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE);
			errorSnackbar.show();
		}
	}

	/**
	 * Request verification code to given mobile number
	 */
	final void requestCode() {
		// Verify stays disabled until onError handles tag 324 or the activity is recreated. A
		// VolleyError for 324 does not re-enable it.
		verifyButton.setEnabled(false);

		if (infoSnackbar != null) {
			infoSnackbar.dismiss();
		}

		if ((errorSnackbar != null) && errorSnackbar.isShown()) {
			errorSnackbar.dismiss();
		}

		if (NetworkUtils.isNetworkAvailable(this)) {
			if ((progressDialog == null) || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(VerifyMobileActivity.this, getString(R.string.loading),
						getString(R.string.please_wait));
			}

			addRequest(RequestGenerator.requestOtp(VerifyMobileActivity.this, user.countryCode, user.mobile, VerifyMobileActivity.this,
					VerifyMobileActivity.this, 324).getRequest());
		} else {
			// Passes 324, the tag that onStateChanged maps back to requestCode.
			startConnectivityWatch(324);

			errorSnackbar = SnackbarHelper.makeSnackbar(layoutContent, R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE)
					.setAction(R.string.retry, retryClickListener);
			errorSnackbar.show();
		}
	}

	/**
	 * Verify code for given user
	 */
	final void submitCode() {
		if ((infoSnackbar != null) && infoSnackbar.isShown()) {
			infoSnackbar.dismiss();
		}

		if ((errorSnackbar != null) && errorSnackbar.isShown()) {
			errorSnackbar.dismiss();
		}

		// Clears the previous field error before validating again.
		codeInput.setError(null);

		// Holds the trimmed text of the code field, so input made only of spaces becomes empty and
		// is rejected below.
		final String mobile = codeInput.getEditText().getText().toString().trim();

		NetworkUtils.hideKeyboard(this, codeInput.getEditText());

		if (mobile.isEmpty()) {
			codeInput.setError(getString(R.string.error_empty_verification_code));
		} else {
			// Unlike request and resend, an offline verify only shows the snackbar and starts no
			// connectivity watch, so nothing replays it.
			if (NetworkUtils.isNetworkAvailable(this)) {
				if ((progressDialog == null) || !progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(VerifyMobileActivity.this, getString(R.string.loading),
							getString(R.string.please_wait));
				}

				addRequest(RequestGenerator.verifyOtp(VerifyMobileActivity.this, user.mobile, mobile,
						VerifyMobileActivity.this, VerifyMobileActivity.this, 323).getRequest());
			} else {
				errorSnackbar = SnackbarHelper.makeSnackbar(layoutContent, R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE);
				errorSnackbar.show();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDownloadUpdate(DownloadItem item) {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSessionValid(long sessionExpired) {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStateChanged(int resId) {
		// This snackbar is dismissed for any tag, and tags other than 324 and 325 do nothing else.
		if ((errorSnackbar != null) && errorSnackbar.isShown()) {
			errorSnackbar.dismiss();
		}

		switch (resId) {
			case 325:
				resendCode();
				break;
			case 324:
				requestCode();
				break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.buttonBack:
				onBackPressed();
				break;
			case R.id.buttonResend:
				resendCode();
				break;
			case R.id.buttonVerify:
				submitCode();
				break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateWithCode(savedInstanceState, 25);

		setContentView(R.layout.activity_verify_mobile);

		initViews(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	private void initViews(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Transition explodeTransition = new Explode();

			// The back button, logo and divider are excluded, so they stay in place while the rest
			// of the layout explodes in and out.
			explodeTransition.excludeTarget(R.id.buttonBack, true);
			explodeTransition.excludeTarget(R.id.imageViewLogo, true);
			explodeTransition.excludeTarget(R.id.divider, true);

			getWindow().setEnterTransition(explodeTransition);
			getWindow().setExitTransition(explodeTransition);
		}

		user = getIntent().getParcelableExtra("extraUser");
		layoutContent = findViewById(R.id.layoutContent);

		codeInput = (TextInputLayout) findViewById(R.id.textInputCode);
		codeInput.getEditText().setOnEditorActionListener(new VerifyMobileEditorActionListener(VerifyMobileActivity.this));

		verifyButton = findViewById(R.id.buttonVerify);
		verifyButton.setOnClickListener(this);

		findViewById(R.id.buttonResend).setOnClickListener(this);
		findViewById(R.id.buttonBack).setOnClickListener(this);

		// A code is requested only on first creation. After recreation the verify button is just
		// re-enabled, so recreating the screen does not send another code.
		if (savedInstanceState == null) {
			requestCode();
		} else {
			verifyButton.setEnabled(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onError(long responseCode, String result) {
		// Parses the reply body as JSON with "status" and "message" fields. A JSONException ends
		// the case with no snackbar beyond the already dismissed dialog.
		JSONObject response;

		switch ((int) responseCode) {
			case 324:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				try {
					// The button is enabled before parsing, so verify is usable again even when
					// the body is not valid JSON.
					verifyButton.setEnabled(true);

					response = new JSONObject(result);

					if (response.getString("status").equalsIgnoreCase("success")) {
						SnackbarHelper.makeSnackbar(layoutContent, response.getString("message"),
								Snackbar.LENGTH_LONG).show();
					} else {
						infoSnackbar = SnackbarHelper.makeSnackbar(layoutContent, response.getString("message"),
								Snackbar.LENGTH_INDEFINITE);

						// The indefinite snackbar gets a retry action unless its message equals
						// the already-sent text, compared ignoring case.
						if (!response.getString("message")
								.equalsIgnoreCase("Your verification code has been already sent. If you didn't receive the code, then please request again.")) {
							infoSnackbar.setAction(R.string.retry, retryClickListener);
						}

						infoSnackbar.show();
					}
				} catch (JSONException e) {
					break;
				}
				break;
			case 325:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				try {
					response = new JSONObject(result);

					// Unlike tag 324, a resend re-enables verify only when the status is success.
					if (response.getString("status").equalsIgnoreCase("success")) {
						verifyButton.setEnabled(true);

						SnackbarHelper.makeSnackbar(layoutContent, response.getString("message"),
								Snackbar.LENGTH_LONG).show();
					} else {
						infoSnackbar = SnackbarHelper.makeSnackbar(layoutContent, response.getString("message"),
								Snackbar.LENGTH_INDEFINITE);
						infoSnackbar.show();
					}
				} catch (JSONException e) {
					break;
				}
				break;
			case 323:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				try {
					response = new JSONObject(result);

					// On success the user moves to PaymentActivity with a shared-element
					// transition from the verify button. This screen then finishes, so back does
					// not return to it.
					if (response.getString("status").equalsIgnoreCase("success")) {
						final Intent intent = new Intent(VerifyMobileActivity.this, PaymentActivity.class);

						intent.putExtra("extraUser", user);

						final ActivityOptionsCompat compat = ActivityOptionsCompat
								.makeSceneTransitionAnimation(VerifyMobileActivity.this, findViewById(R.id.buttonVerify),
										getString(R.string.transition_sign_up_button));

						IntentLauncher.startActivity(VerifyMobileActivity.this, intent, compat.toBundle());
						finish();
					} else {
						// A failed verify shows the server message as the code field's error.
						codeInput.setError(response.getString("message"));
					}
				} catch (JSONException e) {
					break;
				}
				break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResponse(long responseCode, VolleyError error) {
		// The VolleyError itself is never read, and each known tag shows the generic unknown-error
		// snackbar.
		int nCode = (int) responseCode;

		switch (nCode) {
			case 324:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				// Only the code request offers a retry action on this path.
				infoSnackbar = SnackbarHelper.makeSnackbar(layoutContent, R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
						.setAction(R.string.retry, retryClickListener);
				infoSnackbar.show();
				break;
			case 325:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				infoSnackbar = SnackbarHelper.makeSnackbar(layoutContent, R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE);
				infoSnackbar.show();
				break;
			case 323:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				infoSnackbar = SnackbarHelper.makeSnackbar(layoutContent, R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE);
				infoSnackbar.show();
				break;
		}
	}
}
