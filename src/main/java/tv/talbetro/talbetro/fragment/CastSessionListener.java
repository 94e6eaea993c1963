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
		owner.controls.hideLoading();
		// Media is handed to the cast device only if a song is loaded, starting at the local
		// playback position.
		if ( owner.castManager.isConnected() && owner.currentSong!= null )
		{
			if ( owner.getActivity() != null )
			{
				((SongsActivity) owner.getActivity()).setPlayer( null );
			}
			owner.castManager.loadMedia( owner.currentSong.streamUrl,
					owner.currentSong.title,
					owner.currentSong.subtitle,
					1,
					"application/x-mpegURL",
					owner.currentSong.posterUrl,
					owner.videoView.getCurrentPosition()
			);
			owner.controls.setProgress( owner.castManager.getCastState() );
		}
	}

	@Override
	public void onCastSessionConnected()
	{
		owner.controls.showConnecting();
		owner.controls.showControls();
		owner.controls.setPlaying(true);
	}

	@Override
	public void onSessionStartFailed( int errorCode )
	{
		Log.d( "ChannelDetailsFragment", "onSessionStartFailed: " );
		owner.controls.hideConnecting();
		owner.controls.showLocalControls();
		owner.controls.setPlaying( false );
	}

	@Override
	public void onSessionResumeFailed( int errorCode )
	{
		Log.d( "ChannelDetailsFragment", "onSessionResumeFailed: " );
	}

	@Override
	public void onSessionEnded( int errorCode )
	{
		owner.controls.hideConnecting();
		// Progress is reset only for this one error code.
		if ( errorCode == 2005 )
		{
			owner.controls.setProgress( 0 );
		}
	}

	@Override
	public void onSessionReconnected( String sessionId )
	{
		owner.controls.showConnecting();
		owner.controls.showControls();
		owner.controls.setPlaying(true);
	}

	@Override
	public void onCastProgress()
	{
		owner.controls.setPlaying( false );
		if ( owner.castManager.getDuration() != 0 )
		{
			// Progress is scaled to 0..1000; for example, 30 s of 120 s gives 250. The duration
			// check avoids dividing by zero.
			owner.controls.setProgress( (int) ( owner.castManager.getPosition() * 1000L / owner.castManager.getDuration() ) );
		}
	}

	@Override
	public void onCastPlayingChanged( boolean playing )
	{
		owner.controls.showLocalControls();
		owner.controls.hideLoading();
		owner.controls.setProgress( owner.castManager.getCastState() );
	}

	@Override
	public void onCastStateChanged( int castState )
	{
		owner.controls.showControls();
	}
}
