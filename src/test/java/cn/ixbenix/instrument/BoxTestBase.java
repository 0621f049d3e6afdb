package cn.ixbenix.instrument;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.ixbenix.instrument.ble.operator.ConnectActivity;
import cn.ixbenix.instrument.ble.operator.RMainMenuActivity;
import cn.ixbenix.instrument.bluetoothcommon.BluetoothManager2;
import cn.ixbenix.instrument.hart.protocol.ThreadPools;
import standin.HartBoxStandIn;

/** A run with the stand-in box placed and the launcher started; connect() opens the main menu. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxTestBase {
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
        if (menu != null) {
            menu.pause().stop().destroy();
        }
        // what the menu still has queued runs out before the next run starts
        ThreadPools.singlePool().submit(() -> { }).get(20, TimeUnit.SECONDS);
        HostRun.idleFor(100);
    }

    /** Connects and waits until tab 1 has identified the instrument and read its tag. */
    protected RMainMenuActivity connect() {
        menu = HostRun.connect(launcher);
        HostRun.idleUntil(() -> menu.get().getHart().getHartData().errorMessage != null, 15000);
        return menu.get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The intent the activity started last, taken off its list. */
    protected static Intent started(Activity activity) {
        HostRun.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        return shadowOf(activity).getNextStartedActivity();
    }
}
