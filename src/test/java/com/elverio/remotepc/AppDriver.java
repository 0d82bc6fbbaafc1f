/*
 * Shared helpers for the Robolectric tests. startPlayer launches the karaoke player script as a
 * child process and copies its output into playerLog, which tests query with playerSaid. start,
 * launch and startScreen build activities and record their controllers. stop destroys those
 * activities and then kills the player. Because the main looper only advances when idled, idle and
 * waitFor interleave real sleeps, for the socket threads, with looper time, for the UI. Every test
 * should call stop afterwards so the next one starts with no player and no activities.
 */
package com.elverio.remotepc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.karaoke.KaraokeUtils;

/**
 * Runs the karaoke player stand-in as its own process and drives the app the way Android does:
 * from the launcher activity, with the discovery setting pointing at this machine.
 */
final class AppDriver {
    /**
     * Written by the pump thread and read by the test thread. Streaming over it needs the list's
     * own lock, as in playerSaid.
     */
    static final List<String> playerLog = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only one player runs at a time, and startPlayer overwrites this field.
     */
    private static Process player;
    /**
     * Controllers built through start, kept so stop can finish their lifecycles.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    static void startPlayer(String... options) throws Exception {
        // Runs the script with Java's single-file source launcher, using a path relative to the
        // working directory. Options are passed through to it unchanged.
        List<String> command = new ArrayList<>(List.of("java", "stubs/karaoke-player/KaraokePlayer.java"));
        command.addAll(List.of(options));
        // Merges stderr into stdout so the player's errors reach the log as well.
        player = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Cleared before the pump starts, so a previous run's "listening" line cannot satisfy the
        // wait below.
        playerLog.clear();
        BufferedReader reader = new BufferedReader(new InputStreamReader(player.getInputStream()));
        // Echoes each line to the console and stores it. The thread is a daemon so a read that
        // never ends cannot keep the JVM alive.
        Thread pump = new Thread(() -> reader.lines().forEach(line -> { System.out.println(line); playerLog.add(line); }));
        pump.setDaemon(true);
        pump.start();
        // Polls every 50 ms for up to 30 s. If "listening" never appears, the assertion fails the
        // test.
        long end = System.currentTimeMillis() + 30000;
        while (!playerSaid("listening") && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue("the player stand-in started", playerSaid("listening"));
    }

    /** Destroys what the test started, then the player. */
    static void stop() throws Exception {
        for (ActivityController<?> controller : started) {
            // Pauses, stops and destroys each activity in turn. A RuntimeException from one
            // controller is ignored so the rest are still torn down and the player is still
            // stopped.
            try { controller.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        started.clear();
        // Lets callbacks posted during destruction run before the player disappears.
        idle(300);
        stopPlayer();
    }

    static void stopPlayer() throws InterruptedException {
        // waitFor blocks until the process has exited, so the next startPlayer does not overlap
        // it. Resetting to null makes a second call do nothing.
        if (player != null) { player.destroy(); player.waitFor(); player = null; }
    }

    static boolean playerSaid(String text) {
        // Holding the lock keeps the pump's adds out while the stream iterates.
        synchronized (playerLog) {
            return playerLog.stream().anyMatch(line -> line.contains(text));
        }
    }

    /** Lets real time and the main looper's clock run together for ms. */
    static void idle(long ms) throws InterruptedException {
        // Runs in 50 ms steps and rounds up. idle(300) makes six steps, and idle(120) makes three
        // steps, 150 ms in total.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            // Advances the paused main looper's clock by the same step that real time just took.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of idle(50), about 20 s. The condition is evaluated once more for the
        // assertion.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) idle(50);
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    static Activity start(Class<?> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The launcher activity with CAMERA granted, and the screen it opens, connected to the player. */
    static MainActivity launch() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the splash starts, so discovery looks at this machine.
        KaraokeUtils.setStringPref(app, "key_discovery_address", "127.0.0.1");
        // With CAMERA already granted, the splash goes straight on without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity splash = start(SplashActivity.class, null);
        // The splash names the next screen in the intent it started, either MainActivity or
        // TabletActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = (MainActivity) start(classOf(next), next);
        // Waits until the library exists and the list has rows, then runs 1.5 s more before
        // handing the screen to the test.
        waitFor("the song list", () -> ThisApplication.library != null && ((ListView) main.findViewById(R.id.lvSongList)).getCount() > 0);
        idle(1500);
        return main;
    }

    /** The screen that the activity asked to open. */
    static Activity startScreen(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(classOf(intent), intent);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // Resolves the screen's class from the intent's component name. A missing class fails
            // the test as an AssertionError.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void clickRow(ListView list, int position) {
        // Builds the row fresh from the adapter and passes the adapter's position and id, as a tap
        // would. The row does not need to be on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the dialog shown last (a song menu, or an alert's BUTTON_*). */
    static void clickInDialog(int id) {
        Dialog dialog = dialog();
        // Both AlertDialog kinds take DialogInterface.BUTTON_* ids. Any other dialog is searched
        // for a view with that id.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(id).performClick();
        else if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(id).performClick();
        else dialog.findViewById(id).performClick();
        // Runs the work the click posted before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds the song list's row to the queue through its song menu. */
    static void add(MainActivity main, int position) {
        clickRow(main.findViewById(R.id.lvSongList), position);
        clickInDialog(R.id.btnRes);
    }

    /** Picks an item of the list dialog shown last. */
    static void pickInDialog(int position) {
        // Assumes the last dialog is an androidx AlertDialog. Any other kind fails the cast.
        clickRow(((AlertDialog) dialog()).getListView(), position);
    }

    static String titleOfRow(ListView list, int position) {
        // Reads the title from a freshly built row, not from the one on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.lblTitle)).getText().toString();
    }
}
