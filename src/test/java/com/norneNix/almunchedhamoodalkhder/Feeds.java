/*
 * Drives a podcast's playlist manager the way its list screen does, finding the manager class by
 * the podcast name. The constructor registers a local broadcast receiver for five of the manager's
 * broadcasts and records each one as its short name plus any STATUS extra. expand() sets a
 * placeholder playlist through the manager's static setter, starts EXPAND with the podcast's
 * resource arrays and runs the started services. load() starts LOAD with a maximum age, and
 * current() reads the shared playlist back through the static getter.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/** Starts a podcast's playlist manager as its list screen does and records its broadcasts. */
final class Feeds {
    /**
     * Extra keys use this one fixed prefix, while action and broadcast names use the per-podcast
     * prefix().
     */
    static final String EXTRA = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), the unit that load's maxAge takes.
     */
    static final long DAY = 86400000L;

    final String podcast;
    final Class<?> manager;
    final Application app = RuntimeEnvironment.getApplication();
    /** Broadcast names (PLAYLIST_LOADED, ERROR, ...) each with its STATUS extra, if any. */
    final List<String> received = new ArrayList<>();

    Feeds(String podcast) throws ClassNotFoundException {
        this.podcast = podcast;
        manager = Class.forName("com.norneNix.almunchedhamoodalkhder." + podcast + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Cuts the prefix and the 10 characters of "broadcast.", so the action prefix() +
                // "broadcast.ERROR" with STATUS "x" is recorded as "ERROR x", and without a STATUS
                // as "ERROR".
                received.add(intent.getAction().substring(prefix().length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    String prefix() {
        return "com.norneNix.almunchedhamoodalkhder." + podcast + ".PlaylistManager.";
    }

    int array(String name) {
        // getIdentifier gives 0 when the podcast has no such array, and that 0 is passed on
        // unchanged as the extra.
        return app.getResources().getIdentifier(podcast + "_track_" + name, "array", app.getPackageName());
    }

    Intent intent(String action) {
        // An explicit intent: the component picks the manager class, so Host can deliver it, and
        // the action picks what the manager does.
        return new Intent(prefix() + "action." + action, null, app, manager);
    }

    /** The screen's expansion: its placeholder playlist becomes current, then EXPAND and SAVE. */
    void expand() throws ReflectiveOperationException {
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
        placeholder.id = podcast + "/podcast_playlist";
        placeholder.itemClassName = "com.norneNix.almunchedhamoodalkhder." + podcast + "_Episode";
        // The placeholder becomes the manager's current playlist through its static one-argument
        // setter before EXPAND is started.
        staticMethod(void.class).invoke(null, placeholder.build());
        app.startService(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", podcast + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Without this the EXPAND intent only waits in Robolectric's started-service list; running
        // it makes the expansion and the save happen before expand returns.
        Host.runStartedServices();
    }

    void load(long maxAge) {
        app.startService(intent("LOAD").putExtra(EXTRA + "FILENAME", podcast + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        Host.runStartedServices();
    }

    Playlist current() throws ReflectiveOperationException {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    /** The manager's static current-playlist setter (void) or getter (Playlist). */
    private Method staticMethod(Class<?> returns) {
        // Setter: static, void, one Playlist parameter; getter: static, returns Playlist, no
        // parameters. The first declared match wins, and setAccessible lets a private method be
        // called.
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && m.getParameterCount() == (returns == void.class ? 1 : 0)
                    && (returns != void.class || m.getParameterTypes()[0] == Playlist.class)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalStateException(manager + " shares no playlist");
    }
}
