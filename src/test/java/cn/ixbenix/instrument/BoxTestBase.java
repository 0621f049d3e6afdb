/*
 * Base for tests that need a connected main menu. Each run places a HartBoxStandIn and starts the
 * launcher, and connect() walks from scanning to the menu. The helpers find and tap parameter rows
 * by their title string id, switch tabs while waiting for the box to see given commands, and
 * collect the intents the menu starts. After each run the link is closed and the queued work
 * drained.
 */
package cn.ixbenix.instrument;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.ixbenix.instrument.ble.operator.ConnectActivity;
import cn.ixbenix.instrument.ble.operator.RMainMenuActivity;
import cn.ixbenix.instrument.bluetoothcommon.BluetoothManager2;
import cn.ixbenix.instrument.hart.IdRes;
import cn.ixbenix.instrument.hart.param.HartParamItem;
import standin.HartBoxStandIn;

/** A run with the stand-in box placed and the launcher started; connect() opens the main menu. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxTestBase {
    /**
     * Created anew before each test; showTab clears box.commands and waits for the given numbers
     * to appear in it.
     */
    protected HartBoxStandIn box;
    protected ActivityController<ConnectActivity> launcher;
    protected ActivityController<RMainMenuActivity> menu;

    @Before
    public void placeBox() {
        box = HostRun.placeBox(HostRun.MAC, "HARTBox-01");
        launcher = Robolectric.buildActivity(ConnectActivity.class).setup();
    }

    @After
    public void disconnect() throws Exception {
        BluetoothManager2.getInstance().disconnect();
        // what the menu still has queued runs out before the next run starts
        HostRun.drain();
    }

    /** Connects and waits until tab 1 has identified the instrument and read its tag. */
    protected RMainMenuActivity connect() {
        // HostRun.connect fails with an assertion if any step times out; the tag wait here allows
        // up to 15 s after the menu opens.
        menu = HostRun.connect(launcher);
        HostRun.idleUntil(() -> menu.get().getHart().getHartData().tag != null, 15000);
        return menu.get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row of the visible tab that shows the value resId names. */
    protected static HartParamItem item(RMainMenuActivity m, int resId) {
        return (HartParamItem) rows(m).getAdapter().getItem(position(m, resId));
    }

    /** Taps that row. */
    protected static HartParamItem row(RMainMenuActivity m, int resId) {
        int i = position(m, resId);
        // Calls the list's click listener directly with no view, then re-reads the item, whose
        // value or state the tap may have changed.
        rows(m).getOnItemClickListener().onItemClick(rows(m), null, i, i);
        return item(m, resId);
    }

    private static ListView rows(RMainMenuActivity m) {
        return m.findViewById(IdRes.param_list);
    }

    private static int position(RMainMenuActivity m, int resId) {
        // Searches from the end, so when two rows share a string id the last one is used. No match
        // throws an AssertionError naming the id.
        for (int i = rows(m).getAdapter().getCount() - 1; i >= 0; i--) {
            if (((HartParamItem) rows(m).getAdapter().getItem(i)).getResId() == resId) {
                return i;
            }
        }
        throw new AssertionError("no row " + resId);
    }

    protected void showTab(RMainMenuActivity m, int tab, int... commands) {
        // Clearing first means only commands sent after the tab switch count. With no commands
        // given, the wait ends at once and leaves only the 300 ms pause.
        box.commands.clear();
        ((android.widget.TabHost) m.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        HostRun.idleUntil(() -> {
            for (int c : commands) {
                if (!box.commands.contains(c)) {
                    return false;
                }
            }
            return true;
        }, 10000);
        HostRun.idleFor(300);
    }

    protected Intent opened(RMainMenuActivity m) {
        // Pausing and resuming the menu takes it through the background and back, as when the
        // started screen closes.
        Intent intent = started(m);
        menu.pause().resume();
        return intent;
    }

    /** Taps the row of the visible tab and brings up the screen it starts. */
    protected <T extends Activity> ActivityController<T> openRow(int resId, Class<T> type) {
        row(menu.get(), resId);
        return HostRun.open(menu, type);
    }

    /** The intent the activity started last, taken off its list. */
    protected static Intent started(Activity activity) {
        // Waits up to 5 s. getNextStartedActivity then removes the intent, so a second call sees
        // the next one.
        HostRun.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        return shadowOf(activity).getNextStartedActivity();
    }
}
