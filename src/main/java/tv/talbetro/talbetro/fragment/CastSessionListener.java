/*
 * Forwards cast session lifecycle callbacks to the owning SongsFragment, driving its controls and
 * its sessionTracker. Starting and resuming show a progress indicator and switch the controls into
 * casting mode. Failures to start or resume hide the indicator and fall back to local mode. When a
 * session starts while connected with a song selected, that song moves to the cast session; when a
 * session is ending, the last cast position is written back to the progress bar.
 */
package tv.talbetro.talbetro.fragment;

import android.util.Log;

import tv.talbetro.talbetro.activity.SongsActivity;
import tv.talbetro.talbetro.util.CastManager;

class CastSessionListener implements CastManager.CastSessionListener
{
	final SongsFragment owner;

	CastSessionListener( SongsFragment owner )
	{
		this.owner = owner;
	}

	@Override
	public void onSessionStarted( String sessionId )
	{
		owner.controls.hideProgressBar();
		// Nothing is loaded unless the tracker reports a connection and a song is current;
		// otherwise only the progress bar is hidden.
		if ( owner.sessionTracker.isConnected() && owner.currentSong!= null )
		{
			if ( owner.getActivity() != null )
			{
				((SongsActivity) owner.getActivity()).setPlayer( null );
			}
			// The local video view's current position is passed as the start position, so casting
			// continues from where local playback was.
			owner.sessionTracker.loadAudio( owner.currentSong.title,
					owner.currentSong.subtitle,
					owner.currentSong.posterUrl,
					1,
					"application/x-mpegURL",
					owner.currentSong.streamUrl,
					owner.videoView.getCurrentPosition()
			);
			owner.controls.attachCastPlayer( owner.sessionTracker.getCastPlayer() );
		}
	}

	@Override
	public void onSessionStarting()
	{
		owner.controls.showProgress();
		owner.controls.switchToCasting();
	}

	@Override
	public void onSessionStartFailed( int errorCode )
	{
		Log.d( "ChannelDetailsFragment", "onSessionStartFailed: " );
		owner.controls.hideProgressBar();
		owner.controls.switchToLocal();
	}

	@Override
	public void onSessionResumeFailed( int errorCode )
	{
		Log.d( "ChannelDetailsFragment", "onSessionResumeFailed: " );
		owner.controls.hideProgressBar();
		owner.controls.switchToLocal();
	}

	@Override
	public void onSessionEnded( int errorCode )
	{
		owner.controls.hideProgressBar();
		if ( errorCode == 2005 )
		{
			owner.controls.setProgress( 0 );
		}
	}

	@Override
	public void onSessionResuming( String sessionId )
	{
		owner.controls.showProgress();
		owner.controls.switchToCasting();
	}

	@Override
	public void onSessionEnding()
	{
		owner.controls.setCastingPlayState( false );
		// Progress is in thousandths of the duration, and 1000L forces the multiplication into
		// long arithmetic; for example, position 30000 and duration 120000 give 250. The zero
		// check avoids dividing by zero.
		if ( owner.sessionTracker.getDuration() != 0 )
		{
			owner.controls.setProgress( (int) ( owner.sessionTracker.getPosition() * 1000L / owner.sessionTracker.getDuration() ) );
		}
	}

	@Override
	public void onSessionResumed( boolean playing )
	{
		owner.controls.showControls();
		owner.controls.hideProgressBar();
		owner.controls.setCastingPlayState( owner.sessionTracker.isPlaying() );
	}

	@Override
	public void onSessionSuspended( int castState )
	{
		owner.controls.showControls();
	}
}
