/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts. A load reads a saved playlist file, checks its age against a limit and
 * publishes it as the shared current playlist. An expand builds a new playlist from that current
 * one plus track lists taken from string-array resources, and can then save the result; a save
 * writes the current playlist to a file. Each step records a PlaylistStatus both in the instance
 * field and in private shared preferences, so the static query methods can report progress. A
 * cancel intent is acted on in onStartCommand instead of waiting in the queue, so it can stop work
 * already running.
 */
package com.dallarix.remix.mantul;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

/**
 * Intents are handled on the IntentService worker thread, while onStartCommand and onDestroy run
 * on the main thread; the fields both sides touch are volatile for that reason.
 */
public class Audioplayer_1579962588_716739ef54_PlaylistManager extends IntentService
{

	/**
	 * Set by a cancel intent and checked by the load and expand branches; nothing in this class
	 * clears it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * The file reader or writer for the current load or save, kept in a field so onStartCommand
	 * and onDestroy can set its cancel mode while it runs.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * The builder for the current expansion, kept in a field so onStartCommand and onDestroy can
	 * cancel it while it runs.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Shared through getCurrentPlaylist and setCurrentPlaylist; a successful load or expansion
	 * replaces it, and the expand and save branches read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Name of the preferences file that holds the persisted status under StatusKey.
	 */
	private static final String PrefsName = "com.dallarix.remix.mantul.Audioplayer_1579962588_716739ef54.PlaylistManager";
	
	private static final String StatusKey = "STATUS";
	
	private static final String ActionCancel = getPrefix() + "action.CANCEL";
	private static final String ActionLoad = getPrefix() + "action.LOAD";
	private static final String ActionExpand = getPrefix() + "action.EXPAND";
	private static final String ActionSave = getPrefix() + "action.SAVE";
	
	private static final String ExtraFilename = "com.dallarix.remix.mantul.PlaylistManager.extra.FILENAME";
	private static final String ExtraMaxAgeMillisecs = "com.dallarix.remix.mantul.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ExtraStatus = "com.dallarix.remix.mantul.PlaylistManager.extra.STATUS";
	private static final String ExtraPlaylistId = "com.dallarix.remix.mantul.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ExtraFilesResId = "com.dallarix.remix.mantul.PlaylistManager.extra.FILES_RES_ID";
	private static final String ExtraTitlesResId = "com.dallarix.remix.mantul.PlaylistManager.extra.TITLES_RES_ID";
	private static final String ExtraDescriptionsResId = "com.dallarix.remix.mantul.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String ExtraTrackTypesResId = "com.dallarix.remix.mantul.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String ExtraSaveAfterExpanding = "com.dallarix.remix.mantul.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BroadcastPlaylistLoaded = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BroadcastPlaylistNotLoaded = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BroadcastPlaylistExpanded = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BroadcastPlaylistSaved = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BroadcastError = getPrefix() + "broadcast.ERROR";

	public Audioplayer_1579962588_716739ef54_PlaylistManager()
	{
		super("Audioplayer_1579962588_716739ef54_PlaylistManager");
	}
	
