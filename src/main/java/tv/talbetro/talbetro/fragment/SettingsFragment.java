/*
 * Settings screen for video quality, Wi-Fi-only downloads and download storage location. Video
 * quality is read from and saved to the server through requests tagged REQUEST_LOAD_SETTINGS and
 * REQUEST_SAVE_SETTINGS. Parsed replies are handled in onError and network failures in onResponse,
 * while onRetry and onStatusChanged rerun requests by tag. The Wi-Fi switch and storage location
 * are local preferences in the DownloadPreferences file and are also pushed to HSSAgent. A storage
 * choice from the dialog waits in pendingStorageLocation until write permission is confirmed;
 * applyStorageLocation then commits or rejects it.
 */
package tv.talbetro.talbetro.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavex.hss.HSSAgent;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.VolleyError;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.dialog.StorageLocationDialogFragment;
import tv.talbetro.talbetro.dialog.VideoQualityDialogFragment;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.util.StorageUtils;
import tv.talbetro.talbetro.widget.SnackbarHelper;

public class SettingsFragment extends BasePlayerFragment implements
		View.OnClickListener, RequestHandler.ErrorListener,
		RequestHandler.ResponseListener, CompoundButton.OnCheckedChangeListener
{

	/**
	 * Request tags; the same values identify the request in onError, onResponse and onRetry, and
	 * the load tag also identifies the connectivity watch status.
	 */
	private static final int REQUEST_LOAD_SETTINGS  = 446;
	private static final int REQUEST_SAVE_SETTINGS  = 445;
	/**
	 * Request codes given to the dialogs and matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_VIDEO_QUALITY = 447;
	private static final int REQUEST_CODE_STORAGE_LOCATION = 448;

	/**
	 * Server quality code: 2 is medium, 3 low, 4 high, and any other value is shown as auto.
	 */
	private int videoQuality;
	private Switch wifiOnlySwitch;
	private TextView qualityText;
	private TextView storageText;
	/**
	 * Only the offline load snackbar is kept here, so onStart can show it again and onStop dismiss
	 * it; the other snackbars are not kept.
	 */
	private Snackbar snackbar;
	/**
	 * Non-null while a request is pending; load and save reuse an open dialog instead of stacking
	 * a second one, and completion paths dismiss it and set it to null.
	 */
	private ProgressDialog progressDialog;
	private View.OnClickListener retryLoadListener = new RetryClickListener( this );
	private View.OnClickListener retrySaveListener = new DismissClickListener( this );
	/**
	 * True while loadPreferences sets the switch from code, so restoring the saved state does not
	 * rewrite the preference, show a toast or change network constraints.
	 */
	private boolean ignoreCheckChanges;
	private ArrayList<StorageUtils.ParcelableState> storageLocations;
	/**
	 * Holds the dialog's choice across the permission request; a denial clears it, and
	 * applyStorageLocation clears it whatever the outcome.
	 */
	private StorageUtils.ParcelableState pendingStorageLocation;
	/**
	 * Currently applied location, given to the storage dialog as its initial selection.
	 */
	private StorageUtils.ParcelableState selectedStorageLocation;

	public SettingsFragment()
	{
		super( 15 );
	}

	@Override
	protected void onStreamResolved( DownloadItem item )
	{
	}

	@Override
	protected void onStatusChanged( int status )
	{
		// Reacts only to the status equal to the tag given to startConnectivityWatch in
		// loadSettings: the offline snackbar is dropped and the load runs again.
		if ( status == REQUEST_LOAD_SETTINGS )
		{
			if ( snackbar != null )
			{
				snackbar.dismiss();
				snackbar = null;
			}
			loadSettings();
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_VIDEO_QUALITY )
		{
			// Quality falls back to 1 when the extra is missing, which updateQualityLabel shows as
			// auto; the new value is saved to the server at once.
			this.videoQuality = data.getIntExtra( "resultVideoQuality", 1 );
			updateQualityLabel();
			saveSettings();
		} else if (resultCode== Activity.RESULT_OK && requestCode == REQUEST_CODE_STORAGE_LOCATION )
		{
			this.pendingStorageLocation = data.getParcelableExtra( "resultStorageLocation" );
			// Without write permission, the code either shows a rationale dialog whose OK goes to
			// StoragePermissionClickListener or requests permission directly with code 5, handled
			// in onRequestPermissionsResult. With permission, the location is applied now.
			if ( ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
			{
				if ( shouldShowRequestPermissionRationale( Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
				{
					new AlertDialog.Builder( getActivity() )
						.setTitle( R.string.write_external_storage_rationale_title )
						.setCancelable( false )
						.setMessage( getString( R.string.write_external_storage_rationale_message, getString( R.string.app_name ) ) )
						.setPositiveButton( R.string.ok, new StoragePermissionClickListener(this ) )
						.show();
				} else
				{
					requestPermissions( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 5 );
				}
			} else
			{
				applyStorageLocation();
			}
		}
	}

	@Override
	public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
	{
		if ( !ignoreCheckChanges )
		{
			switch ( buttonView.getId() )
			{
				case R.id.switchWifiOnly:
					// The file name and key must match those read in loadPreferences; apply writes
					// in the background.
					SharedPreferences prefs = getActivity().getSharedPreferences( "tv.talbetro.talbetro.DownloadPreferences", Context.MODE_PRIVATE );
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean( "downloadWifiOnly", isChecked );
					edit.apply();
					if ( isChecked )
					{
						Toast.makeText( getActivity(), R.string.message_wifi_only_on, Toast.LENGTH_LONG ).show();
						// 1: downloads only over Wi-Fi
						HSSAgent.getDownloadManager().setNetworkConstraints( 1 );
					} else
					{
						Toast.makeText( getActivity(), R.string.message_wifi_only_off, Toast.LENGTH_LONG ).show();
						// 0: downloads over any network
						HSSAgent.getDownloadManager().setNetworkConstraints( 0 );
					}
					break;
			}
		}
	}

	@Override
	public void onClick( View view )
	{
		switch ( view.getId() )
		{
			case R.id.buttonVideoQuality:
				// Each dialog gets this fragment as its target and a request code, so its choice
				// comes back through onActivityResult.
				VideoQualityDialogFragment dlg = VideoQualityDialogFragment.newInstance( this, REQUEST_CODE_VIDEO_QUALITY, videoQuality );
				dlg.show( getFragmentManager(), "Select Video Quality" );
				break;
			case R.id.buttonStorage :
				StorageLocationDialogFragment dlg1 = StorageLocationDialogFragment.newInstance( this, REQUEST_CODE_STORAGE_LOCATION, selectedStorageLocation, storageLocations );
				dlg1.show( getFragmentManager(), "Select Storage Location" );
				break;
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View v = inflater.inflate( R.layout.fragment_settings, container, false );
		bindViews( v );
		return v;
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
	{
		switch ( requestCode )
		{
			case 5:
				// An empty result array counts as a denial, which discards the pending location.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					applyStorageLocation();
				} else
				{
					pendingStorageLocation = null;
					new AlertDialog.Builder( getActivity() )
						.setIcon(android.R.drawable.ic_dialog_alert )
						.setTitle( R.string.write_external_storage_denied_title )
						.setCancelable( false )
						.setMessage( getString( R.string.write_external_storage_denied_message, getString( R.string.app_name ) ) )
						.setPositiveButton( R.string.ok, null )
						.show();
				}
				break;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if ( snackbar != null )
			snackbar.show();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if ( snackbar != null )
			snackbar.dismiss();
	}

	@Override
	public void onViewCreated( View view, @Nullable Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
		// Server settings and local preferences load on each view creation.
		loadSettings();
		loadPreferences();
	}

	/**
	 * The quality button is not wired here; updateQualityLabel attaches its listener, so quality
	 * can be changed only after a value has been loaded or chosen.
	 */
	private void bindViews( View v )
	{
		qualityText = (TextView) v.findViewById( R.id.textViewVideoQuality );
		storageText = (TextView) v.findViewById( R.id.textViewStorage );
		wifiOnlySwitch = (Switch) v.findViewById( R.id.switchWifiOnly );
		wifiOnlySwitch.setOnCheckedChangeListener(this);
		v.findViewById( R.id.buttonStorage ).setOnClickListener( this );
	}

	final void loadSettings()
	{
		FragmentActivity host = getActivity();
		// With a network, any connectivity watch is stopped and the request queued; without one,
		// the watch starts with the load tag and an indefinite snackbar offers a manual retry.
		if ( NetworkUtils.isNetworkAvailable( host ) )
		{
			stopConnectivityWatch();
			if ( progressDialog == null )
			{
				progressDialog = ProgressDialog.show( host,
						getString( R.string.loading ),
						getString( R.string.please_wait )
				);
			}
			enqueueRequest( RequestGenerator.getBitrateSetting( host, this, this, REQUEST_LOAD_SETTINGS ).getRequest() );
		} else
		{
			if ( progressDialog != null )
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			startConnectivityWatch( REQUEST_LOAD_SETTINGS );
			snackbar = SnackbarHelper.makeSnackbar( getView(), R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE );
			snackbar.setAction( R.string.retry, retryLoadListener );
			snackbar.show();
		}
	}

	@Override
	protected void onRetry( long requestTag )
	{
		// Tags other than the two settings requests are ignored.
		if ( requestTag == REQUEST_SAVE_SETTINGS )
			saveSettings();
		else if ( requestTag == REQUEST_LOAD_SETTINGS )
			loadSettings();
	}

	final void saveSettings()
	{
		FragmentActivity host = getActivity();
		// Unlike loadSettings, the offline branch starts no connectivity watch and does not keep
		// its snackbar, so only the retry action or onRetry runs the save again.
		if ( NetworkUtils.isNetworkAvailable( host ) )
		{
			if ( progressDialog == null )
			{
				progressDialog = ProgressDialog.show( host,
						getString( R.string.loading ),
						getString( R.string.please_wait )
				);
			}
			stopConnectivityWatch();
			enqueueRequest( RequestGenerator.setBitrate( host, this.videoQuality, this, this, REQUEST_SAVE_SETTINGS ).getRequest() );
		} else
		{
			if ( progressDialog != null )
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			SnackbarHelper.makeSnackbar( getView(), R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE )
					.setAction( R.string.retry, retrySaveListener )
					.show();
		}
	}

	@Override
	public void onError( long requestTag, String errorContent )
	{
		// The body is parsed as the server's JSON reply: state 1 means success, and anything else
		// is logged and shown as an unknown error with a retry.
		int requestCode = (int) requestTag;
		switch ( requestCode )
		{
			case REQUEST_SAVE_SETTINGS :
				if ( progressDialog != null )
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				try
				{
					JSONObject obj = new JSONObject( errorContent );
					// When handleApiError returns true, a fresh progress dialog is shown and
					// handling stops here.
					if ( handleApiError( obj, requestTag ) )
					{
						progressDialog = ProgressDialog.show( getActivity(),
								getString( R.string.loading ),
								getString( R.string.please_wait )
						);
						return;
					}

					if ( obj.optInt( "state" ) == 1 )
					{
						Toast.makeText( getActivity(), R.string.success_settings_save, Toast.LENGTH_LONG ).show();
					} else
					{
						try
						{
							// Analytics failures are swallowed so they cannot interrupt the
							// message shown to the user.
							AnalyticsEvents.logError( getActivity(), getClass().getName(),
									"StatusNotTrue",
									errorContent );
						} catch ( Exception ignored )
						{}

						SnackbarHelper.makeSnackbar( getView(), R.string.error_unknown_error, Snackbar.LENGTH_LONG )
								.setAction( R.string.retry, retrySaveListener )
								.show();
					}
				} catch ( JSONException e )
				{
					try
					{
						AnalyticsEvents.logError( getActivity(), getClass().getName(),
								"JsonError",
								errorContent );
					} catch ( Exception ignored )
					{}
				}
				break;
			case REQUEST_LOAD_SETTINGS :
				if ( progressDialog != null )
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				try
				{
					JSONObject obj = new JSONObject( errorContent );
					if ( handleApiError( obj, requestTag ) )
					{
						progressDialog = ProgressDialog.show( getActivity(),
								getString( R.string.loading ),
								getString( R.string.please_wait )
						);
						return;
					}
					if ( obj.optInt( "state" ) == 1 )
					{
						// getJSONObject and getInt throw JSONException when data or live_bit_rate
						// is missing, so such a reply falls to the logging branch.
						this.videoQuality = obj.getJSONObject( "data" ).getInt( "live_bit_rate" );
						updateQualityLabel();
					} else
					{
						try
						{
							AnalyticsEvents.logError( getActivity(), getClass().getName(),
									"StatusNotTrue",
									errorContent );
						} catch ( Exception ignored )
						{}
						// Load failures use an indefinite snackbar, while save failures use a long
						// one.
						SnackbarHelper.makeSnackbar( getView(), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE )
								.setAction( R.string.retry, retryLoadListener )
								.show();
					}
				} catch ( JSONException e )
				{
					try
					{
						AnalyticsEvents.logError( getActivity(), getClass().getName(),
								"JsonError",
								errorContent );
					} catch ( Exception ignored )
					{}
				}
				break;
		}
	}

	@Override
	public void onResponse( long requestTag, VolleyError error )
	{
		// A network failure dismisses the dialog for either tag and offers the matching retry.
		if ( progressDialog != null )
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		int requestCode = (int) requestTag;
		switch ( requestCode )
		{
			case REQUEST_SAVE_SETTINGS :
				SnackbarHelper.makeSnackbar( getView(), R.string.error_unknown_error, Snackbar.LENGTH_LONG )
						.setAction( R.string.retry, retrySaveListener )
						.show();
				break;
			case REQUEST_LOAD_SETTINGS :
				SnackbarHelper.makeSnackbar( getView(), R.string.error_unknown_error, Snackbar.LENGTH_LONG )
						.setAction( R.string.retry, retryLoadListener )
						.show();
				break;
		}
	}

	private void updateQualityLabel()
	{
		// Codes not listed, including the fallback 1 from onActivityResult, show as auto.
		switch ( videoQuality )
		{
			case 2 :
				qualityText.setText( R.string.medium );
				break;
			case 3 :
				qualityText.setText( R.string.low );
				break;
			case 4 :
				qualityText.setText( R.string.high );
				break;
			default :
				qualityText.setText( R.string.auto );
				break;
		}
		// Attaching the listener here is what makes the quality button respond, and only after the
		// first label update.
		if ( getActivity() != null )
		{
			getView().findViewById( R.id.buttonVideoQuality ).setOnClickListener( this );
		}
	}

	private void loadPreferences()
	{
		storageLocations = StorageUtils.getStorageVolumes();
		SharedPreferences prefs = getActivity().getSharedPreferences( "tv.talbetro.talbetro.DownloadPreferences", Context.MODE_PRIVATE );
		ignoreCheckChanges = true;
		// Wi-Fi-only defaults to true when nothing was saved, and findStorageLocation gets a null
		// path when no location was saved.
		wifiOnlySwitch.setChecked( prefs.getBoolean( "downloadWifiOnly", true ) );
		ignoreCheckChanges = false;
		selectedStorageLocation = StorageUtils.findStorageLocation( prefs.getString( "downloadLocation", null ),
				storageLocations );
		storageText.setText( selectedStorageLocation.getDisplayName( getActivity() ) );
	}

	private void applyStorageLocation()
	{
		// Only a mounted volume is accepted. A writable one gets the app folder created; a mounted
		// but unwritable one clears the forced location and the saved path. Other states show a
		// matching dialog, and states not listed show nothing.
		if ( pendingStorageLocation.state.equals( Environment.MEDIA_MOUNTED ))
		{
			if ( pendingStorageLocation.writable )
			{
				// Downloads go under the app-specific folder on the chosen volume, for example
				// "<volume>/Android/data/tv.talbetro.talbetro/files/".
				String path = pendingStorageLocation.path + "/Android/data/tv.talbetro.talbetro/files/";
				File file = new File( path );
				// If the folder neither exists nor can be created, nothing is changed and an error
				// dialog is shown.
				if ( file.exists() || file.mkdirs() )
				{
					HSSAgent.getInstance().getParams().forcedSaveLocation = path;
					SharedPreferences.Editor prefs = getActivity()
							.getSharedPreferences( "tv.talbetro.talbetro.DownloadPreferences", Context.MODE_PRIVATE )
							.edit();
					// The volume path is saved, not the subfolder, because that is what
					// loadPreferences passes to findStorageLocation.
					prefs.putString( "downloadLocation", pendingStorageLocation.path );
					prefs.apply();
					this.selectedStorageLocation = pendingStorageLocation;
					this.storageText.setText( selectedStorageLocation.getDisplayName( getActivity() ) );
				} else
				{
					new AlertDialog.Builder( getActivity() )
						.setMessage( R.string.error_files_could_not_be_created )
						.setPositiveButton( R.string.ok, null )
						.show();
				}
			} else
			{
				HSSAgent.getInstance().getParams().forcedSaveLocation = null;
				SharedPreferences.Editor prefs = getActivity()
						.getSharedPreferences( "tv.talbetro.talbetro.DownloadPreferences", Context.MODE_PRIVATE )
						.edit();
				prefs.putString( "downloadLocation", null );
				prefs.apply();
				this.selectedStorageLocation = pendingStorageLocation;
				this.storageText.setText( selectedStorageLocation.getDisplayName( getActivity() ) );
			}
		} else switch ( pendingStorageLocation.state )
		{
			case Environment.MEDIA_MOUNTED_READ_ONLY :
				new AlertDialog.Builder( getActivity() )
					.setMessage( R.string.error_storage_location_read_only )
					.setPositiveButton( R.string.ok, null )
					.show();
				break;
			case Environment.MEDIA_BAD_REMOVAL:
			case Environment.MEDIA_REMOVED:
				new AlertDialog.Builder( getActivity() )
					.setMessage( R.string.error_storage_removed )
					.setPositiveButton( R.string.ok, null )
					.show();
				break;
			case Environment.MEDIA_UNMOUNTED :
			case Environment.MEDIA_UNMOUNTABLE :
				new AlertDialog.Builder( getActivity() )
					.setMessage( R.string.error_storate_unmounted )
					.setPositiveButton( R.string.ok, null )
					.show();
				break;
		}
		// Cleared on every path so the next dialog result starts fresh.
		pendingStorageLocation = null;
	}
}
