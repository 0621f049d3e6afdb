/*
 * Builds a resumed Robolectric activity and shows the busy dialog on it through
 * UiHelper.showBusyDialog. It then checks that the dialog's message view shows the busyMessage
 * string. It also checks that dismissing the dialog leaves its dotAnimator not started.
 */
package cn.ixbenix.instrument.hart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.ixbenix.instrument.hart.IdRes;
import cn.ixbenix.instrument.hart.StringRes;
import cn.ixbenix.instrument.hart.protocol.UiHelper;

/** The busy dialog every screen shows while a command is out. */
@RunWith(RobolectricTestRunner.class)
public class ProgressRulesTest {
    @Test
    public void busyDialogShowsItsTextAndStopsWhenDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The cast fails the test with a ClassCastException if showBusyDialog returns a dialog of
        // any other type.
        HartProgressDialog dialog = (HartProgressDialog) UiHelper.showBusyDialog(activity);
        assertEquals(activity.getString(StringRes.busyMessage),
                ((TextView) dialog.findViewById(IdRes.messageText)).getText().toString());
        dialog.dismiss();
        assertFalse(dialog.dotAnimator.isStarted());
    }
}
