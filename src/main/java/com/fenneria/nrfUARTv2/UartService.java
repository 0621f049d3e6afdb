/*
 * Bound service that holds one BLE GATT connection and reports its events to the app through
 * LocalBroadcastManager. Clients bind through LocalBinder, call initialize to get the adapter,
 * then call connect with an address. The GATT callback tracks connectionState, schedules service
 * discovery, and on discovery records the first service that ServiceUuid recognizes as
 * uartProfile. enableTxNotification and writeRxCharacteristic then look up that profile's notify
 * and write characteristics. Incoming notifications and reads are rebroadcast with the
 * characteristic bytes as an extra. Certain failure statuses trigger a cache refresh and one
 * automatic reconnect to the address given to setReconnectAddress.
 */
package com.fenneria.nrfUARTv2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ble.uuid.ServiceUuid;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.UUID;

public class UartService extends Service {
    /**
     * Found by mapping a discovered service UUID through ServiceUuid. It supplies the service,
     * notify and write UUIDs, and it is never reset to null once set, not even by closeGatt.
     */
    private ServiceUuid uartProfile;
    private String lastStatus;
    private boolean serviceReady;
    public static final UUID TX_POWER_SERVICE_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
     * to it turns on notifications at the device.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID CUSTOM_SERVICE_UUID = UUID.fromString("00006958-0000-1000-8000-00805f9b34fb");
    private static final String TAG = UartService.class.getSimpleName();
    private final BluetoothGattCallback gattCallback;
    private final IBinder binder;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothManager bluetoothManager;
    /**
     * Holds one of the BluetoothProfile STATE_ values. While it is STATE_CONNECTING, connect
     * refuses new attempts, and delayed discovery runs only while it is STATE_CONNECTED.
     */
    private int connectionState;
    /**
     * Address of the current bluetoothGatt. connect reuses the existing GATT only when the same
     * address is requested without autoConnect.
     */
    private String deviceAddress;
    private int discoveryRetries;
    private String reconnectAddress;
    /**
     * Counts automatic reconnects since setReconnectAddress; the failure path allows only one.
     */
    private int reconnectAttempts;

    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // The raw characteristic bytes travel as the EXTRA_DATA extra, so receivers read them as a
        // byte array.
        intent.putExtra("com.fenneria.nrfUART.EXTRA_DATA", characteristic.getValue());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private boolean refreshDeviceCache(final BluetoothGatt bluetoothGatt) {
        try {
            // refresh is not part of the public BluetoothGatt API, so it is looked up by
            // reflection. If the lookup fails, it throws and ends in the catch, which returns
            // false.
            final Method method = bluetoothGatt.getClass().getMethod("refresh");
            if (method != null) {
                final boolean refreshed = (Boolean)method.invoke(bluetoothGatt);
                // Blocks the calling thread for half a second after the refresh before returning
                // its result.
                SystemClock.sleep(500L);
                return refreshed;
            }
            Log.i(UartService.TAG, "===refreshDeviceCache localMethod NOT found ");
            return false;
        }
        catch (Throwable ex) {
            Log.e(UartService.TAG, "An exception occured while refreshing device", ex);
            return false;
        }
    }

    private void logError(final String msg) {
        Log.e(UartService.TAG, msg);
    }

