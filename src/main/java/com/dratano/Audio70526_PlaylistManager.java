/*
 * Loads, expands and saves a playlist on an IntentService worker thread. The current playlist is
 * kept in a static field, and each step's status is persisted to private shared preferences so
 * other components can poll it through the static helpers. onHandleIntent dispatches on the
 * action. LOAD reads a file through loadPlaylist and checks its age, EXPAND builds a new playlist
 * from the current one plus four string-array resources, and SAVE writes the current playlist
 * through savePlaylist. Outcomes go out as broadcasts. A CANCEL intent is acted on in
 * onStartCommand on the main thread, and the worker checks the resulting flags after each step.
 */
package com.dratano;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dratano.Playlist.PlaylistBuilder;
import com.dratano.Playlist.PlaylistFile;
import com.dratano.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio70526_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service. LOAD and EXPAND replace it only on success, and
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. The file and builder are stored here so the main
	 * thread can mark them cancelled mid-operation.
	 */
	private volatile PlaylistFile playlistFile = null;
	private volatile PlaylistBuilder playlistExpander = null;
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status written by setStatus. broadcastError reads this field, not
	 * the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	public Audio70526_PlaylistManager()
	{
		super("Audio70526_PlaylistManager");
	}
	
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the read is cancelled, fails, or is missing, stale or unreadable. A
	 * cancelled or FAILED read sets no status, so the caller's LOADING stays in place. Example:
	 * with maxAgeMilis 86400000 and a file saved 25 hours earlier, age is 90000000, which exceeds
	 * the limit, so the result is STALE and null. A savedTime later than now gives a negative age,
	 * which also counts as stale. A maxAgeMilis of zero or less disables the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilis)
	{
		Playlist playlist = null;
		
		// Assigned before reading so a CANCEL arriving during read() can reach this object.
		playlistFile = new PlaylistFile();
		
		if (playlistFile != null)
		{
			try
			{
				final long loadTime = System.currentTimeMillis();

				playlistFile.read(this, filename);

				if (playlistFile.isCancelled() || playlistFile.state == FileState.FAILED)
				{
					playlist = null;
				} else
				{
					final long age = loadTime - playlistFile.savedTime;

					if (maxAgeMilis > 0 && (age < 0 || age > maxAgeMilis))
					{
						// Playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = new Playlist(playlistFile, this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

    /**
     * Reads the persisted status name, so it works from any component without access to the
     * service instance. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.dratano.Audio70526.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. An IOException marks the file FAILED, is rethrown, caught below, and also ends in
	 * ERROR_SAVING. Only a completed write reaches the early return.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistFile(playlist);

			try
			{
				if (playlistFile != null)
				{
					final PlaylistFile file = playlistFile;
					file.state = FileState.RUNNING;
					DataOutputStream dos = null;
					try
					{
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						file.write(dos);
						file.state = FileState.FINISHED;
					} catch (IOException e)
					{
						file.state = FileState.FAILED;
						throw e;
					} finally
					{
						if (dos != null)
						{
							// The nested finally makes close run even when flush throws.
							try
							{
								dos.flush();
							} finally
							{
								dos.close();
							}
						}
					}

					setStatus(PlaylistStatus.SAVED);

					// Notify listeners that playlist has been saved
					final Intent intent = new Intent();
					intent.setAction("com.dratano.Audio70526.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dratano.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				// Returning here keeps a successful save from falling through to the error status
				// below.
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.dratano.Audio70526.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

	/**
	 * The status extra comes from the status field, so every caller sets the status before
	 * broadcasting.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.dratano.Audio70526.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dratano.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.dratano.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.dratano.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion may be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Cancel a pending or running file operation unless the playlist is being saved
		if (status != PlaylistStatus.SAVING && playlistFile != null)
		{
			if (playlistFile.state == FileState.PENDING || playlistFile.state == FileState.RUNNING)
			{
				playlistFile.state = FileState.CANCELLED;
			}
		}

		// Cancel a pending or running expansion
		if (playlistExpander != null)
		{
			if (playlistExpander.state == PlaylistBuilder.ExpanderState.PENDING || playlistExpander.state == PlaylistBuilder.ExpanderState.RUNNING)
			{
				playlistExpander.cancel();
			}
		}

        // Cancelling the file or builder before super.onDestroy lets the worker see the cancelled
        // state once its current call returns.
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{				
		if (intent != null)
		{
			final String action = intent.getAction();	
			
			if ("com.dratano.Audio70526.PlaylistManager.action.LOAD".equals(action))
			{

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.dratano.PlaylistManager.extra.FILENAME");
				// The default limit is 24 hours in milliseconds.
				final long maxAgeMilis = intent.getLongExtra("com.dratano.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else
				{
					// Try to load playlist					
					final Playlist playlist = loadPlaylist(filename, maxAgeMilis);
					// Cancellation takes precedence over the load result, so a playlist read
					// before the cancel never becomes current.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else
					{
						if (playlist == null)
						{
							// Broadcast playlist not loaded event
							final Intent resultIntent = new Intent();
							resultIntent.setAction("com.dratano.Audio70526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the read failed without raising an
							// exception.
							resultIntent.putExtra("com.dratano.PlaylistManager.extra.STATUS", status.name());
							resultIntent.putExtra("com.dratano.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(resultIntent);
						} else
						{

							// Make the loaded playlist current and broadcast playlist loaded event
							if (playlist != null)
							{
								final Intent resultIntent = new Intent();
								resultIntent
										.setAction("com.dratano.Audio70526.PlaylistManager.broadcast.PLAYLIST_LOADED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								resultIntent.putExtra("com.dratano.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(resultIntent);
							}
						}
					}
				}

			} else if ("com.dratano.Audio70526.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand existing playlist

				String playlistId = null;
				Playlist expandedPlaylist = null;

				final Playlist playlist = currentPlaylist;

				if (playlist != null)
				{
					playlistId = playlist.id;

					// A missing extra yields id 0, which Resources.getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.dratano.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dratano.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dratano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dratano.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dratano.PlaylistManager.extra.FILENAME");
					boolean save = false;

					// A null filename passes this test, so save can be true with no filename.
					// savePlaylist then rejects it, giving ERROR_SAVING.
					if (!"".equals(filename))
					{
						save = intent.getBooleanExtra("com.dratano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					
					if (cancelled)
					{
						// Reported once, below, as CANCELLED_EXPANDING
					} else
					{

						// Expand playlist with the tracks from the resource arrays

						if (playlist != null)
						{
							final Resources resources = getResources();

							if (resources != null)
							{
								playlistExpander = new PlaylistBuilder(playlist.id, playlist.name);

								if (playlistExpander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									// Carries the current playlist's metadata, options, settings
									// and extras into the expanded copy; only the tracks are
									// added.
									playlistExpander.metadata = playlist.metadata;
									playlistExpander.options = playlist.options;
									playlistExpander.settings = playlist.settings;
									playlistExpander.extras = playlist.extras;

									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}

					
					// Also catches a cancel that arrived before building began, when
					// expandedPlaylist is still null.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Make the expanded playlist current...
						if (expandedPlaylist != null)
						{
							final Intent resultIntent = new Intent();
							resultIntent
									.setAction("com.dratano.Audio70526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							resultIntent.putExtra("com.dratano.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(resultIntent);
						}

						// ... and optionally save it
						if (save)
						{
							// Saving happens after the EXPANDED broadcast, and savePlaylist
							// overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if ("com.dratano.Audio70526.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// The SAVING status is set before the call, so the error path inside savePlaylist
				// still broadcasts with a current status.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dratano.PlaylistManager.extra.FILENAME"));
			} else if ("com.dratano.Audio70526.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	/**
	 * CANCEL is handled here because onStartCommand runs at once on the main thread, while
	 * onHandleIntent would queue it behind the running work. The intent is still passed to super,
	 * so it is queued and later reaches the empty CANCEL branch. stopSelf leads to onDestroy,
	 * which applies the same cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if ("com.dratano.Audio70526.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
