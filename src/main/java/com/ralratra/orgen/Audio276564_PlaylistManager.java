/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by local broadcast. Progress is recorded through setStatus, both
 * in a field and in a private preferences file, so the static queries can read it from any
 * component that has a context. LOAD reads a file, rejects stale playlists and stores the result
 * as the static current playlist. EXPAND builds a new playlist from that current one plus four
 * string-array resources and can then save it, while SAVE writes the current playlist. EXPAND and
 * SAVE therefore need a current playlist, set by an earlier LOAD or by setCurrentPlaylist. CANCEL
 * is acted on in onStartCommand, and the worker checks for it after each step.
 */
package com.ralratra.orgen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276564_PlaylistManager extends IntentService
{
  /**
   * Every broadcast action begins with the string returned by getIntentPrefix, but the extra keys
   * below use a different prefix without the Audio276564 segment.
   */
  private static final String BROADCAST_PREFIX = "com.ralratra.orgen.Audio276564.PlaylistManager." + "broadcast.";
  static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String EXTRA_PREFIX = "com.ralratra.orgen.PlaylistManager." + "extra.";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * This field is static, so the playlist outlives any one service instance. LOAD and EXPAND
   * replace it on success, setCurrentPlaylist sets it from outside, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read and change them on the main thread.
   */
  private volatile Playlist.Loader playlistLoader;
  private volatile Playlist.Expander playlistExpander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * broadcastError and the NOT_LOADED broadcast report this field, so each path calls setStatus
   * before it broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio276564_PlaylistManager()
  {
    super("Audio276564_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.ralratra.orgen.Audio276564.PlaylistManager.action.LOAD", null, context, Audio276564_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
    // without this extra gets one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the playlist, or null when it is stale, missing, unreadable, failed or cancelled. It
   * sets the matching status in each case except cancellation, which leaves LOADING for
   * onHandleIntent to replace.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.Loader();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before reading, so a slow load does not count against the file's age.
        long startMillis = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        if ((!this.playlistLoader.isCancelled()) && (this.playlistLoader.state != Playlist.Loader.State.FAILED))
        {
          // A positive maximum age rejects playlists that are too old or dated in the future
          long ageMillis = startMillis - this.playlistLoader.timestamp;
          // For example, with the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
          // before the start is STALE, since its age exceeds the maximum.
          if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = new Playlist(this.playlistLoader, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A loader that failed without throwing ends as ERROR_LOADING; a cancelled one is
        // reported by the caller.
        if (this.playlistLoader.state == Playlist.Loader.State.FAILED)
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Only reached from the catch blocks.
      setStatus(errorStatus);
    }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // Because the status is read from preferences, these static queries work without a running
    // service instance.
    SharedPreferences prefs = context.getSharedPreferences("com.ralratra.orgen.Audio276564.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return PlaylistStatus.UNKNOWN;
  }

  /**
   * Returns the common start of the action strings and broadcast actions, but not of the extra
   * keys.
   */
  public static String getIntentPrefix()
  {
    return "com.ralratra.orgen.Audio276564.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Writes the playlist to the app's private file and broadcasts SAVED. If the playlist is null,
   * the filename is null or empty, or writing throws, it sets ERROR_SAVING and broadcasts an error
   * instead.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      // The status is set again here because the EXPAND path reaches this method without going
      // through the SAVE branch.
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.Loader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        Playlist.Loader loader = this.playlistLoader;
        // The loader state moves from RUNNING to FINISHED or FAILED, and onDestroy reads it.
        loader.state = Playlist.Loader.State.RUNNING;
        DataOutputStream out = null;
        try
        {
          // MODE_PRIVATE replaces any earlier file with the same name.
          out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
          loader.write(out);
          loader.state = Playlist.Loader.State.FINISHED;
        }
        catch (IOException e)
        {
          loader.state = Playlist.Loader.State.FAILED;
          throw e;
        }
        finally
        {
          if (out != null)
          {
            // flush has its own try so that close still runs when flushing throws; an exception
            // from either reaches the outer catch and ends as ERROR_SAVING.
            try
            {
              out.flush();
            }
            finally
            {
              out.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached both for invalid arguments and for any IOException caught above.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  // The status is kept in the field and in shared preferences
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.ralratra.orgen.Audio276564.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a getStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    // The status name lets receivers tell the failures apart, for example ERROR_SAVING from
    // CANCELLED_LOADING.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, so both return true during an
    // expansion.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is marked cancelled only while it is pending or running and the status is not
    // SAVING, so a save in progress keeps its loader state.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.state == Playlist.Loader.State.PENDING) || (this.playlistLoader.state == Playlist.Loader.State.RUNNING)))
      this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.PENDING) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING)))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService passes queued intents to this method one at a time on its worker thread; a
    // null intent is ignored.
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.ralratra.orgen.Audio276564.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without this extra the maximum age is one day.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation can come from the flag or from either worker object, set on the main thread
      // while loadPlaylist ran. Once set, the flag stays true for this service instance, so any
      // later LOAD it handles is also reported as cancelled.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is replaced before the broadcast is sent, so a receiver calling
          // getCurrentPlaylist gets this playlist.
          currentPlaylist = playlist;
          loadedIntent.putExtra(EXTRA_FILENAME, filename);
          loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // NOT_LOADED carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
      // ERROR_LOADING.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
      notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.ralratra.orgen.Audio276564.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      boolean saveAfterExpanding = false;
      // A missing extra gives 0, which is not a valid resource id, so getStringArray below would
      // throw Resources.NotFoundException.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename also passes this test, and in that case savePlaylist later reports
      // ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else if (playlist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The expander takes the id and name through its constructor, and source, category,
          // version and options are copied below, so all of these values come from the loaded
          // playlist.
          this.playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.Expander expander = this.playlistExpander;
            expander.source = playlist.source;
            expander.category = playlist.category;
            expander.version = playlist.version;
            expander.options = playlist.options;
            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      // On success the EXPANDED status and broadcast come before any save, so receivers get them
      // even if the save then fails.
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
        {
          // savePlaylist moves the status on to SAVING and then to SAVED or ERROR_SAVING, and
          // sends its own broadcast.
          savePlaylist(expandedPlaylist, filename);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.ralratra.orgen.Audio276564.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // SAVE writes whatever currentPlaylist holds; with no playlist set, savePlaylist reports
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    // Cancellation is handled in onStartCommand
    "com.ralratra.orgen.Audio276564.PlaylistManager.action.CANCEL".equals(action);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // while a LOAD or EXPAND is still running instead of waiting behind it.
    if ((intent != null) && ("com.ralratra.orgen.Audio276564.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued by super, and onHandleIntent later does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
