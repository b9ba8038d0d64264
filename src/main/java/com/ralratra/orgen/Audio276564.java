package com.ralratra.orgen;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item click and item
 * menu listener, so playlist rows call back into onItemPlay and buildItemContextMenu here.
 */
public class Audio276564 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    /**
     * Position of this class in the activity_000_classes array, found in onCreate; it stays -1
     * when no entry matches and is passed to ActivityNames.getName for the share text fallback.
     */
    int activityIndex = -1;
    /**
     * Registered in onStart only while null and unregistered and nulled in onStop, so a start
     * after a stop registers a fresh instance and a repeated onStart never registers twice.
     */
    private AudioServiceReceiver receiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * Live stream URL that isNewHtml compares against: a stream whose URL equals this value skips
     * the HTML fetch in onPrepareDialog and shows its info with empty stream data. It survives
     * recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The lookup behind the progress dialog (id 3); non-null while that dialog waits, and cleared
     * when a result arrives, when the dialog is cancelled or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Static, so the ad decision made in shouldShowAds is computed once per process and shared by
     * every instance of this activity.
     */
    private static AndromoActivity.AdState adState = new AndromoActivity.AdState();
    private static boolean isFirstLaunch = true;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; it is not cleared on
     * disconnect, so serviceConnected is the flag that tells whether the binding is live.
     */
    private AudioService audioService;
    private boolean serviceConnected = false;
    /**
     * Set before bindService is called and cleared in onStop after an unbind, so onStart does not
     * bind a second time while a connection is still on its way.
     */
    private boolean serviceBindRequested = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceConnected;
    private CacheListener cacheListener;
    private CacheRefreshTask cacheRefreshTask;
    /**
     * The activity's own playlist; when it matches the service's playlist the service's instance
     * is adopted, so both share the current index and state.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog is meant to be shown; saved and restored so the dialog's
     * fields are refilled after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Track whose info is being looked up; non-null means the progress dialog is waiting for a
     * lookup, and it is saved as a parcelable so a recreated activity resumes that lookup.
     */
    AudioItem pendingItem;
    int trackInfoScrollY;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available; onServiceConnected and refreshPlaylistAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Created with the activity, so runnables posted to it run on the thread that constructed the
     * activity, which is where dialogs are shown and removed.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu switches read by buildItemContextMenu and onContextItemSelected; a disabled switch
     * hides the entry and ignores its group id.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action button or
     * removed from the menu.
     */
    private boolean shareInActionBar = true;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Remembers a spinner request made while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu applies it once the menu is built, and it is saved across recreation.
     */
    private boolean showRefreshSpinner;
    /**
     * Whether the refresh item stays in the options menu; true only for expandable playlists, set
     * in onCreate and restored from saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Ringtone request waiting on a permission step: type 1 ringtone, 2 notification, 3 alarm,
     * matching the context menu group ids and the permission request codes; -1 in either field
     * means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Starting tint, replaced in applyThemeColor by the theme or the colour passed to applyColors.
     */
    private int activeColor = -536870913;
    private int controlsBackground;
    /**
     * Text last put into the title view; kept even when the view is missing, saved across
     * recreation, and compared against the no_track string to decide whether a real title is
     * shown.
     */
    private String statusText;
    private int inactiveColor = -536870913;
    private ServiceConnection audioConnection;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once consumed.
     */
    private int autoPlayTrack;
    /**
     * Flip-flop for blinkTicker: each tick shows the current time when true and hides it when
     * false, then inverts.
     */
    private boolean progressBlink = false;
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation;

    /**
     * Sets the auto-play and rotation defaults and builds the audio service connection whose
     * callback finishes the work that needs both the service and the playlist.
     */
    public Audio276564() {
        autoPlayTrack = -1;
        displayRotation = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The service object is taken from the LocalBinder's service reference, which
                // works only because the service runs in this process.
                audioService = (AudioService) ((LocalBinder) binder).service.get();
                serviceConnected = true;
                // Syncs the controls first so the seek bar, times and buttons reflect whatever the
                // service was already doing before this activity bound.
                syncPlaybackUi();
                // A paused service that holds this screen's playlist makes the current time blink,
                // the same cue AudioServiceReceiver gives on a Paused broadcast.
                if (audioService != null && isPlaylistActive()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service without a playlist is given this one with start index 0 and
                    // play-on-load off, so binding alone never starts playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                    }
                    else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track from the launch intent wins over autoPlayPending; both
                    // flags are cleared so the auto-play happens once.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
                updateModeIcons();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its reference, so code gating on
                // serviceConnected rather than on audioService sees the loss.
                serviceConnected = false;
            }
        };
    }

    /**
     * Connection to the cache service: on connect it switches the service to the shared cache
     * file, merges the activity's own cache file into it and starts CacheRefreshTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            cacheServiceConnected = true;
            AudioCacheService service = cacheService;
            // Three cases: no cache map loaded means the file is opened with false; a map for
            // another file is saved and closed before switching with false; a map with no current
            // file name is switched with true.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (service.cacheMap != null) {
                    if (!cacheFilename.equals(service.currentFilename)) {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.setCurrentFile(cacheFilename, true);
                        } else {
                            service.saveCache(service.currentFilename);
                            service.closeCache(service.currentFilename);
                            service.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    service.setCurrentFile(cacheFilename, false);
                }
            }
            // Merge the per-activity cache file into the shared one once.
            String activityCacheFilename = "Audio276564_cache.dat";
            // The merge runs only when the activity file exists and is not already the current
            // file; AudioCacheLoader receives its name with MERGE_AND_DELETE set.
            if (activityCacheFilename.length() > 0 && !AudioCacheService.isFileNotFound(service, activityCacheFilename)
                    && !activityCacheFilename.equals(service.currentFilename)) {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.ralratra.orgen.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.ralratra.orgen.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }
            // A new reconciliation task starts on every connect; onStop cancels it, and it works
            // on the playlist as it is when the task runs.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio276564.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The cacheService reference is kept; only the flag and the listener are cleared.
            cacheServiceConnected = false;
            cacheListener = null;
        }
    };

    /**
     * Builds the share text for a track as "title (artist, album, year) url", leaving out empty
     * parts and the brackets when all three are empty, then wraps it in the listening_to string.
     * For title "Song", no artist, album "Best" and year "2001" the middle part becomes "Song
     * (Best, 2001)". Without a title only the URL is used, and a null item gives an empty
     * description inside the wrapper.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description = description + album;
                            if (hasYear) {
                                description = description + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description = description + year;
                            }
                        }
                    }
                    description = description + ")";
                }
                // The URL is appended after a space only when hasUrl is true, so a titled track
                // with a local file shows just its title part.
                if (item.hasUrl()) {
                    if (description.length() > 0) description = description + " ";
                    description = description + item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                description = item.url;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if
     * younger than maxAgeMillis; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist from resources
     * instead.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ralratra.orgen.Audio276564.PlaylistManager.action.LOAD", null,
                Audio276564.this, Audio276564_PlaylistManager.class);
        intent.putExtra("com.ralratra.orgen.PlaylistManager.extra.FILENAME", "Audio276564_playlist.json");
        intent.putExtra("com.ralratra.orgen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        Audio276564.this.startService(intent);
    }

    /**
     * Receives the result of a track info lookup, posts the dialog swap to the handler so it runs
     * on the activity's thread, and replaces the progress dialog (3) with the info dialog (2),
     * whose views onPrepareDialog fills from the trackInfo fields set here.
     */
    void showTrackInfo(AudioItem item, final ShoutcastInfo info) {
        // Cleared before posting, so the progress dialog's cancel listener finds no task to cancel
        // and the playlist receiver does not restart the lookup.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Reference comparison with ShoutcastInfo.empty(), so only the shared empty
                    // instance counts as no stream data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String br = System.getProperty("line.separator");
                        if (info.getName().length() > 0) {
                            // With a station name the title becomes the track title, two line
                            // breaks, then the name.
                            trackInfoTitle = finalItem.title + br + br + info.getName();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }
                        // Five lines separated by the platform line separator: online status,
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(info.online ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                br + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                br + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                br + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                br + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = finalItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Album, artist and year are blanked so onPrepareDialog hides those rows; only
                    // title, stream data and description are filled from this path.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    // The dialog opens scrolled to the top; onSaveInstanceState records a new
                    // offset while it stays open.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(finalItem.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: SHUFFLE keeps the current drawable in activeColor, while
     * SEQUENTIAL and any other mode restore the shuffle icon in inactiveColor. Nothing happens
     * while the controls are not inflated.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist if bound, to the
     * indicator and to the player preferences, which getSavedShuffleMode later reads as the source
     * of truth.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only a switch to SHUFFLE reorders; switching back to SEQUENTIAL leaves shuffledItems
            // as it was and relies on the mode alone.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean mappingApplied = false;
                // Reuse the local shuffle order when both playlists have the same length.
                if (playlist != null && playlist.shuffledItems != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                    // A new list is built so the service's playlist and the local one do not share
                    // one list object that a later shuffle of either would change.
                    servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                    mappingApplied = true;
                }
                // With different lengths the local order cannot map onto the service's items, so
                // the service's playlist shuffles itself.
                if (!mappingApplied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum's name, so the string must stay a valid ShuffleMode constant
                // for valueOf in getSavedShuffleMode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null and so changes the mode silently; the shuffle button passes
        // a message and gets a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat indicator's icon and tint: OFF shows the repeat icon in inactiveColor,
     * ONE_TRACK the repeat-one icon in activeColor, and ALL_TRACKS the repeat icon ending with the
     * activeColor SRC_IN filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(primaryColor);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the player
     * preferences under "REPEAT_MODE", then shows the optional toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons share one listener that tells them apart by the
     * which argument; dismissing with back reaches cancelCallbacks instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callbacks, DialogInterface.OnCancelListener cancelCallbacks) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callbacks)
                .setNegativeButton(android.R.string.cancel, callbacks).setOnCancelListener(cancelCallbacks).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service's
     * playlist is this screen's, so playback started elsewhere still shows play here. The buttons
     * are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * derives for it exists on disk; called from CacheRefreshTask's background thread.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * True when src is non-null and differs from lastBadHtml; a null URL gives false, which sends
     * a live stream straight to the empty-info dialog.
     */
    private boolean isNewHtml(String src) {
        boolean result = false;
        if (src != null) {
            if (!src.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Reuses one Toast object, created on first use, so each call only swaps its text and shows it
     * again; empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Hands the playlist to the service, keeping the current track position when the content matches.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist; when the service has no playlist
        // yet the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = playlist;
                // same stays true when the local playlist is the very object the service holds;
                // otherwise every listed field, items and shuffle order included, must be equal.
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!Utils.equal(servicePlaylist.name, current.name)
                                || !Utils.equal(servicePlaylist.id, current.id)
                                || !Utils.equal(servicePlaylist.source, current.source)
                                || !Utils.equal(servicePlaylist.folder, current.folder)
                                || !Utils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !Utils.equal(servicePlaylist.sourceMode, current.sourceMode)
                                || !Utils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !Utils.equal(servicePlaylist.ownerClass, current.ownerClass)
                                || !Utils.equal(servicePlaylist.items, current.items)
                                || !Utils.equal(servicePlaylist.shuffledItems, current.shuffledItems)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A changed playlist that does not match the service's one is not handed over
                    // at all, so the service keeps playing its own list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the one playing; otherwise the
                    // playing item is searched in the new playlist, first by equals and then by
                    // URL ignoring case. If the service plays "A.mp3" and the new list has "a.mp3"
                    // at index 2, index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so rows show playing or
                // paused correctly after the swap.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Looks the view up lazily and caches it; before the controls exist the text is dropped.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Second permission step for setting a sound: stores the request in the pending fields so
     * onRequestPermissionsResult, which receives only the request code, can find the track. The
     * request code is the type itself (1, 2 or 3).
     */
    private void requestRingtonePermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;
        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        // Without storage permission the request is either explained first, when the platform asks
        // for a rationale, or made directly; the actual setting then happens in
        // onRequestPermissionsResult.
        if (!permissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending type as the request code, the
                                        // same value as the type argument.
                                        ActivityCompat.requestPermissions(Audio276564.this, new String[]{permission}, pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        } else {
            // Permission already held: the type maps 1 to ringtone, 2 to notification and 3 to
            // alarm, and the pending fields are cleared because no callback will follow.
            switch (type) {
                case 1:
                    setAsMedia(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsMedia(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsMedia(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Lazily found and cached like the current time view.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Picks activeColor and inactiveColor and tints the controls with them. -1 means the toolbar
     * theme's accent, keeping the previous colour when no such theme resolves; any other value is
     * used as is. inactiveColor is the theme's secondary colour for that accent, or the accent
     * itself without a theme.
     */
    private void applyThemeColor(int highlightColor) {
        if (highlightColor == -1) {
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeOf(this, themeId));
            }
        } else {
            activeColor = highlightColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeOf(this, themeId), activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(activeColor);
        ImageView imagePrev = (ImageView) findViewById(R.id.prev);
        if (imagePrev != null) imagePrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageNext = (ImageView) findViewById(R.id.next);
        if (imageNext != null) imageNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start inactive; updateShuffleIcon and updateRepeatIcon retint them
        // from the saved modes.
        ImageView imageShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageShuffle != null)
            imageShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView imageRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageRepeat != null)
            imageRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * First permission step, used when the app may not write system settings: after confirmation
     * it opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues to the storage permission step with the pending values kept here.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ralratra.orgen"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Makes index the local current track and, when the adapter's playlist has an item there and
     * the service is bound, hands the playlist to the service and sends a play intent with that
     * index. Without an adapter item or a bound service nothing is played.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter's playlist, which refreshPlaylistAdapter keeps set to
        // the local playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            Playlist adapterPlaylist = adapter.playlist;
            if (adapterPlaylist != null) {
                item = adapterPlaylist.getItem(index);
            }
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ralratra.orgen.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the cached title view forces syncPlaybackUi to rewrite the title, since
                // it overwrites the title whenever titleView is null.
                titleView = null;
                // When the binding has dropped, the play intent is reused to bind again and the UI
                // is synced on connect; otherwise it is synced at once.
                if (!serviceConnected) {
                    serviceBindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Starts SetRingtoneService for the track at index with a RingtoneManager type, after checking
     * that external storage is mounted, a playlist and item exist, the item is not a live stream,
     * and, for ringtones only, the device has phone capability. Each failed check shows its own
     * toast.
     */
    private void setAsMedia(int index, int type) {
        boolean sdCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdCardAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused because there is no finite file to turn into a
                    // sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio276564.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhoneCapable = isPhoneCapable();
                        if (isPhoneCapable || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralratra.orgen.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ralratra.orgen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralratra.orgen.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label string and throws IllegalArgumentException for any
     * other value, so callers must pass one of the three types.
     */
    private String getRingtoneTypeLabel(int type) {
        int resid = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resid);
    }

    /**
     * Records the text in statusText even when the view is missing, so onSaveInstanceState keeps
     * it and onCreate can restore it.
     */
    private void setTitleText(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A playlist carrying only folder, modes and owner is registered first as the
     * manager's current one, and the refresh spinner shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylistFromResources() {
        Intent expandIntent = new Intent("com.ralratra.orgen.Audio276564.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio276564_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio276564/playlist_760852_591227_276564";
        builder.sourceMode = Playlist.SourceMode.AUTOMATIC;
        // Modes come from preferences, so an expanded playlist keeps the user's shuffle and repeat
        // choice.
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio276564_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ralratra.orgen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276564_track_files);
        expandIntent.putExtra("com.ralratra.orgen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276564_track_titles);
        expandIntent.putExtra("com.ralratra.orgen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276564_track_descriptions);
        expandIntent.putExtra("com.ralratra.orgen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276564_track_types);
        expandIntent.putExtra("com.ralratra.orgen.PlaylistManager.extra.FILENAME", "Audio276564_playlist.json");
        expandIntent.putExtra("com.ralratra.orgen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Puts the local playlist into the adapter, creating it on first use, restores the list scroll
     * position saved as "listIndex", and performs a pending auto-play when both playlist and
     * service are ready. Returns early while recyclerView is not set.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: the track plays when the service is loaded, or when it
                // is paused on a different playlist; a pause on this playlist is left alone.
                if (audioService.isLoaded() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is consumed even if it was not played, so a later refresh
                // does not replay it.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoaded() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, unlike getPreferences in
     * savePlaybackState and refreshPlaylistAdapter, which is private to this activity class.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ralratra.orgen.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Zeroes the seek bar and shows "0:00" as current time; the total time is left as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF when none is stored. valueOf
     * throws for a stored name that is not a RepeatMode constant; the playlist, the service and
     * OFF serve as fallbacks only when no mode was read.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode for the shuffle mode, with SEQUENTIAL as the default and
     * fallback.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, the playlist state's name and its current index in this
     * activity's private preferences; refreshPlaylistAdapter scrolls back to "listIndex". Nothing
     * is saved without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Posts the blink task once after the ticker's interval unless the ticker is already running;
     * stopProgressTicker removes it and clears the flag.
     */
    private void startBlinking() {
        if (blinkTicker != null) {
            ProgressTicker ticker = blinkTicker;
            if (!ticker.running) {
                ticker.handler.postDelayed(ticker.task, ticker.interval);
                ticker.running = true;
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this screen's; controls, seek
     * handling and service broadcasts act on the service only when this holds.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Android M the app may always write system settings, so the check applies only from M
     * on.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * PHONE_TYPE_NONE, as on devices without telephony, gives false and hides the ringtone option;
     * a missing TelephonyManager is treated as a phone.
     */
    private boolean isPhoneCapable() {
        boolean result = false;
        TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (teleManager != null) {
            int phoneType = teleManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true; // assume phone
        }
        return result;
    }

    /**
     * With the refresh item present its action view becomes the progress layout at once; otherwise
     * showRefreshSpinner defers that until onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            showRefreshSpinner = false;
        } else {
            showRefreshSpinner = true;
        }
    }

    /**
     * Icons follow the saved preferences, not the playlist objects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Clears the deferred request too, so a menu built later does not show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        showRefreshSpinner = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. With this
     * screen's playlist active it shows progress and schedules updates while playing; otherwise it
     * disables the seek bar, blanks the times, shows no_track, stops blinking and refreshes the
     * list.
     */
    private void syncPlaybackUi() {
        // Looked up on every call because onStop nulls seekBar and the controls may have been
        // rebuilt.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // An existing title is kept unless none was shown or it is the no_track text,
                    // so an error message or now-playing text is not replaced.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    String positionText;
                    // The service reports -1 when it has no position, shown as progress 0 and
                    // "0:00"; the duration is handled the same way.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        positionText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int totalDuration = audioService.getDuration();
                    String totalText;
                    if (totalDuration != -1) {
                        totalText = TimeFormatter.format(totalDuration);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTimeText(totalText);
                    // progressRunnable then keeps the seek bar moving once per second while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only on this screen's playlist;
                                // programmatic setProgress calls from the progress updates are
                                // ignored.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlaylistActive()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopProgressTicker();
                // Rows are redrawn so no row keeps a playing or paused mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers the local playlist as the manager's current one and asks it to write
     * "Audio276564_playlist.json"; the resulting PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.ralratra.orgen.Audio276564.PlaylistManager.action.SAVE", null, this, Audio276564_PlaylistManager.class);
        saveIntent.putExtra("com.ralratra.orgen.PlaylistManager.extra.FILENAME", "Audio276564_playlist.json");
        Audio276564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Ticker that blinks the current time while playback is paused, by toggling the time view
     * between visible and invisible on each run.
     */
    private ProgressTicker blinkTicker = new ProgressTicker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (progressBlink) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressBlink = !progressBlink;
            }
        }
    });

    /**
     * Stops the blink and leaves the time visible; without a current time view nothing is done,
     * which also leaves the ticker's running flag as it was.
     */
    private void stopProgressTicker() {
        if (blinkTicker != null && currentTimeView != null) {
            ProgressTicker ticker = blinkTicker;
            ticker.handler.removeCallbacks(ticker.task);
            ticker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar and time from the service position and reposts itself after 1000 ms
     * while the service is playing. The loop ends when playback stops or onStop nulls seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Playlist row tap: negative positions, such as RecyclerView's NO_POSITION, are ignored,
     * otherwise the track plays through playTrackAt.
     */
    @Override
    public final void onItemPlay(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio276564_activity_title);
    }

    /**
     * -1 for primary_dark leaves the controls background alone; primary goes to applyThemeColor,
     * where -1 means the theme's accent.
     */
    @Override
    protected final void applyColors(int primary_dark, int primary) {
        if (primary_dark != -1) {
            controlsBackground = primary_dark;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackground);
            }
        }
        applyThemeColor(primary);
    }

    /**
     * Builds the context menu for playlist index itemId, using group ids 6 info, 1 ringtone, 2
     * notification, 3 alarm and 4 share, with the playlist index as item id; onContextItemSelected
     * reads both back. An invalid index gives an empty menu.
     */
    @Override
    public final void buildItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone capability, matching the check setAsMedia makes.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getPrefixName() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio276564_activity_title);
    }

    /**
     * Decides once per process, through the static adState, whether ads show: the string
     * comparison is false, so ads are enabled exactly when LicenseChecker.check returns non-null.
     */
    @Override
    protected final boolean shouldShowAds() {
        AndromoActivity.AdState state = adState;
        if (!state.checked) {
            state.enabled = !"none".equals("none") || LicenseChecker.check((Activity) this) != null;
            state.checked = true;
        }
        return state.enabled;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reattaches ads to the content ad layout after the base class reloads them.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * right is re-checked directly instead of trusting resultCode; when granted and a request is
     * pending, the storage permission step follows, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                    requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; play, pause and stop send intents to the bound
     * service, and nothing happens while it is unbound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service and starts at the local current
                        // index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.ralratra.orgen.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ralratra.orgen.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getString(R.string.Audio276564_activity_title);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // On this screen's playlist previous and next are done by the service;
                    // otherwise only the local cursor moves and the list is redrawn, without
                    // playing anything.
                    if (isPlaylistActive()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio276564.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaylistActive()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.Advance.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio276564.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The toggle is based on the saved mode rather than the playlist field, so it
                    // works before any playlist exists.
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step.
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Handles the context menu: the item id is the playlist index from buildItemContextMenu and
     * the group id selects the action. An id of -1 and unknown groups go to the base class; every
     * known group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        Intent intent;
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: // track info
                // Track info only records the item and opens the progress dialog; onPrepareDialog
                // starts the actual lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    // Each sound type needs the write-settings right first and then storage
                    // permission; both paths carry the type and index in the pending fields until
                    // the last step.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: // share
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(index);
                        if (mediaItem != null) {
                            // describeItem always wraps its text in the listening_to string; the
                            // activity name fallback covers an empty result.
                            String message = describeItem(mediaItem);
                            if (message.length() == 0) {
                                String appName = ActivityNames.getName(this, activityIndex);
                                message = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps separate download-and-play
                        // requests from matching and overwriting one another, since PendingIntents
                        // that differ only in extras are treated as the same.
                        int playReqCode = IdGenerator.next();
                        Playlist playingPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.ralratra.orgen.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.ralratra.orgen.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ralratra.orgen.extra.PLAYER_TYPE", 0);
                        if (playingPlaylist != null) {
                            playIntent.putExtra("com.ralratra.orgen.extra.PLAYLIST_ID", playingPlaylist.id);
                        }
                        playIntent.putExtra("com.ralratra.orgen.extra.PLAYLIST_MANAGER_PREFIX", Audio276564_PlaylistManager.getIntentPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.ralratra.orgen.extra.TITLE", trackTitle);
                        }
                        // The play intent carries a PendingIntent that loads the playlist file, so
                        // the play request can restore the playlist it names.
                        Intent loadIntent = Audio276564_PlaylistManager.createLoadIntent(this, "Audio276564_playlist.json");
                        playIntent.putExtra("com.ralratra.orgen.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, playReqCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // With the cache service bound the download is queued directly with
                            // the play intent to fire afterwards; otherwise a DOWNLOAD intent
                            // carries the same request and starts the service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, pendingPlayIntent);
                            } else {
                                intent = new Intent("com.ralratra.orgen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralratra.orgen.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.ralratra.orgen.extra.AUTOPLAY", true);
                                intent.putExtra("com.ralratra.orgen.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio276564_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download without playing, allowed only for cacheable, non-live items, like
                    // download-and-play.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadUrl(audioItem.url);
                        } else {
                            intent = new Intent("com.ralratra.orgen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralratra.orgen.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.ralratra.orgen.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service to read the item's status; only QUEUED
                // or DOWNLOADING items get a CANCEL intent for FileDownloader, stamped with the
                // current time and the cache file name.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String url = audioItem.url;
                        if (service.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.CacheStatus status = service.cacheMap.getStatus(url);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.ralratra.orgen.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.ralratra.orgen.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.ralratra.orgen.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.ralratra.orgen.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15: // play
                playTrackAt(index);
                getEventName();
                getString(R.string.Audio276564_activity_title);
                break;
            case 16: // pause
                // Pause and stop act only when this screen's playlist is the service's and the
                // item is modifiable; start index and play-on-load are reset first.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isModifiable(index)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isModifiable(index)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // reset progress
                // On the active playlist the service seeks to 0 and the cached progress is zeroed;
                // otherwise only the cached progress is zeroed, which needs the cache service. The
                // list is redrawn only after a change.
                if (audioService != null && playlist != null) {
                    boolean modified = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isModifiable(index)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(index), 0);
                        }
                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(index), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(index);
                    if (mediaItem != null) {
                        // The cached copy is deleted through the bound service, or by a DELETE
                        // intent when the service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteItem(mediaItem.url);
                        } else {
                            intent = new Intent("com.ralratra.orgen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralratra.orgen.extra.FROM_URI", mediaItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the action bar, inflates and wires the controls, finds this class's index, restores
     * dialog and status state, then gets the playlist either from resources right away or through
     * the playlist manager. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar appBar = getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayShowTitleEnabled(true);
            appBar.setTitle(R.string.Audio276564_activity_title);
        }

        // Load music controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID as inflated id the inflated layout keeps the id of its own root view; when
        // inflation yields nothing the stub is hidden.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Each name in activity_000_classes is prefixed with the package and a dot and compared
        // with this class's full name; for the entry "Audio276564" under package
        // "com.ralratra.orgen" the match gives that entry's index.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String basePackageName = getPackageName() + ".";
            int length = activityClasses.length;
            int i = 0;
            int index = -1;
            for (i = 0; i < length; i++) {
                String activityClass = activityClasses[i];
                String fullClassName = basePackageName + activityClass;
                if (thisClassName.equals(fullClassName)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean showingTrackMetadata;
        if (savedInstanceState != null) {
            // showingTrackMetadata also turns true when a lookup was interrupted, so either case
            // counts as track info in progress.
            showingTrackMetadata = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackMetadata;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            showRefreshSpinner = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackMetadata = false;
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A launch request for a track sets autoPlayTrack, which onServiceConnected or
            // refreshPlaylistAdapter plays once playlist and service exist.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading, as after recreation during a load, no new request
        // is made and the running one's broadcast delivers the playlist.
        if (!Audio276564_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist younger than a day is reused, but while track info is shown the
                // age limit is 0.
                long maxAge = !showingTrackInfo && !showingTrackMetadata ? DateUtils.DAY_IN_MILLIS : 0L;
                // An expandable playlist is loaded asynchronously, so playlist stays null until
                // PlaylistManagerReceiver sets it.
                requestPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays of files, titles, descriptions and types.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio276564/playlist_760852_591227_276564";
                builder.origin = Playlist.Builder.Origin.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(R.array.Audio276564_track_files),
                        resources.getStringArray(R.array.Audio276564_track_titles),
                        resources.getStringArray(R.array.Audio276564_track_descriptions),
                        resources.getStringArray(R.array.Audio276564_track_types)
                );
                builder.sourceMode = Playlist.SourceMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // needRefreshAction is recomputed only on a fresh start; after recreation the restored
            // value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio276564_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Lets the volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the toolbar theme's accent until applyColors supplies a colour.
        applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog and 3 the progress dialog of a
     * running lookup. Their content is set each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // showDialog(3) creates and prepares a new one; with no task running the
                        // cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, shows share as an action or removes it, and keeps or removes the
     * refresh item; refreshMenuItem is stored so the spinner can be attached later, and a deferred
     * spinner request is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshSpinner) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running lookup and drops the service reference so nothing later acts on a
     * destroyed activity's service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle items apply their mode and still pass the item to the
     * base class; the repeat items are consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String message = "";
                // Share text prefers the service's track title, ignoring the no_track text,
                // followed by its URL; without a loaded track the local current item is described;
                // an empty result falls back to the activity name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.hasUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + selectedItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String appName = ActivityNames.getName(this, activityIndex);
                    message = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt by
                // expandPlaylistFromResources.
                savePlaybackState();
                expandPlaylistFromResources();
                getEventName();
                getString(R.string.Audio276564_activity_title);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                isHandled = false;
                break;
        }
        if (!isHandled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and current track whenever the activity leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs before display. For 2 it writes the title and shows each of
     * artist, album, year, stream data and description only when non-empty. For 3 it starts the
     * lookup suited to the pending item, or removes the dialog when none is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title string.
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog's layout, when
                        // the ScrollView can reach the saved offset.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // progress dialog
            if (pendingItem != null) {
                // Live streams get their info from an HTML fetch unless their URL is lastBadHtml,
                // in which case the dialog shows with empty stream data.
                if (pendingItem.type.isLiveStream()) {
                    String liveUrl = pendingItem.url;
                    if (isNewHtml(liveUrl)) {
                        final AudioItem finalItem = pendingItem;
                        pendingItem = finalItem;
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio276564_StreamInfoListener(Audio276564.this, finalItem));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{liveUrl});
                    } else {
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                } else if (playlist != null || !pendingItem.isAsset()) {
                    // A bundled file lies in the playlist's folder, so while a recreated activity
                    // still loads its playlist the lookup waits for the playlist manager's
                    // broadcast.
                    final AudioItem item = pendingItem;
                    pendingItem = item;
                    AudioItemInfoTask.InfoTaskCallback callback = new AudioItemInfoTask.InfoTaskCallback() {
                        @Override
                        public void callback(AudioItem infoItem, ShoutcastInfo shoutcastInfo) {
                            if (trackInfoTask != null) {
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                            if (isFinishing()) {
                                return;
                            }
                            showingTrackInfo = true;
                            showTrackInfo(item, shoutcastInfo);
                        }
                    };
                    // A bundled file is opened from the app's assets inside the playlist's folder:
                    // url "track1.mp3" with folder "X/Y" opens "X/Y/track1.mp3".
                    if (item.isAsset()) {
                        AssetFetchTask assetTask = new AssetFetchTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetFilename = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetFilename = folder + "/" + assetFilename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        String name = item.url;
                                        if (name.length() > 0) {
                                            int index = name.lastIndexOf("/");
                                            if (index != -1) {
                                                name = name.substring(index + 1);
                                            }
                                        }
                                        trackInfoTitle = name;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showDialog(2);
                                        isNewHtml(item.url);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live track is looked up over the network by its URL.
                        ShoutcastLookupTask lookupTask = new ShoutcastLookupTask(callback);
                        trackInfoTask = lookupTask;
                        lookupTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // No pending item means nothing to look up, so the dialog is removed again; the
                // removal is posted rather than done while the dialog is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the menu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int menuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from requestRingtonePermission; the track index
     * comes from pendingItemIndex because the result carries only the code. An empty grantResults,
     * as for an interrupted request, sets nothing, and the pending fields are cleared for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart: resumes ads and re-expands when the
     * manager's status is EXPANDED, or reloads a saved file no older than a day when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio276564_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status fields under the keys onCreate reads back; the description
     * scroll offset is read live from the dialog view, and only while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshSpinner);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless bound or already requested, binds the cache service on every
     * start, registers the three receivers when absent, and syncs the UI with whatever state is
     * known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The bind uses a START intent with player type 0; BIND_AUTO_CREATE creates the
                // service if it is not running.
                Intent bindIntent = new Intent("com.ralratra.orgen.audio.action.START", null, this, AudioService.class);
                bindIntent.putExtra("com.ralratra.orgen.extra.PLAYER_TYPE", 0);
                bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Unbound unconditionally in onStop, which pairs with this bind on every start.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (receiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.ralratra.orgen.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.ralratra.orgen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.ralratra.orgen.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.ralratra.orgen.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.ralratra.orgen.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            if (receiver != null) {
                broadcastManager.registerReceiver(receiver, receiverFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ralratra.orgen.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ralratra.orgen.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ralratra.orgen.Audio276564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ralratra.orgen.Audio276564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ralratra.orgen.Audio276564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ralratra.orgen.Audio276564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ralratra.orgen.Audio276564.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache reconciliation,
     * unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio276564_PlaylistManager.isSaving(Audio276564.this)) {
            savePlaylistToFile();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // The audio service is unbound only when connected; the flags are reset so the next
        // onStart binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        if (receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart; a null seekBar
        // also ends the progress loop.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Turns playlist manager broadcasts into the activity's playlist: loaded and expanded
     * playlists become the local playlist and reach the service, a missing saved file triggers
     * expansion, and an expanding error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralratra.orgen.Audio276564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handOver = true;
                // handOver is decided before the playlist is replaced: the new playlist goes to
                // the service only if the service is bound and holds no playlist or one matching
                // the old local playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    handOver = false;
                }
                // Saved preference modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio276564_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // The loaded playlist is written back, so the file now holds the preference
                    // modes.
                    savePlaylistToFile();
                    if (handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    // A track info lookup that waited for the playlist starts now, as its progress
                    // dialog is made and prepared anew.
                    if (pendingItem != null && trackInfoTask == null) {
                        // A lookup that waited for the playlist starts here: the progress dialog
                        // is rebuilt and onPrepareDialog runs again.
                        removeDialog(3);
                        showDialog(3);
                    }
                }
            } else if ("com.ralratra.orgen.Audio276564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from resources, answered later by
                // PLAYLIST_EXPANDED.
                expandPlaylistFromResources();
            } else if ("com.ralratra.orgen.Audio276564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover rule as for a loaded playlist; the expansion was asked to save
                // itself, so no save follows here.
                boolean handOver = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    handOver = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio276564_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    if (pendingItem != null && trackInfoTask == null) {
                        removeDialog(3);
                        showDialog(3);
                    }
                }
                // The spinner is hidden even when the manager has no current playlist to hand out.
                hideRefreshAction();
            } else if ("com.ralratra.orgen.Audio276564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralratra.orgen.Audio276564.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ralratra.orgen.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralratra.orgen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralratra.orgen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this screen's
     * playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) return;

            if ("com.ralratra.orgen.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ralratra.orgen.extra.STATE");
                intent.getIntExtra("com.ralratra.orgen.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets progress to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressTicker();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressTicker();
                        // A real title is blanked on stop, while the no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing does a full sync, which also schedules progressRunnable, and
                        // stops any pause blink.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressTicker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the list marks the right track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralratra.orgen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.ralratra.orgen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ralratra.orgen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ralratra.orgen.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a non-empty text arriving while the service is
                // stopped and a real title is shown becomes blank instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
            } else if ("com.ralratra.orgen.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ralratra.orgen.broadcast.ERROR".equals(action)) {
                // Error messages replace the title until the next status update.
                String message = intent.getStringExtra("com.ralratra.orgen.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background task that reconciles the cache service's entries for each playlist item with
     * files on external storage and with the service's playback. It returns whether any entry
     * changed, and onPostExecute then redraws the list; it reads the activity's fields directly
     * through the activity reference.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio276564 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only mounted storage still counts, since only the existence of cached files
                // is checked.
                boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean allowNetworkCaching = NetworkChecker.isAvailable();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Off the service's playlist, the empty item stands in as the playing item, so
                    // no row counts as selected.
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isSelectedItem;
                            if (playingItem != null && item.url != null && playingItem.url != null) {
                                // URLs are normalized and compared ignoring case, so small
                                // spelling differences in a URL still match the playing track.
                                isSelectedItem = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(playingItem.url));
                            } else {
                                isSelectedItem = false;
                            }
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A cached entry whose file is gone, or whose storage is not
                                    // mounted, is marked uncached; a DOWNLOADED entry not yet
                                    // cached becomes cached if the file exists, otherwise it goes
                                    // back to NONE.
                                    if (!(hasExternalStorage && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.cacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (hasExternalStorage && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.cacheService.setItemCached(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are resumed only with a network available and
                                // only for cacheable, non-live items.
                                if (allowNetworkCaching && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadUrl(item.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isSelectedItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track is marked STREAMING or PLAYING, or PAUSED when
                            // paused; a stopped service leaves its status alone.
                            if (isCurrentPlaylist && isSelectedItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, with no playback status
                    // changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (hasExternalStorage && activity.cachedFileExists(cacheItem.filename)) {
                                        // An entry whose cached file still exists, like one that
                                        // is neither cached nor DOWNLOADED, is skipped, so changed
                                        // is not set for it.
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasExternalStorage && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.cacheService.setItemCached(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the
         * RecyclerView exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
