package com.dallarix.remix.mantul;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audioplayer_1579963341_f38c992146_PlaylistManager extends IntentService {

	public static String getPrefix () {
		return "com.dallarix.remix.mantul.Audioplayer_1579963341_f38c992146.PlaylistManager.";
	}
	
	private static final String PREFERENCES_NAME =
			"com.dallarix.remix.mantul.Audioplayer_1579963341_f38c992146.PlaylistManager";

	/**
	 * Extra keys use their own prefix, not getPrefix(). Senders and receivers must use these
	 * constants.
	 */
	private static final String EXTRA_PREFIX =
			"com.dallarix.remix.mantul.PlaylistManager.extra.";

	public static final String ACTION_LOAD = getPrefix () +
			"action.LOAD";
	public static final String ACTION_CANCEL = getPrefix () +
			"action.CANCEL";
	public static final String ACTION_EXPAND = getPrefix () +
			"action.EXPAND";
	public static final String ACTION_SAVE = getPrefix () +
			"action.SAVE";
	
	public static final String BROADCAST_SAVED = getPrefix () +
			"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix () +
			"broadcast.ERROR";
	public static final String BROADCAST_LOADED = getPrefix () +
			"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = getPrefix () +
			"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = getPrefix () +
			"broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_STATUS    = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME  = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS  =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";   
	public static final String EXTRA_PLAYLIST_ID  =
			EXTRA_PREFIX +
			"PLAYLIST_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID  =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID  =
			EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID  =
			EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING  =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * These fields are written on the worker thread in onHandleIntent and read on the main thread
	 * in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it holds for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	/* The last successfully loaded, expanded or saved playlist. */
	private static Playlist currentPlaylist = null;

	public Audioplayer_1579963341_f38c992146_PlaylistManager() {
		super("Audioplayer_1579963341_f38c992146_PlaylistManager");
	}

	/**
	 * Creates an Intent that starts this service to perform action LOAD
	 * and load the specified file. If the service is already
	 * performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent (Context context, String saveFile) {
		Intent intent = new Intent(context, Audioplayer_1579963341_f38c992146_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, saveFile);
		// A max age of 0 turns the age check off, so this intent loads the file however old it is.
		// An intent without this extra gets the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** 
	 * Load a saved playlist. A previously-saved playlist is loaded from an
	 * internal file. If no previously-saved playlist is found, null
	 * is returned. If the playlist is older than preferred, null is
	 * returned as well.
	 * @param	saveFile		The name of the internal saved file.
	 * @param	maxAge	The preferred maximum age of the file
	 * @return		The playlist or null if no playlist was found.
	 */
	private Playlist loadPlaylist (String saveFile, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile ();
		if (loader != null) {
			try {
				long timestamp = System.currentTimeMillis ();
				loader.load (this, saveFile);
				// On cancel or abort the result stays null and the status is left at LOADING, as
				// the caller set it.
				if (loader.isCancelled () || loader.isAborted ()) {
					// The load did not complete.
				} else {
					// A playlist was loaded. Check its age.
					long savedAt = loader.savedAt;
					long age = timestamp - savedAt;
					// Age is only checked when maxAge is positive. A negative age means savedAt
					// lies after the current clock, and that is treated as stale too. Example:
					// with maxAge 86400000 (24 h), a file saved 90000000 ms ago is stale and one
					// saved 3600000 ms ago is fresh.
					if (maxAge > 0L && (age < 0 || age > maxAge)) {
						// The playlist is too old. Return null
						// on the assumption
						// that a new one will be expanded and saved soon.
						setStatus (PlaylistStatus.STALE);
						// The caller then sends NOT_LOADED with status STALE.
						return null;
					} else {
						// The playlist is fresh enough.
						result = loader.createPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded (result);
					}
				}
			} catch (FileNotFoundException notFound) {
				// Playlist file not found
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Status is kept in shared preferences, not only in the field, so these static checks work
	 * from other components without a service instance. It reflects the last setStatus call, which
	 * may come from an earlier run.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		// The playlist's status, defaulting to UNKNOWN
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read the status from the private shared preferences.
		SharedPreferences prefs =
				context.getSharedPreferences (
						PREFERENCES_NAME,
						MODE_PRIVATE);
		if (prefs != null) {
			String statusName;
			final String key = "STATUS";
			if (prefs.contains (key)) {
				statusName = prefs.getString (key,
						PlaylistStatus.UNKNOWN.name ());
				// Stored names must stay PlaylistStatus constant names. valueOf throws
				// IllegalArgumentException for any other string.
				status = PlaylistStatus.valueOf (statusName);
			}
		}

		return (status);
	}

	/**
	 * Sets the status and saves it to the private directory as
	 * a key-value pair.
	 * @param status	The new status.
	 */
	private void setStatus (PlaylistStatus status) {
		// Set the instance variable.
		this.status = status;

		// Save the status in the private directory.
		saveStatus ("STATUS", status);
	}

	/**
	 * Save a value as a string in the private shared preferences.
	 * @param key	The key of the value.
	 * @param value	The value to save.
	 */
	private void saveStatus (String key, PlaylistStatus value) {
		SharedPreferences settings =
				getSharedPreferences (PREFERENCES_NAME,
						MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString (key, value.name ());
				// commit writes synchronously, so a readStatus on another thread sees the new
				// status once setStatus returns.
				editor.commit ();
			}
		}
	}

	/**
	 * Send a PLAYLIST_SAVED broadcast.
	 * @param saveFile		The saved file name.
	 */
	private void broadcastSaved (String saveFile) {
		// Notify other components that the playlist has been saved. 
		final Intent broadcast = new Intent();
		broadcast.setAction (BROADCAST_SAVED);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		broadcast.putExtra (EXTRA_FILENAME,
				saveFile);
		broadcastManager.sendBroadcast (broadcast);
	}

	/**
	 * Send an ERROR broadcast with the current status.
	 * @param saveFile		The saved file name. 
	 * @param playlistId	The playlist id.
	 */
	private void broadcastError (String saveFile, String playlistId) {
		// Notify other components that an error has occurred. 
		final Intent broadcast = new Intent();
		broadcast.setAction (BROADCAST_ERROR);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		// This carries the instance status, so callers set the status before calling.
		broadcast.putExtra (EXTRA_STATUS, status.name ());
		if (saveFile != null) {
			broadcast.putExtra (EXTRA_FILENAME, saveFile);
		}
		if (playlistId != null) {
			broadcast.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast (broadcast);
	}

	/**
	 * The last successfully loaded, expanded or saved playlist.
	 * If none has been loaded, expanded or saved, then
	 * null is returned.
	 * @return	The current playlist or null.
	 */
	static Playlist getCurrentPlaylist () {
		return (currentPlaylist);
	}

	/**
	 * Determines if a playlist is being expanded.
	 */
	static boolean isExpanding (ContextWrapper context) {
		return (readStatus (context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING); 
	}

	/**
	 * Determines if a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING); 
	}

	/**
	 * Updates the current playlist.
	 * @param playlist	The new current playlist.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate () {
		super.onCreate ();

		// Initialize the broadcast manager.
		// This manager is used to send broadcasts to local objects.
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy () {
		// Cancel anything that is loading.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning () || loader.isPending ())) {
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}

		// Cancel anything that is expanding.
		if (expander != null) {
			if (expander.isRunning () || expander.isPending ()) {
				expander.cancel ();
			}
		}

		super.onDestroy ();
	}

	/**
	 * @param intent
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Handle an Intent that requests the loading of a playlist.
				setStatus (PlaylistStatus.LOADING);
				final String saveFile =
						intent.getStringExtra(EXTRA_FILENAME);
				// The maximum age defaults to one day.
				final long maxAge =
						intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				// Null and empty names both give ERROR_LOADING. broadcastError leaves the file
				// name out when it is null.
				if (saveFile == null || "".equals (saveFile)) {
					// Notify other components that an error has occurred. 
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (saveFile, null);
				} else {
					// Load the playlist from a file.
					Playlist playlist = loadPlaylist (saveFile, maxAge);
					
					if (cancelled ||
							(loader != null && loader.isCancelled ()) ||
							(expander != null && expander.isCancelled ())) {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (saveFile, null);
					} else if (playlist == null) {
						// Notify other components that the playlist
						// has not been loaded. 
						final Intent broadcast = new Intent();
						broadcast.setAction (BROADCAST_NOT_LOADED);
						broadcast.addCategory (Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING. It is LOADING when
						// the load was aborted without being cancelled.
						broadcast.putExtra (EXTRA_STATUS, status.name ());
						broadcast.putExtra (EXTRA_FILENAME, saveFile);
						broadcastManager.sendBroadcast (broadcast);
					} else {
						// Notify other components that the playlist
						// has been loaded. 
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction (BROADCAST_LOADED);
							broadcast.addCategory (Intent.CATEGORY_DEFAULT);

							// Update the current playlist.
							setCurrentPlaylist (playlist);
							// The playlist file and id are also informative.
							broadcast.putExtra (EXTRA_FILENAME, saveFile);
							broadcast.putExtra (EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast (broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus (PlaylistStatus.EXPANDING);
				// Start the Intent that requests the expansion
				// of a playlist.
				Playlist unexpandedPlaylist = currentPlaylist;
				// EXPAND only works on a playlist already loaded or expanded in this process,
				// since it reads the static currentPlaylist.
				if (unexpandedPlaylist == null) {
					// There is no playlist to expand.
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				} else {
					Playlist playlist = null;
					String playlistId = unexpandedPlaylist.id;
					
					// Get the resource identifiers for the new 
					// menus of tracks to be loaded with a new playlist.
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					// The name of the file in which the playlist backup
					// will be saved.
					String saveFile;
					// An indication of whether or not to save the playlist
					// after it is expanded.
					boolean saveAfterExpanding = false;
					
					// Read parameters from the Intent.
					filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					titlesResId	= intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = 
							intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFile = intent.getStringExtra (EXTRA_FILENAME);
					// Only an empty name turns saving off here. A null name still passes, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals (saveFile) &&
							intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING,
									false);

					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, unexpandedPlaylist.id);
					} else {
						Resources resources = getResources ();
						if (resources != null) {
							// Instantiate a new builder.
							expander = new Playlist.PlaylistBuilder
									(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (expander != null) {
								// Retrieve the arrays of property values.
								String[] files = resources.getStringArray
										(filesResId);
								String[] titles = resources.getStringArray
										(titlesResId);
								String[] descriptions = resources.getStringArray
										(descriptionsResId);
								String[] trackTypes = resources.getStringArray
										(trackTypesResId);
		
								// Copy the existing fields.
								expander.expires = unexpandedPlaylist.expires;
								expander.cardStatus = unexpandedPlaylist.cardStatus;
								expander.version = unexpandedPlaylist.version;
								expander.environment = unexpandedPlaylist.environment;
			
								// The new playlist is the current playlist
								// expanded with new tracks.
								playlist = expander.addTracks
										(files, titles,
												descriptions,
												trackTypes).build ();
							}
						}
					}
					
					if (this.expander != null && this.expander.isCancelled ()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					} else if (playlist == null) {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					} else {
						setStatus (PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded (playlist);
		
						// Notify other components that the playlist
						// has been expanded. 
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction (BROADCAST_EXPANDED);
							broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		
							// Update the current playlist.
							setCurrentPlaylist (playlist);
		
							// The playlist id is also informative.
							broadcast.putExtra (EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast (broadcast);
						}
		
						// Save the playlist.
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast and moves the status on to
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist (playlist, saveFile);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The current playlist, if it exists, is saved.
				setStatus (PlaylistStatus.SAVING);
				// With no current playlist or no file name, savePlaylist reports ERROR_SAVING.
				savePlaylist (currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals (action)) {
				// The cancel has been handled in onStartCommand().
			}
		}
	}

	/**
	 * Save a playlist to a specific file name.
	 * @param playlist	The playlist to save.
	 * @param file	The name of the file.
	 */
	private void savePlaylist (Playlist playlist, String file) {
		// If the playlist and file are valid,...
		if (playlist != null && file != null && !"".equals (file)) {
			// Set the initial state.
			setStatus (PlaylistStatus.SAVING);

			// Create an object to handle the saving of the file.
			loader = new Playlist.PlaylistFile (playlist);
			if (loader == null) {
				// If there is no loader, then we're done.
			} else {
				try {
					// Save the playlist to a file.
					loader.save (this, file);
					setStatus (PlaylistStatus.SAVED);

					// Notify other components that the playlist has been
					// saved. 
					broadcastSaved (file);
				} catch (IOException e) {
					// There was a problem saving the playlist.
					e.printStackTrace ();

					// Notify other components that an error has occurred. 
					setStatus (PlaylistStatus.ERROR_SAVING);
					broadcastError (file, null);
				}
			}
		} else {
			// If the playlist or file name are invalid, then there's an
			// error.
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (file, null);
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction ();
			// CANCEL is handled here because onStartCommand runs on the main thread as soon as the
			// intent arrives. onHandleIntent would queue it behind the very task it should cancel.
			// The intent is still passed on and reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals (action)) {
				// Cancel any loading if currently loading.
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}

				// Cancel any expanding if currently expanding.
				if (expander != null) {
					expander.cancel ();
				}
				stopSelf ();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}

}
