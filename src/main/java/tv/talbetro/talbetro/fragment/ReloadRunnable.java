/*
 * Runnable that only calls the owner's loadSongs, so a song reload can be posted or scheduled.
 */
package tv.talbetro.talbetro.fragment;

class ReloadRunnable implements Runnable
{
	final SongsFragment owner;


	ReloadRunnable( SongsFragment owner )
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.loadSongs();
	}
}
