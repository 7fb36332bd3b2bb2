/*
 * Performs playlist loading, expansion and saving one request at a time on an IntentService
 * worker: LOAD accepts a stored playlist only within a maximum age, EXPAND turns the current
 * playlist into a full one from four string-array resources, and SAVE writes the current playlist
 * to a named file. The static currentPlaylist holds the result and is shared with callers through
 * the static getter and setter. Each state change is stored by setStatus in a field and in its own
 * preference file, which the static status checks read back. Results are broadcast under this
 * class's own action strings, and CANCEL is acted on in onStartCommand before it is queued.
 */
package com.dradaza.audioyasin06;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185141_PlaylistManager extends IntentService
{
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio185141_PlaylistManager()
	{
		super("Audio185141_PlaylistManager");
	}

	/**
	 * Written on the main thread by a CANCEL and read by the worker; no code here resets it, so
	 * afterwards each EXPAND with a current playlist reports CANCELLED_EXPANDING and each LOAD
	 * with a filename reports CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile since the main thread in onStartCommand and onDestroy cancels whichever object the
	 * worker placed here last.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStorage playlistStorage;
	/**
	 * Holds the latest status; its name goes into error and not-loaded broadcasts, and onDestroy
	 * spares running storage while it equals SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * One value for the whole process: EXPAND reads it and swaps in the result, LOAD swaps in the
	 * file's playlist, SAVE writes it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Gives back the stored playlist only if the file opens without cancel or failure and is young
	 * enough; otherwise null, with STALE, NOT_FOUND or ERROR_LOADING recorded, or status left as
	 * it was when open signalled cancel or failure without an exception. Assigning the field
	 * before opening lets a CANCEL during the read reach this storage.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistStorage();
		if (playlistStorage != null)
		{
			// The subclass FileNotFoundException must be caught ahead of IOException or the code
			// would not compile.
			try
			{
				// Sampled before open, so opening time is not added to the file's age.
				long now = System.currentTimeMillis();
				playlistStorage.open(this, filename);

				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
				{
					// Only use the stored playlist if it isn't older than the maximum age
					long age = now - playlistStorage.timestamp;
					// A non-positive max age disables the test. Under the one-day default of
					// 86,400,000 ms, age 90,000,000 ms is STALE, age -1,000 ms (stamp in the
					// future) is STALE, and age 3,600,000 ms is read.
					if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStorage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Set the status
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				// Set the status
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the last committed status so any context can track progress without a binding;
	 * UNKNOWN until setStatus first runs. valueOf throws IllegalArgumentException if the stored
	 * name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.dradaza.audioyasin06.Audio185141.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS"))
		{
			retval = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return retval;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			return true;
		}

		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
			return true;
		}

		return false;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Null playlist or null or empty filename ends as ERROR_SAVING before storage is created. A
	 * good save moves status SAVING then SAVED and broadcasts PLAYLIST_SAVED with the filename; an
	 * IOException ends as ERROR_SAVING plus an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Save the playlist
		setStatus(PlaylistStatus.SAVING);
		// Held in the field so CANCEL can mark it cancelled; onDestroy does not while status is
		// SAVING.
		playlistStorage = new Playlist.PlaylistStorage(playlist);
		if (playlistStorage != null)
		{
			try
			{
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Let everyone know we have saved the playlist
				Intent i = new Intent();
				i.setAction("com.dradaza.audioyasin06.Audio185141.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(i);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit is synchronous, so when the broadcast for a state goes out, getStatus already returns
	 * that state.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences preferences = this.getSharedPreferences("com.dradaza.audioyasin06.Audio185141.PlaylistManager", Context.MODE_PRIVATE);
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
	 * Reports whatever status is current, so the caller must set the failing status beforehand;
	 * filename and id are attached only if non-null.
	 */
	private void broadcastError(String filename, String uid)
	{
		// Let everyone know that something went wrong
		Intent i = new Intent();
		i.setAction("com.dradaza.audioyasin06.Audio185141.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			i.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", filename);
		}
		if (uid != null)
		{
			i.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.PLAYLIST_ID", uid);
		}
		this.sendBroadcast(i);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Marks a running or pending load cancelled unless status is SAVING, and cancels a running or
	 * pending expansion.
	 */
	@Override
	public void onDestroy()
	{
		//If we're not saving the playlist then we can just abort
		if (((status != PlaylistStatus.SAVING) && (playlistStorage != null)) && (playlistStorage.isRunning()
				|| playlistStorage.isPending()))
		{
			playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		// If we're expanding the playlist then ABORT!
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called on the worker thread, one queued intent at a time in order, so LOAD, EXPAND and SAVE
	 * never run at once; a null intent or other action is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.dradaza.audioyasin06.Audio185141.PlaylistManager.action.EXPAND".equals(action))
			{
				// Committed up front so isExpanding and the combined checks return true throughout
				// the expansion.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist tempPlaylist = null;
				Playlist playlist = currentPlaylist;
				String uid = null;
				// Did we get a valid playlist?
				if (playlist != null)
				{
					uid = playlist.id;

					// Get the parameters we need to expand the playlist
					int filesId = intent.getIntExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.dradaza.audioyasin06.PlaylistManager.extra.TITLES_RES_ID", 0);
					int titlesAppendDescriptionsId = intent.getIntExtra("com.dradaza.audioyasin06.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.dradaza.audioyasin06.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist ends in ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra("com.dradaza.audioyasin06.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

					// A CANCEL that arrived before this request started means no expansion at all.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Reported once: an expander of an earlier request is dropped
						expander = null;
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							// Stored in the field before expand runs so the main thread can cancel
							// it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								// Load the resources into memory, expand the playlist and indicate that we have done so
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(titlesAppendDescriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);

								// Author, category, description and icon carry over from the
								// source; id and name were passed to the constructor.
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.icon = playlist.icon;

								// Kept in a local until the cancel check below passes.
								tempPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					else
					{
						tempPlaylist = null;
					}

					// Were we interrupted?
					if ((expander != null) && expander.isCancelled())
					{
						// STOP HERE - DON'T SAVE or UPDATE THE PLAYLIST!!
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The expanded result is dropped; currentPlaylist still holds the source
						// and no save happens.
						broadcastError(null, uid);
					}
					else
					{
						if (tempPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// Save the playlist in memory
							if (tempPlaylist != null)
							{
								// Let everyone know we have expanded a playlist
								Intent i = new Intent();
								i.setAction("com.dradaza.audioyasin06.Audio185141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								//Now we have committed our changes update the current playlist and broadcast the playlist ID
								playlist = tempPlaylist;
								// Swapped in before broadcasting so receivers get the expanded
								// playlist from getCurrentPlaylist.
								currentPlaylist = playlist;
								i.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.sendBroadcast(i);

							}

							// Save the expanded playlist if that was requested
							if (saveAfterExpanding)
							{
								// Happens after the EXPANDED broadcast, giving the sequence
								// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(tempPlaylist, filename);
							}

						}
						else if (!cancelled)
						{
							// Covers an empty expand result or missing Resources; when cancelled
							// is set the earlier branch reported instead.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, uid);
						}
					}
				}
				else
				{
					// No current playlist to expand, so the error has no filename or id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dradaza.audioyasin06.Audio185141.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME");
				// 1000*60*60*24 is 86,400,000 ms, one day; a caller passing 0 or less accepts any
				// age.
				long maxAgeMillis = intent.getLongExtra("com.dradaza.audioyasin06.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));
				if ((filename != null) && (!"".equals(filename)))
				{
					// The storage stays in the field, so a cancel that reached it during the read
					// is seen below; a cancelled expander from an earlier EXPAND also triggers the
					// branch.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Were we interrupted?
					if (cancelled || ((playlistStorage != null) && playlistStorage.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						// STOP HERE - DON'T SAVE or UPDATE THE PLAYLIST!!
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Save the playlist in memory
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Let everyone know we have loaded a playlist
								Intent i = new Intent();
								i.setAction("com.dradaza.audioyasin06.Audio185141.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers can read the loaded
								// playlist immediately.
								currentPlaylist = playlist;
								i.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(i);
							}
						}
						else
						{
							// Load failed. Broadcast an error message
							Intent i = new Intent();
							i.setAction("com.dradaza.audioyasin06.Audio185141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds the reason from loadPlaylist (STALE, NOT_FOUND,
							// ERROR_LOADING), or LOADING if storage failed without throwing.
							i.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(i);
						}
					}
				}
				else
				{
					// Null or empty filename: storage is never touched.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.dradaza.audioyasin06.Audio185141.PlaylistManager.action.SAVE".equals(action))
			{

				// savePlaylist validates currentPlaylist and the filename extra; either missing
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dradaza.audioyasin06.Audio185141.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Main-thread entry for every start request, run before IntentService queues the intent, so
	 * CANCEL can act on work the worker is already doing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handle cancel requests right away instead of queueing them
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.dradaza.audioyasin06.Audio185141.PlaylistManager.action.CANCEL".equals(action))
			{
				// Raised before cancelling the objects so the next request the worker takes also
				// sees it.
				cancelled = true;

				// Abort any loading or saving
				if (playlistStorage != null)
				{
					playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}

				// If we're expanding the playlist then ABORT!
				if (expander != null)
				{
					expander.cancel();
				}

				// Requests that the system stop the service, which in turn calls onDestroy.
				stopSelf();
			}
		}

		// The CANCEL intent is queued anyway and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
