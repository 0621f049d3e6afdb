// Stand-in for the HART box (a device; this is not a rebuild of it), as a Robolectric BLE peripheral.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import ble.uuid.ServiceUuid;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Test stand-in, not a rebuild: the "HART box" (a Bluetooth LE to HART modem) as a peripheral
 * under Robolectric's Bluetooth shadows, with one HART field instrument ({@link Instrument})
 * on its loop. The app writes frames to 6e400002, the box answers by notification on 6e400003.
 * Every answer is posted to the main looper (idle it to receive) and computed from the state.
 */
public class HartBoxStandIn {
    public static final UUID SERVICE = ServiceUuid.SKB369_SERVICE.getServiceUuid();
    /** The box receives on RX, which the app writes to ... */
    public static final UUID RX = ServiceUuid.SKB369_SERVICE.getWriteUuid();
    /** ... and transmits on TX, whose notifications the app enables. */
    public static final UUID TX = ServiceUuid.SKB369_SERVICE.getNotifyUuid();
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final Instrument instrument = new Instrument();
    // box state; guarded, like the instrument, by synchronized (instrument)
    public boolean power24V = true;
    public int boxVersion = 215;
    public int level = 60;
    public boolean poweredOff;
    /** Bytes per notification: 20 is the payload of the default ATT MTU, as the real box sends. */
    public int notifySize = 20;
    /** Every command received, in order: HART command bytes as sent, box commands as 400 + n. */
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<>());

    private final Context context;
    private final String mac;
    private final String name;
    private final Handler main = new Handler(Looper.getMainLooper());

    public HartBoxStandIn(Context context, String mac, String name) {
        this.context = context;
        this.mac = mac;
        this.name = name;
    }

    /** Advertises the box to LE scans and answers every connectGatt to it. Adapter must be enabled. */
    public void place() {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer adv = ByteBuffer.allocate(23 + n.length).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[] {2, 0x01, 0x06, 17, 0x07}); // flags; complete list of 128-bit UUIDs
        adv.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        adv.put((byte) (n.length + 1)).put((byte) 0x09).put(n); // complete local name
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -50, 0L));
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** A new GATT client: give it a fresh GATT table (notifications off) and connect, posted. */
    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new Inbox(gatt, tx));
        service.addCharacteristic(tx);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(tx);
        main.post(() -> {
            synchronized (instrument) {
                if (poweredOff) {
                    return;
                }
            }
            sg.notifyConnection(mac);
        });
    }

    /** The characteristic the app writes: the app calls setValue(frame) before writeCharacteristic. */
    private final class Inbox extends BluetoothGattCharacteristic {
        private final BluetoothGatt gatt;
        private final BluetoothGattCharacteristic tx;

        Inbox(BluetoothGatt gatt, BluetoothGattCharacteristic tx) {
            super(RX, PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE);
            this.gatt = gatt;
            this.tx = tx;
        }

        @Override
        public boolean setValue(byte[] value) {
            boolean ok = super.setValue(value);
            if (value != null) {
                received(gatt, tx, value.clone());
            }
            return ok;
        }
    }

    private void received(BluetoothGatt gatt, BluetoothGattCharacteristic tx, byte[] frame) {
        byte[] reply;
        int size;
        synchronized (instrument) {
            reply = poweredOff ? null : startsWith(frame, "NIYA") ? box(frame) : hart(frame);
            size = Math.max(1, notifySize);
        }
        for (int k = 0; reply != null && k < reply.length; k += size) {
            byte[] part = Arrays.copyOfRange(reply, k, Math.min(reply.length, k + size));
            main.post(() -> deliver(gatt, tx, part));
        }
    }

    /** Sends one notification if the link is up and the app enabled notifications in the CCCD. */
    private void deliver(BluetoothGatt gatt, BluetoothGattCharacteristic tx, byte[] part) {
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        byte[] cccd = tx.getDescriptor(CCCD).getValue();
        if (sg.isConnected() && !sg.isClosed() && Arrays.equals(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            tx.setValue(part);
            sg.getGattCallback().onCharacteristicChanged(gatt, tx, part);
        }
    }

    // ---- box frames: "NIYA", length, command, data length, data, XOR(command..data)

    private byte[] box(byte[] f) {
        int len = f.length > 6 ? f[6] & 0xff : -1;
        if (len < 0 || f.length < 8 + len || xor(f, 5, 7 + len) != f[7 + len]) {
            return null;
        }
        int cmd = f[5] & 0xff;
        commands.add(400 + cmd);
        if (cmd == 4 && len > 0) {
            power24V = f[7] == (byte) 0xFF;
        }
        if (cmd == 3) {
            poweredOff = true; // answers this one, then nothing
        }
        byte[] body = bytes(cmd, 4, level, boxVersion >> 8, boxVersion, power24V ? 0xFF : 0);
        return bytes(0xFF, 0xFF, "NIYA", body.length + 1, body, xor(body, 0, body.length));
    }

    // ---- HART frames: ["HART", length], preambles, delimiter, address, command, byte count, data, XOR

    private byte[] hart(byte[] f) {
        int i = startsWith(f, "HART") ? 5 : 0, preambles = 0;
        for (; i < f.length && f[i] == (byte) 0xFF; i++) {
            preambles++;
        }
        if (preambles < 2 || i >= f.length || (f[i] & 0x07) != 2) {
            return null; // not a master-to-slave frame
        }
        boolean longFrame = (f[i] & 0x80) != 0;
        int a = i + 1, c = a + (longFrame ? 5 : 1);
        if (c + 2 > f.length) {
            return null;
        }
        int cmd = f[c] & 0xff, end = c + 2 + (f[c + 1] & 0xff);
        if (end >= f.length || xor(f, i, end + 1) != 0) {
            return null; // incomplete or bad checksum
        }
        commands.add(cmd);
        Instrument t = instrument;
        boolean addressed = longFrame
                ? (f[a] & 0x3f) == (t.manufacturerId & 0x3f) && (f[a + 1] & 0xff) == (t.deviceType & 0xff)
                        && Arrays.equals(Arrays.copyOfRange(f, a + 2, a + 5), t.uniqueId)
                : cmd == 0 && (f[a] & 0x3f) == t.pollingAddress;
        if (!power24V || !addressed) {
            return null; // loop unpowered, or not this instrument
        }
        byte[] result = execute(cmd, Arrays.copyOfRange(f, c + 2, end));
        byte[] address = Arrays.copyOfRange(f, a, c);
        address[0] &= (byte) 0xBF; // not in burst mode
        byte[] body = bytes((f[i] & 0xF8) | 0x06, address, cmd, result.length + 1, result[0], t.deviceStatus(),
                Arrays.copyOfRange(result, 1, result.length));
        return bytes(new byte[] {-1, -1, -1, -1, -1}, body, xor(body, 0, body.length));
    }

    /** Runs a HART command on the instrument; returns the response code followed by the reply data. */
    private byte[] execute(int cmd, byte[] q) {
        Instrument t = instrument;
        if (q.length < requestLength(cmd)) {
            return err(5);
        }
        if (t.writeProtectCode == 1 && isWrite(cmd)) {
            return err(7);
        }
        ByteBuffer in = ByteBuffer.wrap(q);
        switch (cmd) {
            case 0:
                return ok(254, t.manufacturerId, t.deviceType, t.preambles, t.universalRevision, t.deviceRevision,
                        t.softwareRevision, t.hardwareRevision << 3 | t.physicalSignalling & 7, t.flags, t.uniqueId,
                        t.preambles, t.maxDeviceVariables, (short) t.configChangeCounter, t.extendedStatus,
                        (short) t.manufacturerId, (short) t.privateLabel, t.deviceProfile);
            case 1:
                return ok(t.pvUnit, t.pv);
            case 2:
                return ok(t.loopCurrent(), t.percentOfRange());
            case 3:
                return ok(t.loopCurrent(), t.pvUnit, t.pv, t.svUnit, t.sv, t.tvUnit, t.tv, t.qvUnit, t.qv);
            case 12:
                return ok(pack(t.message, 32));
            case 13:
                return ok(pack(t.tag, 8), pack(t.descriptor, 16), t.day, t.month, t.year - 1900);
            case 14:
                return ok(int3(t.sensorSerial), t.sensorUnit, t.upperSensorLimit, t.lowerSensorLimit, t.minimumSpan);
            case 15:
                return ok(t.alarmSelection, t.transferFunction, t.rangeUnit, t.upperRange, t.lowerRange, t.damping,
                        t.writeProtectCode, t.privateLabel, 0);
            case 16:
                return ok(int3(t.finalAssemblyNumber));
            case 17:
                t.message = unpack(q, 0, 24);
                return changed(0, q);
            case 18:
                t.tag = unpack(q, 0, 6);
                t.descriptor = unpack(q, 6, 12);
                t.day = q[18] & 0xff;
                t.month = q[19] & 0xff;
                t.year = 1900 + (q[20] & 0xff);
                return changed(0, q);
            case 19:
                t.finalAssemblyNumber = (q[0] & 0xff) << 16 | (q[1] & 0xff) << 8 | q[2] & 0xff;
                return changed(0, q);
            case 34: {
                float d = in.getFloat();
                t.damping = Math.max(0f, Math.min(32f, d));
                return changed(t.damping != d ? 8 : 0, bytes(t.damping));
            }
            case 35:
                return writeRange(q[0] & 0xff, in.getFloat(1), in.getFloat(5), q);
            case 36:
            case 37:
                return setRangeFromPv(cmd == 36);
            case 38:
                if (q.length >= 2 && in.getShort(0) != (short) t.configChangeCounter) {
                    return err(9);
                }
                t.configChanged = false;
                return ok((short) t.configChangeCounter);
            case 40: {
                float mA = in.getFloat();
                if (t.pollingAddress != 0) {
                    return err(11); // multidrop: loop current cannot be fixed
                }
                if (mA != 0f && (mA < 3.5f || mA > 23f)) {
                    return err(mA < 3.5f ? 4 : 3);
                }
                t.fixedCurrent = mA;
                return ok(mA);
            }
            // Command 41 answers success at once and has no effect in this stub, whereas a HART
            // device runs its self test when it receives this command.
            case 41:
                return ok();
            // Command 42 only leaves fixed-current mode in this stub. A HART device also restarts
            // after it replies and then reports the cold-start status bit, which deviceStatus
            // never sets.
            case 42:
                t.fixedCurrent = 0f; // a device reset leaves fixed-current mode
                return ok();
            case 43:
                return zeroPv(q);
            case 44:
                return writePvUnit(q[0] & 0xff, 2, q);
            // Commands 45 and 46 ignore the measured current in their request and trim nothing in
            // this stub; they only check the fixed current and count a configuration change. A
            // HART device uses that measured value to adjust its loop current output at 4 or 20
            // mA.
            case 45:
            case 46:
                if (t.fixedCurrent != (cmd == 45 ? 4f : 20f)) {
                    return err(9); // trim needs the current fixed at 4 (zero) or 20 mA (gain)
                }
                return changed(0, q);
            case 47:
                if ((q[0] & 0xff) > 1) {
                    return err(2);
                }
                t.transferFunction = q[0];
                return changed(0, q);
            case 48:
                return ok(new byte[6], t.extendedStatus, 0, 0);
            case 50:
                return ok(t.pvCode, t.svCode, t.tvCode, t.qvCode);
            case 52:
                return (q[0] & 0xff) != t.pvCode ? err(2) : zeroPv(q);
            case 53:
                return (q[0] & 0xff) != t.pvCode ? err(2) : writePvUnit(q[1] & 0xff, 12, q);
            case 76:
                return ok(t.lockState);
            case 100: {
                int a = q[0] & 0xff;
                if (a != 0 && a != 1 && a != 239 && a != 251) {
                    return err(2);
                }
                t.alarmSelection = a;
                return changed(0, q);
            }
            // Universal commands that have no case here, such as 6, 7, 8, 9, 11, 20, 21 and 22,
            // have no entry in VENDOR either. vendor therefore answers them with response code 64,
            // whereas a HART 7 device must implement them.
            default:
                return vendor(cmd, q);
        }
    }

    private static int requestLength(int cmd) {
        switch (cmd) {
            case 17: return 24;
            case 18: return 21;
            case 19: return 3;
            case 34: case 40: case 45: case 46: return 4;
            case 35: return 9;
            case 53: return 2;
            case 44: case 47: case 52: case 100: return 1;
            default: return 0;
        }
    }

    private static boolean isWrite(int cmd) {
        return Arrays.asList(17, 18, 19, 34, 35, 36, 37, 43, 44, 45, 46, 47, 52, 53, 100).contains(cmd);
    }

    private byte[] writeRange(int unit, float urv, float lrv, byte[] q) {
        Instrument t = instrument;
        if (!Instrument.isTemperature(unit)) {
            return err(18);
        }
        float u = Instrument.convert(urv, unit, t.sensorUnit), l = Instrument.convert(lrv, unit, t.sensorUnit);
        int code = l > t.upperSensorLimit ? 9 : l < t.lowerSensorLimit ? 10 : u > t.upperSensorLimit ? 11
                : u < t.lowerSensorLimit ? 12 : Math.abs(u - l) < t.minimumSpan ? 14 : 0;
        if (code != 0) {
            return err(code);
        }
        t.rangeUnit = unit;
        t.upperRange = urv;
        t.lowerRange = lrv;
        return changed(0, q);
    }

    /** 36: URV := PV. 37: LRV := PV, the span kept (URV pushed at most to the sensor limit, code 14). */
    private byte[] setRangeFromPv(boolean upper) {
        Instrument t = instrument;
        float s = Instrument.convert(t.pv, t.pvUnit, t.sensorUnit);
        if (s > t.upperSensorLimit || s < t.lowerSensorLimit) {
            return err(s > t.upperSensorLimit ? 9 : 10);
        }
        float v = Instrument.convert(t.pv, t.pvUnit, t.rangeUnit);
        if (upper) {
            if (Math.abs(s - Instrument.convert(t.lowerRange, t.rangeUnit, t.sensorUnit)) < t.minimumSpan) {
                return err(14);
            }
            t.upperRange = v;
            return changed(0, new byte[0]);
        }
        float urv = t.upperRange + v - t.lowerRange, limit = Instrument.convert(t.upperSensorLimit, t.sensorUnit, t.rangeUnit);
        t.lowerRange = v;
        t.upperRange = Math.min(urv, limit);
        return changed(urv > limit ? 14 : 0, new byte[0]);
    }

    /** Zero trim: the PV reads 0 afterwards, allowed within 5 % of the sensor span around 0. */
    private byte[] zeroPv(byte[] q) {
        Instrument t = instrument;
        float span = Instrument.convert(t.upperSensorLimit, t.sensorUnit, t.pvUnit)
                - Instrument.convert(t.lowerSensorLimit, t.sensorUnit, t.pvUnit);
        if (Math.abs(t.pv) > 0.05f * span) {
            return err(t.pv > 0 ? 9 : 10);
        }
        t.pv = 0f;
        return changed(0, q);
    }

    /** PV units (44, 53): PV and the range values are converted to the new unit. */
    private byte[] writePvUnit(int unit, int invalidCode, byte[] q) {
        Instrument t = instrument;
        if (!Instrument.isTemperature(unit)) {
            return err(invalidCode);
        }
        t.pv = Instrument.convert(t.pv, t.pvUnit, unit);
        t.upperRange = Instrument.convert(t.upperRange, t.rangeUnit, unit);
        t.lowerRange = Instrument.convert(t.lowerRange, t.rangeUnit, unit);
        t.pvUnit = t.rangeUnit = unit;
        return changed(0, q);
    }

    // ---- vendor commands: registers that reads return and writes fill

    /** One request shape: command, command-31 sub-command (FD, sub) or -1, exact request length. */
    private static final class Op {
        final boolean write;
        final int cmd, sub, len, pre, at, n;
        final String reg;

        /** pre: read: request bytes echoed before the register bytes; write: request offset copied from. */
        Op(boolean write, int cmd, int sub, int len, int pre, String reg, int at, int n) {
            this.write = write;
            this.cmd = cmd;
            this.sub = sub;
            this.len = len;
            this.pre = pre;
            this.reg = reg;
            this.at = at;
            this.n = n;
        }
    }

    private static final List<Op> VENDOR = new ArrayList<>();
    /** Register defaults. A name ending in '#' keeps one register per request byte 0 (a selector). */
    private static final Map<String, byte[]> DEFAULTS = new HashMap<>();

    private static void reg(String name, Object... value) {
        DEFAULTS.put(name, bytes(value));
    }

    private static void rd(int cmd, int sub, int len, int echo, String reg, int at, int n) {
        VENDOR.add(new Op(false, cmd, sub, len, echo, reg, at, n));
    }

    private static void wr(int cmd, int sub, int len, int from, String reg, int at, int n) {
        VENDOR.add(new Op(true, cmd, sub, len, from, reg, at, n));
    }

    static {
        reg("130", 1, 3); // sensor type 1 (PT100), 3 wires
        rd(130, -1, 0, 0, "130", 0, 2);
        wr(131, -1, 3, 0, "130", 0, 2);
        reg("140", 1, 3, 0, 0, 100f, 3.9083e-3f, -5.775e-7f); // type, wires, -, -, R0, A, B
        rd(140, -1, 0, 0, "140", 0, 16);
        rd(140, -1, 1, 1, "140", 0, 2); // [channel] -> channel, type, wires
        wr(141, -1, 16, 0, "140", 0, 16);
        wr(141, -1, 3, 1, "140", 0, 2);
        reg("136", 1, 2, 3, -200f, 850f); // sensor class, sensor, wires, lower, upper
        reg("188", 0, 0, 0, 0f, 100f);
        rd(136, -1, 0, 0, "136", 0, 11);
        rd(188, -1, 0, 0, "188", 0, 11);
        wr(191, -1, 4, 0, "136", 0, 2);
        wr(191, -1, 4, 2, "188", 0, 2);
        wr(193, -1, 1, 0, "136", 2, 1);
        reg("150", 0xFA, 32); // local display unit
        rd(150, -1, 1, 1, "150", 0, 2);
        wr(151, -1, 3, 1, "150", 0, 2);
        reg("206", 0, 0, 0, 32, 0, 0, 0); // display flags, unit (2 bytes), flags
        rd(206, -1, 1, 1, "206", 0, 7);
        wr(202, -1, 8, 1, "206", 0, 7);
        reg("209", 0, Arrays.copyOf("TT-101".getBytes(StandardCharsets.US_ASCII), 32)); // view, custom tag
        rd(209, -1, 1, 0, "209", 0, 33);
        wr(205, -1, 33, 0, "209", 0, 33);
        reg("FD00", 128, 0); // display contrast, PV selection
        rd(31, 0, 3, 2, "FD00", 0, 2);
        wr(31, 1, 4, 2, "FD00", 0, 2);
        reg("FD02", (short) 32, (short) 32, -200f, 850f); // display units low/high, bounds
        rd(31, 2, 2, 2, "FD02", 0, 12);
        wr(31, 3, 14, 2, "FD02", 0, 12);
        reg("FD03", 0, 0, (short) 32, 0, (short) 2);
        rd(31, 3, 3, 3, "FD03", 0, 7);
        wr(31, 0, 10, 3, "FD03", 0, 7);
        reg("FD04", 0f, 100f);
        rd(31, 4, 3, 3, "FD04", 0, 8);
        wr(31, 1, 11, 3, "FD04", 0, 8);
        reg("FD05", new byte[30]);
        rd(31, 5, 3, 3, "FD05", 0, 30);
        wr(31, 2, 33, 3, "FD05", 0, 30);
        reg("217", 1, 850f);
        rd(217, -1, 0, 0, "217", 0, 5);
        reg("218", 0, 100.0);
        rd(218, -1, 0, 0, "218", 0, 9);
        reg("219", 32, 0f, 100f); // unit, zero, span
        rd(219, -1, 0, 0, "219", 0, 9);
        wr(220, -1, 1, 0, "219", 0, 1);
        reg("221", "000.0000000");
        rd(221, -1, 0, 0, "221", 0, 11);
        wr(222, -1, 11, 0, "221", 0, 11);
        reg("223", "1.00000000");
        rd(223, -1, 0, 0, "223", 0, 10);
        wr(224, -1, 10, 0, "223", 0, 10);
        reg("225", "1.000000");
        rd(225, -1, 0, 0, "225", 0, 8);
        wr(226, -1, 8, 0, "225", 0, 8);
        reg("227", 0, 0, 0, (short) 0); // point code, index, type, flags
        rd(227, -1, 0, 0, "227", 0, 5);
        wr(228, -1, 5, 0, "227", 0, 1);
        wr(229, -1, 5, 0, "227", 1, 1);
        wr(230, -1, 5, 0, "227", 2, 1);
        reg("231#", 0, 0, 0, 0); // per mode: int value
        rd(231, -1, 1, 1, "231#", 0, 4);
        wr(232, -1, 5, 1, "231#", 0, 4);
        reg("233#", "0.000000"); // per channel: value as text
        rd(233, -1, 1, 1, "233#", 0, 8);
        wr(234, -1, 9, 1, "233#", 0, 8);
        reg("235", 1, 0, 0, 0xFF, 0xFF, 0xFF, 0x38, 0, 0, 3, 0x52); // three codes, int -200, int 850
        rd(235, -1, 0, 0, "235", 0, 11);
        reg("236", 0, 0);
        rd(236, -1, 0, 0, "236", 0, 2);
        wr(237, -1, 2, 0, "236", 0, 2);
        reg("238", "0000.00000");
        wr(238, -1, 10, 0, "238", 0, 10);
        reg("239", "01.0");
        wr(239, -1, 4, 0, "239", 0, 4);
        reg("240", 0, 0, 0, 0);
        rd(240, -1, 0, 0, "240", 0, 4);
        wr(241, -1, 4, 0, "240", 0, 4);
    }

    private byte[] vendor(int cmd, byte[] q) {
        boolean known = false, wrote = false;
        byte[] reply = null;
        for (Op op : VENDOR) {
            if (op.cmd != cmd || op.sub >= 0 && (q.length < 2 || q[0] != (byte) 0xFD || q[1] != op.sub)) {
                continue;
            }
            known = true;
            if (op.len != q.length) {
                continue;
            }
            if (op.write && instrument.writeProtectCode == 1) {
                return err(7);
            }
            String key = op.reg.endsWith("#") ? op.reg + (q[0] & 0xff) : op.reg;
            byte[] register = instrument.vendorRegisters.computeIfAbsent(key, k -> DEFAULTS.get(op.reg).clone());
            if (op.write) {
                System.arraycopy(q, op.pre, register, op.at, op.n);
                wrote = true;
            } else if (reply == null) {
                reply = ok(Arrays.copyOf(q, op.pre), Arrays.copyOfRange(register, op.at, op.at + op.n));
            }
        }
        return wrote ? changed(0, q) : reply != null ? reply : err(known ? 5 : 64);
    }

    // ---- helpers

    private byte[] changed(int code, byte[] data) {
        instrument.configChangeCounter = (instrument.configChangeCounter + 1) & 0xFFFF;
        instrument.configChanged = true;
        return bytes(code, data);
    }

    private static byte[] ok(Object... data) {
        return bytes(0, bytes(data));
    }

    private static byte[] err(int code) {
        return new byte[] {(byte) code};
    }

    /** Big-endian bytes of Integer and Byte (one byte each), Short, Float, Double, String (ASCII) and byte[] parts. */
    static byte[] bytes(Object... parts) {
        ByteBuffer b = ByteBuffer.allocate(512);
        for (Object p : parts) {
            if (p instanceof Integer || p instanceof Byte) {
                b.put(((Number) p).byteValue());
            } else if (p instanceof Short) {
                b.putShort((Short) p);
            } else if (p instanceof Float) {
                b.putFloat((Float) p);
            } else if (p instanceof Double) {
                b.putDouble((Double) p);
            } else if (p instanceof String) {
                b.put(((String) p).getBytes(StandardCharsets.US_ASCII));
            } else {
                b.put((byte[]) p);
            }
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] int3(int v) {
        return new byte[] {(byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int k = from; k < to; k++) {
            x ^= b[k];
        }
        return x;
    }

    private static boolean startsWith(byte[] b, String s) {
        return b.length >= s.length() && new String(b, 0, s.length(), StandardCharsets.ISO_8859_1).equals(s);
    }

    /** HART packed ASCII: 4 characters (6 bits each, upper case, space padded) in 3 bytes. */
    static byte[] pack(String s, int chars) {
        byte[] out = new byte[chars / 4 * 3];
        for (int g = 0; g < chars / 4; g++) {
            int v = 0;
            for (int k = g * 4; k < g * 4 + 4; k++) {
                v = v << 6 | (k < s.length() ? Character.toUpperCase(s.charAt(k)) : ' ') & 0x3F;
            }
            out[g * 3] = (byte) (v >> 16);
            out[g * 3 + 1] = (byte) (v >> 8);
            out[g * 3 + 2] = (byte) v;
        }
        return out;
    }

    static String unpack(byte[] b, int off, int len) {
        StringBuilder s = new StringBuilder();
        for (int g = off; g + 2 < off + len; g += 3) {
            int v = (b[g] & 0xff) << 16 | (b[g + 1] & 0xff) << 8 | b[g + 2] & 0xff;
            for (int k = 18; k >= 0; k -= 6) {
                int c = v >> k & 0x3F;
                s.append((char) (c < 0x20 ? c + 0x40 : c));
            }
        }
        return s.toString().replaceAll(" +$", "");
    }
}
