/*
 * Plays the host's role in a Robolectric run. placeBox and settings prepare frame timing, the
 * Bluetooth adapter and the box. idle, idleUntil and idleFor run the main looper while real time
 * passes so worker threads progress. open and close move activities between foreground and
 * background and carry results back through the started map, and connect chains these from the
 * launcher to the main menu. Every wait asserts on a timeout, so a stalled step fails the test
 * instead of hanging.
 */
package cn.ixbenix.instrument;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import cn.ixbenix.instrument.ble.operator.ConnectActivity;
import cn.ixbenix.instrument.ble.operator.R;
import cn.ixbenix.instrument.ble.operator.RMainMenuActivity;
import cn.ixbenix.instrument.bluetoothcommon.BluetoothManager2;
import cn.ixbenix.instrument.hart.IdRes;
import cn.ixbenix.instrument.hart.actDiscoveryBLE;
import cn.ixbenix.instrument.hart.protocol.ThreadPools;
import standin.HartBoxStandIn;

/**
 * The host's part of a run, as Android would do it: the adapter, the stand-in box, the main
 * looper, and starting, pausing and resuming activities when they start each other and return.
 */
public class HostRun {
    public static final String MAC = "00:11:22:33:44:55";
    /**
     * Maps each child activity to the intent that started it, so close can pass that intent to
     * receiveResult; close removes the entry again.
     */
    private static final Map<Activity, Intent> started = new HashMap<>();

    /** Frames at 60 Hz as they come due, as on a device; the fake clock keeps pace with real time. */
    public static void settings() {
        // A 16 ms frame delay gives 1000 / 16 = 62.5 frames per second.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    public static HartBoxStandIn placeBox(String mac, String name) {
        settings();
        // Enables the shadow default adapter; placeBox also applies settings, so tests need not
        // call it first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HartBoxStandIn box = new HartBoxStandIn(RuntimeEnvironment.getApplication(), mac, name);
        box.place();
        return box;
    }

    /** The main menu opened with no box placed, for the rules that need no link. */
    public static RMainMenuActivity openMenu() {
        settings();
        RMainMenuActivity menu = Robolectric.buildActivity(RMainMenuActivity.class).setup().get();
        idleFor(200);
        return menu;
    }

    /** Lets what the main menu has queued run out, so that none of it reaches the next run. */
    public static void drain() throws Exception {
        // Waits up to 30 s for an empty task submitted behind the work already on
        // ThreadPools.singlePool; a longer wait throws TimeoutException. The looper then runs 300
        // ms so results posted back to the main thread are handled.
        ThreadPools.singlePool().submit(() -> { }).get(30, TimeUnit.SECONDS);
        idleFor(300);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the app's worker threads run meanwhile. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before each round, so one that already holds costs only the
        // final idle. With timeoutMs 15000, an AssertionError saying "timed out" comes after about
        // 15 s.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            // The 5 ms pause between rounds gives worker threads time to post their results.
            SystemClock.sleep(5);
        }
        // One more idle runs whatever the change that satisfied the condition posted.
        idle();
    }

    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout leaves a second of slack over the wait itself, so the wait does not fail on
        // its own. For example, idleFor(300) allows 1300 ms.
        idleUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /** Brings up the activity the parent started last; the parent goes to the background. */
    public static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> parent, Class<T> type) {
        idleUntil(() -> shadowOf(parent.get()).peekNextStartedActivity() != null, 20000);
        Intent intent = shadowOf(parent.get()).getNextStartedActivity();
        // Fails when the last started activity is not of the expected class.
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
        // The parent is paused before the child is built and stopped after the child is resumed,
        // the order Android uses.
        parent.pause();
        ActivityController<T> child = Robolectric.buildActivity(type, intent).setup();
        parent.stop();
        started.put(child.get(), intent);
        return child;
    }

    /** The child has finished: its result goes to the parent, which comes back to the front. */
    public static void close(ActivityController<? extends Activity> parent, ActivityController<? extends Activity> child) {
        idleUntil(() -> child.get().isFinishing(), 20000);
        Activity done = child.get();
        // The child is torn down first. Its result code and intent then reach the parent with the
        // intent recorded by open, and restart and resume bring the parent back to the front.
        child.pause().stop().destroy();
        shadowOf(parent.get()).receiveResult(started.remove(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        parent.restart().resume();
        idle();
    }

    public static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Lets 200 ms of looper time pass after the click so the work it starts runs.
        dialog.getButton(which).performClick();
        idleFor(200);
    }

    /** Launcher → scan → the box confirmed in the list (or taken at once when saved) → main menu. */
    public static ActivityController<RMainMenuActivity> connect(ActivityController<ConnectActivity> launcher) {
        launcher.get().findViewById(R.id.scan_button).performClick();
        ActivityController<actDiscoveryBLE> list = open(launcher, actDiscoveryBLE.class);
        ListView rows = list.get().findViewById(IdRes.DEVICE_LIST);
        // The list either finishes by itself, when it takes a saved box at once, or shows more
        // than two rows. Only in the second case is row 1 tapped and the dialog confirmed.
        idleUntil(() -> list.get().isFinishing() || rows.getChildCount() > 2, 15000);
        if (!list.get().isFinishing()) {
            rows.performItemClick(rows.getChildAt(1), 1, 1);
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        close(launcher, list);
        // Waits up to 20 s for BluetoothManager2 to report a connection before taking the main
        // menu the launcher started.
        idleUntil(() -> BluetoothManager2.getInstance().isConnected(), 20000);
        return open(launcher, RMainMenuActivity.class);
    }
}
