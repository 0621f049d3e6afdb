/*
 * Runs the main tabbed screen for talking to a HART device through a HartController. onCreate
 * creates and starts the controller with the activity's handler, registers its decoder as the
 * application config and restores the last polling address; onDestroy stops it. Commands and polls
 * run as HartCommandTask and PollingTask on ThreadPools.singlePool(). Each task resets decoder
 * state, sends, then checks isResponseReady every 100 ms up to a cap, and posts a negative outcome
 * to the handler as a Message. onResult turns result codes into the next step (finish, restart the
 * screen, poll again or send a command), while saving checks buildPendingMessage, copies the
 * device data into a HartDeviceData with buildRecord and stores it through HartDeviceDao.
 */
package cn.ixbenix.instrument.hart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixbenix.instrument.bluetooth.common.util.BaseUIUtil;
import cn.ixbenix.instrument.hart.db.HartDeviceDao;
import cn.ixbenix.instrument.hart.db.HartDeviceData;
import cn.ixbenix.instrument.hart.protocol.HartController;
import cn.ixbenix.instrument.hart.protocol.HartDevice;
import cn.ixbenix.instrument.hart.protocol.HartFrameProcessor;
import cn.ixbenix.instrument.hart.protocol.HartUtil;
import cn.ixbenix.instrument.hart.protocol.SensorTypes;
import cn.ixbenix.instrument.hart.protocol.ThreadPools;

import java.util.Timer;
import java.util.TimerTask;

public class MainMenuActivity extends BaseMainMenuActivity implements View.OnClickListener {
    private String tag = "MainMenuActivity";
    /**
     * fragmentClasses, pageIcons and pageTitles are parallel arrays: tab i uses entry i of each,
     * so all three must keep the same length and order.
     */
    private Class[] fragmentClasses = {
        FragmentPage1.class,FragmentPage2.class,FragmentPage3.class,FragmentPage4.class
    };
    private int[] pageIcons = {
            R.drawable.main_menu_1_icon,
            R.drawable.main_menu_2_icon,
            R.drawable.main_menu_3_icon,
            R.drawable.main_menu_4_icon
    };
    private int[] pageTitles = {
            R.string.hart_main_1_title,
            R.string.hart_main_2_title,
            R.string.hart_main_3_title,
            R.string.hart_main_4_title
    };
    /**
     * Created in onCreate; getHart and both task classes go through it, so it must exist before
     * any of them runs.
     */
    HartController hartManager;

    /**
     * Returns an empty string when the current device can be saved. A "Pending" state, compared
     * ignoring case, is checked before a negative rangeUnitsCode, and only the first reason found is
     * reported.
     */
    private String buildPendingMessage() {
        String errorMessage = "";
        if ("Pending".equalsIgnoreCase(getHart().getHartData().finalAssemblyNumber)) {
            errorMessage = getString(R.string.hart_capture_status_pending, getString(R.string.hart_main_3_title), getString(R.string.hartJournalContent));
        } else if (getHart().getHartData().rangeUnitsCode < 0) {
            errorMessage = getString(R.string.hart_capture_status_pending, getString(R.string.hart_main_4_title), getString(R.string.hartSensorType));
        }
        return errorMessage;
    }