	/**
	 * Builds an explicit load intent; the max age of 0 tells loadPlaylist to accept a saved
	 * playlist of any age, whereas a load intent without that extra gets the one-day default in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(
			Context context,
			String filename
			)
	{
		Intent intent = new Intent(ActionLoad, null, context, Audioplayer_1579962588_716739ef54_PlaylistManager.class);

		intent.putExtra(ExtraFilename, filename);
		intent.putExtra(ExtraMaxAgeMillisecs, 0L);

		return intent;
	}
	
	/**
	 * Returns the playlist only when the file reads without being cancelled or aborted and passes
	 * the age check; other paths return null and leave the reason in status (STALE, NOT_FOUND or
	 * ERROR_LOADING), or leave LOADING in place if the loader stopped early.
	 */
	private Playlist loadPlaylist(
			String filename
			, long olderThanMilliseconds
			)
	{
		Playlist playlist = null;
		
		// load from file
		
		loader = new Playlist.PlaylistFile();
		
		if (loader != null)
		{
			try
			{
				// Taken before the read so age is measured from when loading began. Example: with
				// a limit of 86,400,000 (one day) and savedAt two hours earlier, the age is
				// 7,200,000, within the limit, so the playlist is FRESH; a savedAt in the future
				// gives a negative age and counts as STALE.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isAborted())
				{
					long ageMilliseconds = now - loader.savedAt;
					
					// A maximum age of zero or less accepts a saved playlist of any age
					if ((olderThanMilliseconds > 0) &&
							(ageMilliseconds < 0 || ageMilliseconds > olderThanMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before onHandleIntent publishes the playlist
						// as current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (java.io.FileNotFoundException fnf)
			{
				// A missing file gets its own status so receivers can tell it apart from other
				// read failures.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (java.io.IOException io)
			{
				io.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status so callers outside the service can see the latest step; with no
	 * stored value it returns UNKNOWN. saveStatus stores enum names, which valueOf maps back; a
	 * string that is not a constant name would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PrefsName
				, Context.MODE_PRIVATE
				);
		
		if (prefs != null)
		{
			if (prefs.contains(StatusKey))
			{
				String status = prefs.getString(StatusKey, PlaylistStatus.UNKNOWN.name());
				
				result = PlaylistStatus.valueOf(status);
			}
		}
		
		return result;
	}
	
	public static String getPrefix()
	{
		return "com.dallarix.remix.mantul.Audioplayer_1579962588_716739ef54.PlaylistManager.";
	}
	
	/**
	 * Lets other code set the playlist that a later expand or save intent will read.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to the named file, moving status through SAVING to SAVED or ERROR_SAVING
	 * and broadcasting the saved filename or an error; a null playlist or a null or empty filename
	 * fails at once without touching any file.
	 */
	private void savePlaylist(
			Playlist playlist
			, String filename
			)
	{
		if ((playlist == null) || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in loader, so a running save is the object onStartCommand would mark
			// cancelled; onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
				}
				catch (java.io.IOException io)
				{
					io.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the field and the stored value in step; callers set the status before broadcasting,
	 * because broadcastError reads the field.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		saveStatus(StatusKey, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BroadcastPlaylistSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ExtraFilename, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
				PrefsName
				, Context.MODE_PRIVATE
				);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the error broadcast with the current status name, so the caller must set the failing
	 * status first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BroadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ExtraStatus, status.name());
		
		if (filename != null)
		{
			intent.putExtra(ExtraFilename, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(ExtraPlaylistId, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they reflect the step most recently recorded
	 * rather than probing the running work.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return
			(
					status == PlaylistStatus.LOADING
					||
					status == PlaylistStatus.EXPANDING
			);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return
				(
						status == PlaylistStatus.SAVING
						||
						status == PlaylistStatus.EXPANDING
				);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created before any intent is handled, since each branch of onHandleIntent may send
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Ask a running load or expansion to stop; a running save is left to finish
		
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one intent at a time, in arrival order; each branch sets a
	 * starting status first so status queries see the work in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ActionLoad.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(ExtraFilename);
				
				// defaults to one day
				final long olderThanMilliseconds = intent.getLongExtra(
						ExtraMaxAgeMillisecs
						, DateUtils.DAY_IN_MILLIS
						);
				
				// An empty or missing filename is rejected before any file access.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, olderThanMilliseconds);
	
					// Cancellation takes precedence: even a playlist that did load is reported as
					// CANCELLED_LOADING instead of being broadcast as loaded.
					if (cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BroadcastPlaylistLoaded);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so a receiver that calls getCurrentPlaylist gets
							// this playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(ExtraFilename, filename);
							broadcast.putExtra(ExtraPlaylistId, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Reached when nothing loaded and no cancel was seen; the status extra
						// tells receivers why, such as STALE or NOT_FOUND.
						Intent broadcast = new Intent();
						broadcast.setAction(BroadcastPlaylistNotLoaded);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(ExtraStatus, status.name());
						broadcast.putExtra(ExtraFilename, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			else if (ActionExpand.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the shared current playlist, so a load or
				// setCurrentPlaylist must come first.
				Playlist source = currentPlaylist;
				
				if (source == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String sourceId = source.id;
					
					// A missing resource-id extra becomes 0, and getStringArray then throws
					// Resources.NotFoundException, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(ExtraFilesResId, 0);
					final int titlesResId = intent.getIntExtra(ExtraTitlesResId, 0);
					final int descriptionsResId = intent.getIntExtra(ExtraDescriptionsResId, 0);
					final int trackTypesResId = intent.getIntExtra(ExtraTrackTypesResId, 0);
					
					final String filename = intent.getStringExtra(ExtraFilename);
					
					// Saving is requested only when the flag is set and the filename is not empty;
					// a missing filename passes this check and is then rejected by savePlaylist
					// with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							ExtraSaveAfterExpanding
							, false
							);

					Playlist expanded = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					else if (source != null)
					{
						Resources resources = getResources();
						
						if (null != resources)
						{
							// The builder receives the source id and name; author, description,
							// image and category are copied below, and tracks are added from the
							// four resource arrays.
							expander = new Playlist.PlaylistBuilder(source.id, source.name);
							
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.author = source.author;
								expander.description = source.description;
								expander.image = source.image;
								expander.category = source.category;
								
								expanded = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// Checked before the result, so a cancel during building is reported even if
					// build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BroadcastPlaylistExpanded);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before broadcasting, so receivers and
							// the save below see the expanded one.
							currentPlaylist = expanded;
							broadcast.putExtra(ExtraPlaylistId, expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// The save comes after the expanded broadcast, so receivers hear of the
						// expansion first and then of SAVED or an error.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
			}
			else if (ActionSave.equals(action))
			{
				// Saves whatever playlist is current when this intent is handled; a null one is
				// reported as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;

				final String filename = intent.getStringExtra(ExtraFilename);
				
				savePlaylist(playlist, filename);
			}
			else if (ActionCancel.equals(action))
			{
				// Do nothing here - handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
	 * work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ActionCancel.equals(action))
			{
				// The flag covers work that has not yet created its loader or expander; the calls
				// below stop the ones already running.
				cancelled = true;
				
				if (loader != null)
				{
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;	
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
			
		}
		
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
