package com.ralratra.orgen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric, which records started services and bind
 * requests but runs none: it makes each service once, delivers its start intents, answers the
 * activity's binds with the services' own binders, and runs the main looper, the services' worker
 * threads and the AsyncTasks until all is quiet.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * AsyncTasks wait here and run only when settle calls runAll, not as they are posted.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Robolectric also records bind requests as started services; these are not delivered.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Each delivered start gets the next id, counted across all services.
     */
    private int startId;
    ActivityController<Audio276564> activity;

    AppHost() {
        // Robolectric gives each test a new application, but static state outlives it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Every AsyncTask the app starts goes to the paused executor, so the test decides when
        // each one runs.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The player is bound with this exact start action, so the binder is registered for that
        // intent.
        Intent bindAudio = bindable(AudioService.class, "com.ralratra.orgen.audio.action.START");
        bindable(AudioCacheService.class, null);
        // The activity may also bind to the player with its play intent.
        shadowOf(app).setComponentNameAndServiceForBindService(bindAudio.getComponent(),
                service(AudioService.class).onBind(bindAudio));
    }

    /**
     * Creates the service if needed and registers its binder for this exact intent. The intent is
     * also kept, so the start that Robolectric records for the bind is skipped.
     */
    private Intent bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));
        // FilterComparison compares action, data, type, component and categories but not extras,
        // so any bind with this intent matches.
        bindIntents.add(new Intent.FilterComparison(intent));
        return intent;
    }

    /**
     * Starts the app from its launcher intent, each bundled track three seconds long, and lets it
     * settle.
     */
    Audio276564 launch() {
        // Every data source reports 3000 ms and no preparation delay, so playback never waits on
        // preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        activity = Robolectric.buildActivity(Audio276564.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        settle();
        return activity.get();
    }

    /**
     * Starts the app with a playlist saved in its files, of these tracks in the bundled folder.
     */
    Audio276564 launchWith(String[] files, String[] titles, String[] descriptions, String[] types) throws IOException {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.folder = "Audio276564/playlist_760852_591227_276564";
        Playlist playlist = builder.setTracks(files, titles, descriptions, types).build();
        // Mode 0 is private and overwrites any earlier file, so each call leaves exactly this
        // playlist.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio276564_playlist.json", 0))) {
            new Playlist.Loader(playlist).write(out);
        }
        return launch();
    }

    /**
     * Recreates the activity as a configuration change does. Robolectric's activity keeps its
     * dialogs itself, so the track-info dialogs that were showing are shown again, as Android
     * restores managed dialogs.
     */
    Audio276564 recreate() {
        List<Integer> showing = new ArrayList<>();
        // Only dialog ids 2 and 3 are carried over.
        for (int id = 2; id <= 3; id++) {
            // This must run before recreate; the old activity's dialogs are gone once it is
            // replaced.
            Dialog dialog = shadowOf(activity.get()).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                showing.add(id);
            }
        }
        activity.recreate();
        for (int id : showing) {
            activity.get().showDialog(id);
        }
        settle();
        return activity.get();
    }

    /**
     * Lets the clock run, then settles.
     */
    void pass(long millis) {
        // Advances the main looper's clock and runs the messages that fall due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /**
     * Chooses an entry of a track's context menu, as a long press on its row would.
     */
    void chooseFromContextMenu(int index, int group) {
        choose(index, group);
        settle();
    }

    /**
     * Chooses the context menu entry and leaves what it starts to run later.
     */
    void choose(int index, int group) {
        // The item's id is the row index, and its group selects the action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        // Calls the handler directly; no menu is built or shown.
        activity.get().onContextItemSelected(item);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ComponentName name = new ComponentName(app, type);
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(name, controller);
        }
        return (T) controller.get();
    }

    /**
     * Runs what is due until nothing is left: main looper messages, started services, background
     * tasks and the work queued on each service's worker thread. An IntentService whose queue is
     * done stops itself, and is then destroyed, as Android does.
     */
    void settle() {
        // The bound of 1000 rounds turns an app that keeps scheduling work into a failed test
        // instead of a hang.
        for (int round = 0; round < 1000; round++) {
            boolean busy = deliver();
            busy |= background.runAll() > 0;
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                // Runs the worker's queued intents on this thread. The service is then destroyed
                // every round, whether or not it had work, and the next start creates a fresh one.
                if (controller.get() instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                    controller.destroy();
                    it.remove();
                }
            }
            // Work done by a worker or a task may post to the main looper, so the round is quiet
            // only if that looper is idle too.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("the app never settled");
    }

    /**
     * Runs the main looper and hands the started services their intents, without waiting for the
     * work that they queue.
     */
    boolean deliver() {
        // Idles the main looper first, so starts posted by pending messages are recorded before
        // they are drained below.
        shadowOf(Looper.getMainLooper()).idle();
        boolean delivered = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Starts that Robolectric recorded for bind requests are skipped, since binds are
            // answered at construction.
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                service(classOf(intent)).onStartCommand(intent, 0, ++startId);
                delivered = true;
            }
        }
        return delivered;
    }

    /**
     * Records the names of the local broadcasts of these actions, with the playlist manager's
     * status after a colon where there is one.
     */
    List<String> record(String... actions) {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Utils.sendLocalBroadcast adds this category, so the filter must list it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so an action ending in broadcast.ERROR is
                // recorded as ERROR.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra("com.ralratra.orgen.PlaylistManager.extra.STATUS");
                // For example "PLAYLIST_NOT_LOADED:NOT_FOUND"; broadcasts without the status extra
                // keep the bare name.
                seen.add(status != null ? name + ":" + status : name);
            }
        }, filter);
        return seen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
