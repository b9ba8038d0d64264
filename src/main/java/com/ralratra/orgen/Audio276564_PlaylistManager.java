package com.ralratra.orgen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread,
 * and reports each outcome through local broadcasts.
 */
public class Audio276564_PlaylistManager extends IntentService
{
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
   * Static, so the playlist is kept across service instances for later EXPAND and SAVE intents.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.Loader playlistLoader;
  private volatile Playlist.Expander playlistExpander;
  /**
   * Set from onStartCommand on the main thread while onHandleIntent runs on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio276564_PlaylistManager()
  {
    super("Audio276564_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.ralratra.orgen.Audio276564.PlaylistManager.action.LOAD", null, paramContext, Audio276564_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    // A maximum age of 0 turns off the staleness check in loadPlaylist; without this extra the
    // default is one day.
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }

  /**
   * Returns null when the load fails, is cancelled or is stale; a non-null result is always FRESH.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistLoader = new Playlist.Loader();
    Playlist.Loader localLoader = this.playlistLoader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is read before loading, so the time the load takes is not counted in the age.
        long l1 = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (this.playlistLoader.state != Playlist.Loader.State.FAILED))
        {
          // A positive maximum age rejects playlists that are too old or dated in the future
          long l2 = l1 - this.playlistLoader.timestamp;
          // Example: with a maximum age of 86400000, a playlist saved 25 hours ago gives an age of
          // 90000000 and is STALE.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          Playlist.Loader localLoader1 = this.playlistLoader;
          localPlaylist = new Playlist(localLoader1, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        // A loader that failed without throwing ends as ERROR_LOADING; a cancelled one is
        // reported by the caller.
        if (this.playlistLoader.state == Playlist.Loader.State.FAILED)
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Only reached from the catch blocks.
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Reads the status from shared preferences so other components can query it without binding to
   * the service.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.ralratra.orgen.Audio276564.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return PlaylistStatus.UNKNOWN;
  }

  public static String getIntentPrefix()
  {
    return "com.ralratra.orgen.Audio276564.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty file name ends as ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader is replaced, and onDestroy skips cancelling it while the status is SAVING.
      this.playlistLoader = new Playlist.Loader(paramPlaylist);
      if (this.playlistLoader == null)
        return;
      try
      {
        Playlist.Loader localLoader = this.playlistLoader;
        localLoader.state = Playlist.Loader.State.RUNNING;
        DataOutputStream localDataOutputStream = null;
        try
        {
          // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file with the same name.
          localDataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(paramString, 0)));
          localLoader.write(localDataOutputStream);
          localLoader.state = Playlist.Loader.State.FINISHED;
        }
        catch (IOException localIOException)
        {
          localLoader.state = Playlist.Loader.State.FAILED;
          // Rethrown so the outer catch ends as ERROR_SAVING instead of SAVED.
          throw localIOException;
        }
        finally
        {
          if (localDataOutputStream != null)
          {
            // The stream is flushed and closed before SAVED is broadcast, so receivers can read
            // the whole file.
            try
            {
              localDataOutputStream.flush();
            }
            finally
            {
              localDataOutputStream.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA_FILENAME, paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  // The status is kept in the field and in shared preferences
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.ralratra.orgen.Audio276564.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        // commit writes synchronously, so the stored status is current before any broadcast that
        // follows.
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Receivers read the cause of the error from the status extra, so setStatus must run before
    // this call.
    localIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (paramString1 != null)
      localIntent.putExtra(EXTRA_FILENAME, paramString1);
    if (paramString2 != null)
      localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // EXPANDING also counts as loading and as saving, since an expand can end with a save.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
    // A save in progress is left to finish, so the file is not left half written.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.state == Playlist.Loader.State.PENDING) || (this.playlistLoader.state == Playlist.Loader.State.RUNNING)))
      this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.PENDING) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING)))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str = paramIntent.getAction();
    if ("com.ralratra.orgen.Audio276564.PlaylistManager.action.LOAD".equals(str))
    {
      setStatus(PlaylistStatus.LOADING);
      String str4 = paramIntent.getStringExtra(EXTRA_FILENAME);
      // Without this extra the maximum age is one day, 86400000 ms.
      long l = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((str4 == null) || ("".equals(str4)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str4, null);
        return;
      }
      Playlist localPlaylist2 = loadPlaylist(str4, l);
      // Cancellation is checked after the load, so a cancelled load reports CANCELLED_LOADING even
      // when a playlist came back.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str4, null);
        return;
      }
      if (localPlaylist2 != null)
      {
        if (localPlaylist2 != null)
        {
          Intent localIntent4 = new Intent();
          localIntent4.setAction(BROADCAST_PLAYLIST_LOADED);
          localIntent4.addCategory("android.intent.category.DEFAULT");
          // The current playlist is only replaced by a successful load.
          currentPlaylist = localPlaylist2;
          localIntent4.putExtra(EXTRA_FILENAME, str4);
          localIntent4.putExtra(EXTRA_PLAYLIST_ID, localPlaylist2.id);
          this.broadcastManager.sendBroadcast(localIntent4);
        }
        return;
      }
      Intent localIntent3 = new Intent();
      localIntent3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      localIntent3.addCategory("android.intent.category.DEFAULT");
      // The status tells receivers whether the playlist was stale, not found or failed to load.
      localIntent3.putExtra(EXTRA_STATUS, this.status.name());
      localIntent3.putExtra(EXTRA_FILENAME, str4);
      this.broadcastManager.sendBroadcast(localIntent3);
      return;
    }
    if ("com.ralratra.orgen.Audio276564.PlaylistManager.action.EXPAND".equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str1 = localPlaylist1.id;
      boolean saveAfterExpanding = false;
      // Each resource id defaults to 0 when the extra is missing.
      int i = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int j = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int k = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int n = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String str2 = paramIntent.getStringExtra(EXTRA_FILENAME);
      // A missing file name still enables saving; savePlaylist then rejects it with ERROR_SAVING.
      if ((!"".equals(str2)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
        saveAfterExpanding = true;
      Playlist localPlaylist3 = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist1.id);
        return;
      }
      else if (localPlaylist1 != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          // A new expander is created for each intent, so cancelling marks only the current
          // expansion.
          this.playlistExpander = new Playlist.Expander(localPlaylist1.id, localPlaylist1.name);
          if (this.playlistExpander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(n);
            Playlist.Expander localExpander = this.playlistExpander;
            localExpander.source = localPlaylist1.source;
            localExpander.category = localPlaylist1.category;
            localExpander.version = localPlaylist1.version;
            localExpander.options = localPlaylist1.options;
            localPlaylist3 = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str1);
        return;
      }
      if (localPlaylist3 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // The service receives the playlist from before expansion, while receivers get the id of
        // the expanded one.
        AudioService.onPlaylistExpanded(localPlaylist1);
        if (localPlaylist3 != null)
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
          localIntent2.addCategory("android.intent.category.DEFAULT");
          // The expanded playlist becomes current before the broadcast, so receivers that read it
          // get the new one.
          currentPlaylist = localPlaylist3;
          localIntent2.putExtra(EXTRA_PLAYLIST_ID, localPlaylist3.id);
          this.broadcastManager.sendBroadcast(localIntent2);
        }
        if (saveAfterExpanding)
        {
          savePlaylist(localPlaylist3, str2);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str1);
      }
      return;
    }
    if ("com.ralratra.orgen.Audio276564.PlaylistManager.action.SAVE".equals(str))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    // Cancellation is handled in onStartCommand
    "com.ralratra.orgen.Audio276564.PlaylistManager.action.CANCEL".equals(str);
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // The cancel flag is set here on the main thread, because a CANCEL intent would otherwise wait
    // in the queue behind the work it is meant to stop.
    if ((paramIntent != null) && ("com.ralratra.orgen.Audio276564.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      // stopSelf leads to onDestroy, which cancels any loader or expander still PENDING or
      // RUNNING.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