    /**
     * Releases the GATT client and resets the address and state, so the next connect builds a new
     * connection. With no GATT, it only marks the state disconnected.
     */
    public void closeGatt() {
        if (this.bluetoothGatt == null) {
            this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
            return;
        }
        Log.w(UartService.TAG, "mBluetoothGatt closed");
        this.discoveryRetries = 0;
        this.deviceAddress = null;
        if (this.bluetoothGatt != null) {
            this.bluetoothGatt.close();
            Log.w(UartService.TAG, "mBluetoothGatt closed,set to NULL ");
            this.bluetoothGatt = null;
        }
        this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Returns true when an attempt was started, not when it completes; ACTION_GATT_CONNECTED
     * reports completion later. Returns false for no adapter, a null address, an attempt already
     * connecting, a refused reuse, or an unknown device.
     */
    public boolean connect(final String deviceAddress, final boolean autoConnect) {
        Log.i(UartService.TAG, "try connect\uff1a" + deviceAddress + " autoConnect: " + autoConnect + "--------------.");
        if (this.bluetoothAdapter == null || deviceAddress == null) {
            Log.w(UartService.TAG, "connect BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // New calls stay refused until a callback or closeGatt moves the state away from
        // STATE_CONNECTING.
        if (this.connectionState == BluetoothProfile.STATE_CONNECTING) {
            return false;
        }
        else if (deviceAddress.equals(this.deviceAddress) && this.bluetoothGatt != null && !autoConnect) {
            Log.i(UartService.TAG, "Try to use an exist mBluetoothGatt for connection.");
            this.connectionState = BluetoothProfile.STATE_CONNECTING;
            if (this.bluetoothGatt.connect()) {
                this.connectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            }
            // A refused attempt leaves nothing pending, so a later connect() is not refused.
            this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
            return false;
        }
        else {
            final BluetoothDevice remoteDevice = this.bluetoothAdapter.getRemoteDevice(deviceAddress);
            if (remoteDevice != null) {
                // From Android M, the LE transport is requested explicitly so that dual-mode
                // devices are reached over LE rather than classic Bluetooth.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.bluetoothGatt = remoteDevice.connectGatt(this, autoConnect, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
                else {
                    this.bluetoothGatt = remoteDevice.connectGatt(this, autoConnect, this.gattCallback);
                }
                Log.d(UartService.TAG, "Try  a new connection.");
                this.deviceAddress = deviceAddress;
                this.connectionState = BluetoothProfile.STATE_CONNECTING;
                if (autoConnect) {
                    // A caller asking for autoConnect gets a wait broadcast at once. The reconnect
                    // path in the callback also passes autoConnect true and then sends the same
                    // broadcast itself.
                    this.broadcastAction("com.fenneria.nrfUART.RECONNECT_PLS_WAIT");
                }
                return true;
            }
            else {
                Log.w(UartService.TAG, "Device not found.  Unable to connect.");
                return false;
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return this.binder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Unbinding drops the connection entirely, so a client must bind and connect again.
        this.closeGatt();
        return super.onUnbind(intent);
    }

    /**
     * Asks for a disconnect and returns at once. The GATT client is closed later, when
     * onConnectionStateChange reports the disconnected state.
     */
    public boolean disconnect() {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            Log.w(UartService.TAG, "disconnect BluetoothAdapter not initialized");
            this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
            return false;
        }
        this.bluetoothGatt.disconnect();
        return true;
    }

    /**
     * Any missing piece (no GATT, or no recognized profile, service or notify characteristic) is
     * reported with a DEVICE_DOES_NOT_SUPPORT_UART broadcast rather than an exception.
     */
    public void enableTxNotification() {
        if (this.bluetoothGatt == null) {
            this.logError("mBluetoothGatt null " + this.bluetoothGatt);
            this.broadcastAction("com.fenneria.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        // If onServicesDiscovered has not set uartProfile, this scans the cached services instead,
        // and the first service that ServiceUuid recognizes wins.
        if (this.uartProfile == null) {
            Log.i(UartService.TAG, "mBluetoothGatt : " + this.bluetoothGatt + " Services size:" + this.bluetoothGatt.getServices().size());
            final Iterator<BluetoothGattService> iterator = this.bluetoothGatt.getServices().iterator();
            while (iterator.hasNext()) {
                final BluetoothGattService bluetoothGattService = iterator.next();
                if (ServiceUuid.fromServiceUuid(bluetoothGattService.getUuid()) != null) {
                    this.uartProfile = ServiceUuid.fromServiceUuid(bluetoothGattService.getUuid());
                    break;
                }
            }
        }
        if (this.uartProfile == null) {
            this.logError("Not found bluetooth service, Pls wait and try again ");
            this.broadcastAction("com.fenneria.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        final BluetoothGattService service = this.bluetoothGatt.getService(this.uartProfile.getServiceUuid());
        if (service == null) {
            this.logError("enableTXNotification Rx service not found!");
            this.broadcastAction("com.fenneria.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(this.uartProfile.getNotifyUuid());
        if (characteristic == null) {
            this.logError("Tx charateristic not found!");
            this.broadcastAction("com.fenneria.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        // setCharacteristicNotification only enables local delivery. The descriptor write is what
        // asks the device to send notifications, and its outcome arrives in onDescriptorWrite.
        this.bluetoothGatt.setCharacteristicNotification(characteristic, true);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UartService.CLIENT_CONFIG_DESCRIPTOR_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (this.bluetoothGatt != null) {
                this.bluetoothGatt.writeDescriptor(descriptor);
            }
        }
        else {
            // When the descriptor is missing, a local one is attached and nothing is written, so
            // the device is not asked to notify.
            characteristic.addDescriptor(new BluetoothGattDescriptor(UartService.CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_READ));
            this.logError("descriptor is null!");
        }
    }

    /**
     * Must succeed before connect, disconnect or writeRxCharacteristic, each of which returns
     * false while bluetoothAdapter is null. The manager is fetched once and cached, but the
     * adapter is fetched on every call.
     */
    public boolean initialize() {
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager)this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.bluetoothManager == null) {
                Log.e(UartService.TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            Log.e(UartService.TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Arms the single automatic reconnect used after the failure statuses in
     * onConnectionStateChange; passing null disables it.
     */
    public void setReconnectAddress(final String reconnectAddress) {
        this.reconnectAddress = reconnectAddress;
        this.reconnectAttempts = 0;
    }

    /**
     * Returns the result of writeCharacteristic, where true means the write was started, not that
     * the device received it.
     */
    public boolean writeRxCharacteristic(final byte[] value) {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            Log.w(UartService.TAG, "writeRXCharacteristic BluetoothAdapter not initialized,mBluetoothAdapter is null :" + (this.bluetoothAdapter == null) + " mBluetoothGatt is null:" + (this.bluetoothGatt == null));
            return false;
        }
        // Same profile lookup as in enableTxNotification, but failures return false and the write
        // UUID is used.
        if (this.uartProfile == null) {
            Log.i(UartService.TAG, "mBluetoothGatt : " + this.bluetoothGatt + " Services size:" + this.bluetoothGatt.getServices().size());
            final Iterator<BluetoothGattService> iterator = this.bluetoothGatt.getServices().iterator();
            while (iterator.hasNext()) {
                final BluetoothGattService bluetoothGattService = iterator.next();
                if (ServiceUuid.fromServiceUuid(bluetoothGattService.getUuid()) != null) {
                    this.uartProfile = ServiceUuid.fromServiceUuid(bluetoothGattService.getUuid());
                    break;
                }
            }
        }
        if (this.uartProfile == null) {
            this.logError("Bluetooth service is not available now, pls wait a moment and try again. ");
            this.broadcastAction("com.fenneria.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }
        final BluetoothGattService service = this.bluetoothGatt.getService(this.uartProfile.getServiceUuid());
        if (service == null) {
            this.logError("=====Rx service not available for iVS!");
            this.broadcastAction("com.fenneria.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(this.uartProfile.getWriteUuid());
        if (characteristic == null) {
            this.logError("====Rx charateristic not found!");
            this.broadcastAction("com.fenneria.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }
        characteristic.setValue(value);
        return this.bluetoothGatt.writeCharacteristic(characteristic);
    }

    public UartService() {
        this.serviceReady = true;
        this.binder = new LocalBinder();
        this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
        this.reconnectAttempts = 0;
        this.lastStatus = null;
        this.discoveryRetries = 0;
        this.gattCallback = new BluetoothGattCallback() {
            // new Handler() binds to the Looper of the thread that constructs the service, which
            // for services is the main thread. Delayed discovery therefore runs there rather than
            // on the thread that delivers GATT callbacks.
            private final Handler handler = new Handler();

            // Runs after the delay only if the link is still marked connected, so a disconnect
            // during the wait skips discovery.
            private void discoverServicesDelayed(final BluetoothGatt bluetoothGatt) {
                if (bluetoothGatt != null && UartService.this.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(UartService.TAG, "Starting service discovery after delay");
                    final boolean discoverServices = bluetoothGatt.discoverServices();
                    Log.i(UartService.TAG, "discoverServices() result: " + discoverServices);
                }
            }

            private void scheduleDiscovery(final BluetoothGatt bluetoothGatt) {
                // Each call cancels any pending discovery. For example, a connect followed by an
                // MTU change yields one discovery, 1500 ms after the later event.
                this.handler.removeCallbacksAndMessages(null);
                this.handler.postDelayed(() -> this.discoverServicesDelayed(bluetoothGatt), 1500L);
            }

            @Override
            public void onCharacteristicChanged(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic) {
                // Notifications and successful reads share the same data broadcast, so receivers
                // cannot tell them apart.
                UartService.this.broadcastCharacteristic("com.fenneria.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic, final int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    UartService.this.broadcastCharacteristic("com.fenneria.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
                }
            }

            @Override
            public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, final int status, final int newState) {
                Log.i(UartService.TAG, "onConnectionStateChange received status: " + status + " new state is " + newState + " " + bluetoothGatt.getDevice().getAddress());
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.i(UartService.TAG, "Connected to GATT server. gatt is " + bluetoothGatt + " mConnectionState:" + UartService.this.connectionState);
                        if (UartService.this.connectionState != BluetoothProfile.STATE_CONNECTED) {
                            UartService.this.connectionState = BluetoothProfile.STATE_CONNECTED;
                        }
                        // Check if services already discovered
                        if (bluetoothGatt.getServices().isEmpty()) {
                            // Discovery is delayed, not started here, and the connected broadcast
                            // goes out right away, before services are known.
                            scheduleDiscovery(bluetoothGatt);
                        }
                        UartService.this.broadcastAction("com.fenneria.nrfUART.ACTION_GATT_CONNECTED");
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        UartService.this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
                        Log.i(UartService.TAG, "status is success,Disconnected from GATT server.");
                        // Closing the client after a clean disconnect means the next connect
                        // creates a fresh client instead of reusing this one.
                        UartService.this.closeGatt();
                        UartService.this.broadcastAction("com.fenneria.nrfUART.ACTION_GATT_DISCONNECTED");
                    }
                }
                else {
                    // Status 133 or 62: drop the link, refresh the cache and retry once
                    if (status == 133 || status == 62) {
                        Log.w(UartService.TAG, "!!!GATT_STATUS_133 or 62, status:" + status);
                        UartService.this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
                        UartService.this.disconnect();
                        // Example: with a refresh, these calls sleep 3000 + 500 + 1000 ms, plus
                        // 6000 ms more before a reconnect, about 10.5 s on the callback's thread
                        // before the RECONNECT_PLS_WAIT broadcast.
                        SystemClock.sleep(3000L);
                        if (UartService.this.bluetoothGatt != null) {
                            UartService.this.refreshDeviceCache(UartService.this.bluetoothGatt);
                        }
                        SystemClock.sleep(1000L);
                        // closeGatt also clears deviceAddress and bluetoothGatt and sets the state
                        // to disconnected, so the reconnect below is not refused and always builds
                        // a new client.
                        UartService.this.closeGatt();
                        // Only setReconnectAddress resets reconnectAttempts, so after one retry a
                        // second failure falls through to the GATT_STATUS_133 broadcast.
                        if (UartService.this.reconnectAddress != null && UartService.this.reconnectAttempts < 1) {
                            ++UartService.this.reconnectAttempts;
                            SystemClock.sleep(6000L);
                            UartService.this.connect(UartService.this.reconnectAddress, true);
                            UartService.this.broadcastAction("com.fenneria.nrfUART.RECONNECT_PLS_WAIT");
                            return;
                        }
                        UartService.this.broadcastAction("com.fenneria.nrfUART.GATT_STATUS_133");
                        return;
                    }
                    // Other failure statuses act only on a disconnect; any other newState is
                    // logged and leaves connectionState as it was.
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        UartService.this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
                        Log.i(UartService.TAG, "Disconnected from GATT server.status is " + status);
                        UartService.this.closeGatt();
                        UartService.this.broadcastAction("com.fenneria.nrfUART.ACTION_GATT_DISCONNECTED");
                    }
                }
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt bluetoothGatt, final BluetoothGattDescriptor bluetoothGattDescriptor, final int status) {
                // The result is only logged, and no broadcast tells the app whether notifications
                // were enabled.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("BLE", "Descriptor write successful");
                } else {
                    Log.e("BLE", "Descriptor write failed: " + status);
              }
            }

            @Override
            public void onMtuChanged(BluetoothGatt  gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);

                Log.i(UartService.TAG, "MTU changed to: " + mtu + ", status: " + status);

                // Discovery is rescheduled here even when services are already known, whereas the
                // connect path checks first.
                scheduleDiscovery(gatt);
            }


            @Override
            public void onServicesDiscovered(final BluetoothGatt bluetoothGatt, final int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Takes the first service that ServiceUuid recognizes. The discovered
                    // broadcast is sent even when none matched, which leaves uartProfile as it
                    // was.
                    for (final BluetoothGattService bluetoothGattService : bluetoothGatt.getServices()) {
                        if (ServiceUuid.fromServiceUuid(bluetoothGattService.getUuid()) != null) {
                            Log.w(UartService.TAG, "uuid found : " + bluetoothGattService.getUuid());
                            UartService.this.uartProfile = ServiceUuid.fromServiceUuid(bluetoothGattService.getUuid());
                            break;
                        }
                    }
                    Log.w(UartService.TAG, "mBluetoothGatt = " + UartService.this.bluetoothGatt + " gatt is " + bluetoothGatt);
                    UartService.this.broadcastAction("com.fenneria.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
                }
                else if (status == 129) {
                    Log.e(UartService.TAG, "Service discovery failed");
                }
                else {
                    Log.w(UartService.TAG, "onServicesDiscovered received: " + status + " gatt is " + bluetoothGatt);
                }
            }
        };
    }

    /**
     * onBind hands this out so that clients in the same process get the service instance directly.
     */
    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }
}