    @Override
    public void saveRecord() {
        // A non-empty reason blocks the save and is shown in an alert instead.
        String errorReason = buildPendingMessage();
        if (errorReason.length() > 0) {
            BaseUIUtil.showAlert(getString(cn.ixbenix.instrument.bluetoothcommon.R.string.dialog_title), errorReason, this);
            return;
        }
        HartDeviceDao mDao = HartDeviceDao.getInstance(activity);

        HartDeviceData data = buildRecord();
        // Inserts only when the DAO counts no duplicate of the new record; the toast and the list
        // screen follow either way.
        if (mDao.countDuplicates(data) == 0) {
            mDao.insert(data);
            Log.i(tag, "===Insert to table");
        }
        android.widget.Toast.makeText(this, getString(R.string.hart_list_toast_added), Toast.LENGTH_SHORT).show();
        openRecords();
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // Fetches a result after a 1000 ms delay, waiting for a reply only when connected is true.
        PollingTask pollingTask = new PollingTask(handler, connected, 1000);
        pollingTask.executeOnExecutor(ThreadPools.singlePool());
    }
    @Override
    public void toggleLoopPower() {
        // The message is chosen from the power state before the flip below. The desired state in
        // getBoxStatus is set to the opposite of getBoxInfo's current state before the user
        // answers.
        int messageId = getHart().getBoxInfo().isPowerOn() ? R.string.hart_main_message3 : R.string.hart_main_message5;
        getHart().getBoxStatus().setPowerOn(!getHart().getBoxInfo().isPowerOn());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(cn.ixbenix.instrument.bluetoothcommon.R.string.dialog_title);
        builder.setMessage(messageId);

        builder.setPositiveButton(cn.ixbenix.instrument.bluetoothcommon.R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marks the screen as waiting, then sends command 404 as a HartCommandTask that
                // waits for a reply.
                MainMenuActivity.this.waiting = true;
                MainMenuActivity.this.sendCommand(404);
            }
        });

        builder.setNegativeButton(cn.ixbenix.instrument.bluetoothcommon.R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
    @Override
    public void openRecords() {
        Intent intent = new Intent(this, HartDeviceListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.fade_out);

    }
    /**
     * Returns the controller's decoder, which holds the device data, box info and response flags
     * read throughout this class.
     */
    public HartFrameProcessor getHart(){
        return hartManager.getDecoder();
    }
    public int[] getPageIcons(){
        return pageIcons;
    }

    /**
     * Copies the current device's fields into a new record for saving. It reads the device through
     * HartApplication's config, which onCreate sets to this controller's decoder. A null
     * descriptor is stored as an empty string.
     */
    public HartDeviceData buildRecord(){
        HartDeviceData data=new HartDeviceData();
        HartDevice hart = HartApplication.getInstance().getConfig().getHartData();
        data.setDeviceName(hart.manufacturer+" "+hart.deviceModel);
        data.setTag(hart.deviceId);
        data.setErrorMessage(hart.tag);
        data.setQvStatus(hart.hartRevision);
        data.setDeviceVariant(hart.requestPreambles);
        data.setQvUnit(hart.deviceRevision);
        data.setConfigCode(hart.softwareRevision);
        data.setPollAddress(hart.hardwareRevisionByte);
        data.setSummary(hart.getDateString());
        data.setExtraInfo(hart.descriptor==null?"":hart.descriptor);
        data.setTvCode(hart.writeProtectCode);
        data.setStatusText(hart.statusText);
        data.setState(hart.finalAssemblyNumber);
        data.setComment(hart.comment);
        data.setPvDescription(HartUtil.describeValue(hart.sensorUnitCode, hart.deviceType));
        data.setSv(hart.sv);
        data.setPv(hart.pv);
        data.setTv(hart.tv);
        data.setSvDescription(HartUtil.describeValue(hart.rangeUnitsCode, hart.deviceType));
        data.setQv(hart.qv);
        data.setLoopCurrent(hart.loopCurrent);
        data.setUpperLimit(hart.upperLimitValue);

        // The name tables are indexed by transferFunction and alarmSelectionCode only after the
        // matching validity check passes.
        if(hart.isSvValid()){
            data.setSvStatusText(getString(HartLookupTables.transferFunctionNames[hart.transferFunction]));
        }
        if(hart.isPvValid()){
            data.setPvStatusText(getString(HartLookupTables.alarmSelectionNames[hart.alarmSelectionCode]));
        }
        data.setFrame(HartUtil.describeFrame(getHart(),true));
        data.setSensorKind(SensorTypes.describeSensorKind(hart, this));
        data.setPvMin(hart.pvMin);
        data.setTvMin(hart.tvMin);
        data.setManufacturer(hart.manufacturer);
        data.setModel(hart.deviceModel);
        data.setDeviceType(hart.deviceType);
        data.setPollingAddress(getHart().getPollingAddress());
        data.setUpperRange(hart.upperRangeValue);
        data.setLowerRange(hart.lowerRangeValue);
        data.setDamping(hart.damping);
        data.setPercentRange(hart.percentOfRange);
        data.setSensorLowerLimit(hart.lowerSensorLimit);
        data.setMinSpan(hart.minimumSpan);
        data.setSensorSerial(hart.sensorSerialNumber);
        return data;
    }
    /**
     * Closes this screen now and relaunches it with the same intent after 3000 ms, using request
     * code 5. The relaunch runs on the Timer's thread, which then ends.
     */
    public void restartMenu(){
        finish();
        final Timer timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent intent =new Intent(getIntent());
                startActivityForResult(intent,5);
                timer.cancel();
            }
        },3000);
    }
    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hartManager= new HartController();
        // loadModes runs only when start reports success; the decoder is registered with
        // HartApplication either way.
        if(hartManager.start(getHandler())){
            hartManager.loadModes();
        }
        HartApplication.getInstance().setConfig(hartManager.getDecoder());

        hartManager.getDecoder().clearResponseFlags();
        // The polling address last stored by HartUtil is applied to the decoder and then saved
        // again.
        int lastPollingAddress= HartUtil.loadLastPollingAddress(this);
        hartManager.getDecoder().setPollingAddress(lastPollingAddress);
        hartManager.getDecoder().savePollingAddress();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuHidden=true;
        getMenuInflater().inflate(R.menu.hart_main_menu, menu);
        MenuItem itemReconnect=menu.findItem(R.id.action_reconnect);
        // The reconnect item is shown only when the application supports reconnecting.
        if(HartApplication.getInstance().supportsReconnect()){
            itemReconnect.setVisible(true);
        }else{
            itemReconnect.setVisible(false);
        }
        MenuItem itemSetting=menu.findItem(R.id.action_set);
        // The settings item appears only once the box has answered, and its icon then shows the
        // power state: blue when on, grey when off. The polling item below appears only after
        // command zero has been received. Both reflect the state at the moment the menu is built.
        if(!getHart().isBoxResponseFlag()){
            itemSetting.setVisible(false);
        }else {
            itemSetting.setVisible(true);
            itemSetting.setIcon(getHart().getBoxInfo().isPowerOn() ? R.drawable.blue_power : R.drawable.grey_power);
        }
        MenuItem itemPolling=menu.findItem(R.id.action_polling);
        if(!getHart().isCommandZeroReceived()){
            itemPolling.setVisible(false);
        }else{
            itemPolling.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Stops the controller before the base class tears the activity down.
        hartManager.stop();
        super.onDestroy();
    }

    @Override
    public int getDefaultResult(){
        // Always returns a negative code with a matching toast: -3 when loop power is on, -1
        // otherwise. In onResult, -3 leads to a restart and -1 matches no branch.
        int errorCode= 0;
        if(getHart().getBoxInfo().isPowerOn()){
            Toast.makeText(activity,getString(R.string.hart_main_message4),Toast.LENGTH_LONG).show();
            errorCode=-3;
        }else {
            Toast.makeText(activity, getString(R.string.hart_main_message2), Toast.LENGTH_LONG).show();
            errorCode=-1;
        }
        return errorCode;
    }

    @Override
    public void onResult(int result){
        // -2 finishes with a result. -3 waits 1000 ms before restartMenu, which waits another 3000
        // ms, so the screen reopens about 4 s later. Any other negative code is ignored. 0 starts
        // a waiting poll after 1000 ms, and a positive value is sent as that command number and
        // waited for.
        if(result<0) {
            if (result == -2) {
                finishWithResult();
            } else if (result == -3) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainMenuActivity.this.restartMenu();
                    }
                }, 1000);
            }
        }else {
            // 重新开始监听
            if(result==0) {
                PollingTask pollingTask = new PollingTask(handler, true, 1000);
                pollingTask.executeOnExecutor(ThreadPools.singlePool());
            }else{
                HartCommandTask task = new HartCommandTask(handler, result, true);
                task.executeOnExecutor(ThreadPools.singlePool());
            }
        }
    }
    @Override
    public void sendCommand(int command){
        // Always waits for a reply, and sends with no initial sleep because the constructor leaves
        // delayMs at -1.
        HartCommandTask mTask=new HartCommandTask(handler,command, true);
        mTask.executeOnExecutor(ThreadPools.singlePool());
    }




    /**
     * Sends one command to the device and, when waitForResult is true, waits for the decoder to
     * report a reply, returning 0 for success, -1 for a send failure and -2 for a timeout.
     */
    public class HartCommandTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Holds the controller's error code when sending fails and stays -1 on a timeout, so the
         * handler receives {command, >0} for a send failure and {command, -1} for no reply.
         */
        int errorCode = -1;
        private boolean waitForResult = false;
        /**
         * Never assigned in this class, so HartCommandTask never sleeps before sending.
         */
        private int delayMs = -1;
        private Handler handler;
        private int command;

        public HartCommandTask(Handler handler1, int command, boolean waitForResult) {
            handler=handler1;
            this.command = command;
            this.waitForResult = waitForResult;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // This local is the task's result and shadows the errorCode field, which onPostExecute
            // reads.
            int errorCode = 0;
            if (delayMs > 0) {
                SystemClock.sleep(delayMs);
            }
            hartManager.getDecoder().resetState();
            int error = hartManager.sendCommand(command);
            // A positive return from sendCommand means the send failed; the task then returns -1
            // and skips the wait.
            if (error > 0) {
                if (enabled)
                    Log.i(tag, "execHartCommand: Failed to send for command:" + command);
                this.errorCode = error;
                errorCode = -1;
            } else {
                if (!waitForResult) {
                    if (enabled)
                        Log.i(tag, "execHartCommand: Success to send for command:" + command);
                    errorCode = 0;
                } else {
                    // 轮询等待
                    int maxWait = 26;
                    if (enabled) {
                        maxWait = 56;
                    }
                    int i = 0;
                    // Sleeps 100 ms per check and stops on a reply, when isBusy() is true, or
                    // after maxWait + 1 sleeps because of <=: 27 sleeps, about 2.7 s, or 57, about
                    // 5.7 s, when logging is enabled.
                    while (!hartManager.getDecoder().isResponseReady() && i <= maxWait && !isBusy()) {
                        SystemClock.sleep(100);
                        ++i;

                    }
                    if (enabled)
                        Log.i(tag, "execHartCommand:retryCount is :" + i);
                    // Checked again because the loop may also have ended on isBusy() or on the
                    // count.
                    if (hartManager.getDecoder().isResponseReady()) {
                        errorCode = 0;
                    } else {
                        errorCode = -2;
                        // give a late reply a moment, then let the next command go out
                        hartManager.getDecoder().pollHart();
                    }
                }
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Failures reach the handler as PollingTask's do, with obj = {command, errorCode}.
            if (result < 0) {
                Message message = new Message();
                message.what = result;
                message.obj = new Integer[]{command, errorCode};
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Follows the same wait-and-report scheme as HartCommandTask, but asks the controller for a
     * result with fetchResult instead of sending a command, and can sleep delayMs first.
     */
    public class PollingTask extends AsyncTask<Void, Void, Integer> {
        int errorCode = -1;
        private boolean waitForResponse = false;
        private int delayMs = -1;
        private Handler handler;

        public PollingTask(Handler handler1, boolean response, int delayMs) {
            handler = handler1;
            waitForResponse = response;
            this.delayMs = delayMs;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int errorCode = 0;
            if (delayMs > 0) {
                // With the 1000 ms delay used by onConnectionChanged and onResult, this sleep is
                // added to the wait below.
                SystemClock.sleep(delayMs);
            }
            hartManager.getDecoder().resetState();
            int error = hartManager.fetchResult();
            if (error > 0) {
                this.errorCode = error;
                errorCode = -1;
            } else {
                if (!waitForResponse) {
                    errorCode = 0;
                } else {
                    // 轮询等待
                    int maxWait = 26;
                    if (enabled)
                        maxWait = 76;
                    int i = 0;
                    // Up to 27 sleeps of 100 ms, about 2.7 s, or 77, about 7.7 s, when enabled;
                    // with a 1000 ms initial delay, -2 comes at most about 3.7 s or 8.7 s after
                    // the task starts.
                    while (!hartManager.getDecoder().isResponseReady() && i <= maxWait && !isBusy()) {
                        SystemClock.sleep(100);
                        ++i;

                    }
                    if (enabled)
                        Log.i(tag, "PollingTask retryCount is :" + i);
                    if (hartManager.getDecoder().isResponseReady()) {
                        errorCode = 0;
                        if (enabled)
                            Log.i(tag, "Polling success, retryCount is " + i);
                    } else {
                        if (enabled)
                            Log.i(tag, "Polling expired, retryCount is " + i);
                        // 没有回应
                        errorCode = -2;
                        hartManager.getDecoder().pollHart();
                    }
                }
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result < 0) {
                Message message = new Message();
                message.what = result;
                // No command number applies to a poll, so 0 fills that slot.
                message.obj = new Integer[]{0, errorCode};
                handler.sendMessage(message);
            }
        }
    }
    @Override
    public Class[] getFragmentClasses() {
        return fragmentClasses;
    }
    @Override
    protected View createTabIndicator(int i){
        // Builds the tab view for index i, which must lie within the four-entry icon and title
        // arrays, from 0 to 3.
        View item= inflater.inflate(R.layout.hart_tab_item, null);
        ((ImageView)item.findViewById(R.id.menu_icon)).setImageResource(getPageIcons()[i]);
        ((TextView)item.findViewById(R.id.menu_title)).setText(getTabTitleIds()[i]);

        return item;
    }
    @Override
    public int[]  getTabTitleIds(){
        return pageTitles;
    }
}
