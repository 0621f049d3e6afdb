/*
 * Drives one full start of the app under Robolectric and saves a PNG after each stage. The stages
 * are the connect screen, the scan list once the box shows up, and the main menu once it has a tag
 * and a nonzero PV. HostRun moves each activity between foreground and background as Android
 * would. The test disconnects and drains at the end so no queued work spills into another run.
 */
package cn.ixbenix.instrument;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import cn.ixbenix.instrument.ble.operator.ConnectActivity;
import cn.ixbenix.instrument.ble.operator.R;
import cn.ixbenix.instrument.ble.operator.RMainMenuActivity;
import cn.ixbenix.instrument.bluetoothcommon.BluetoothManager2;
import cn.ixbenix.instrument.hart.IdRes;
import cn.ixbenix.instrument.hart.actDiscoveryBLE;

/**
 * Starts the app under Robolectric with the stand-in box and leaves screenshots in target/:
 * the connect screen, the scan list and the main menu after connecting.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Placing the box also enables the shadow Bluetooth adapter and sets the frame timing, so
        // it comes before any activity is built.
        HostRun.placeBox(HostRun.MAC, "HARTBox-01");
        ActivityController<ConnectActivity> launcher = Robolectric.buildActivity(ConnectActivity.class).setup();
        screenshot(launcher.get(), "target/start-1-connect.png");

        launcher.get().findViewById(R.id.scan_button).performClick();
        ActivityController<actDiscoveryBLE> list = HostRun.open(launcher, actDiscoveryBLE.class);
        ListView rows = list.get().findViewById(IdRes.DEVICE_LIST);
        // Waits up to 15 s for more than two rows; the click then takes position 1, the second
        // row.
        HostRun.idleUntil(() -> rows.getChildCount() > 2, 15000);
        screenshot(list.get(), "target/start-2-scan.png");
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Confirms the dialog the row click opens; close then hands the list's result back to the
        // launcher and resumes it.
        HostRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        HostRun.close(launcher, list);

        RMainMenuActivity menu = HostRun.open(launcher, RMainMenuActivity.class).get();
        // Waits up to 20 s for the tag and for the PV text to leave its 0.000 start; idleFor then
        // lets pending frames draw.
        HostRun.idleUntil(() -> menu.getHart().getHartData().tag != null
                && !((TextView) menu.findViewById(R.id.pv_value)).getText().toString().startsWith("0.000"), 20000);
        HostRun.idleFor(500);
        screenshot(menu, "target/start-3-menu.png");
        // Disconnecting and draining finish the run's background work before the test returns.
        BluetoothManager2.getInstance().disconnect();
        HostRun.drain();
    }

    static void screenshot(Activity activity, String file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor is measured and laid out at the display size so the bitmap covers the whole
        // screen.
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // target/ must already exist or FileOutputStream throws. The quality of 100 has no effect
        // on PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
