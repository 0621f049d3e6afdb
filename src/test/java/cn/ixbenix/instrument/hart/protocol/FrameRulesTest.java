/*
 * Checks HART and box frames byte by byte, as HartFrameProcessor writes and parses them, plus
 * BtSerialChannel's receive buffer. Writes go to capture, a CommChannel stub that keeps the last
 * array in sent. reply builds slave replies, and feed pushes them one byte at a time, then runs
 * checkCommand and decodeHartFrame on the finished frame. Tests that send long frames call
 * identify first: it polls and feeds a command 0 reply, which gives the processor the long address
 * that ID holds.
 */
package cn.ixbenix.instrument.hart.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import lib.serial.core.channel.CommChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixbenix.instrument.hart.StringRes;

/** HART and box frames as HartFrameProcessor writes and reads them, and BtSerialChannel's buffer. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    /**
     * The same five values that identify's command 0 reply carries; reply also builds its long
     * address from them.
     */
    static final byte[] ID = {(byte) 0x26, 0x0A, 0x12, 0x34, 0x56};
    byte[] sent;
    final HartFrameProcessor hfp = new HartFrameProcessor();
    final BtSerialChannel channel = new BtSerialChannel("00:11:22:33:44:55");
    final CommChannel capture = new CommChannel() {
        public void setFormat(byte format) {}
        public String readText() { return null; }
        public int available() { return 0; }
        public int write(byte[] data) { sent = data; return data.length; }
        public boolean isConnected() { return true; }
        public void setOutputMode(byte outputMode) {}
        public void setAddress(String address) {}
        public byte[] read() { return null; }
    };

    /** A slave reply: preambles, delimiter, address, command, byte count, status and checksum. */
    static int address;

    /**
     * Two 0xFF preambles, delimiter 0x86 (long) or 0x06 (short), address, command, then a byte
     * count of data.length + 2, which covers the response code and a second status byte that is
     * always 0.
     */
    static byte[] reply(boolean longFrame, int command, int responseCode, int... data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xFF);
        b.write(0xFF);
        b.write(longFrame ? 0x86 : 0x06);
        if (longFrame) {
            // & binds tighter than |, so this is 0x80 | (ID[0] & 0x3F), followed by the other four
            // ID bytes.
            b.write(0x80 | ID[0] & 0x3F);
            b.write(ID, 1, 4);
        } else {
            b.write(0x80 | address);
        }
        b.write(command);
        b.write(data.length + 2);
        b.write(responseCode);
        b.write(0);
        for (int d : data) {
            b.write(d);
        }
        byte[] frame = b.toByteArray();
        int cs = 0;
        // XOR of every byte after the preambles; bytes are sign-extended to int, but write keeps
        // only the low 8 bits, so the written checksum byte is unaffected.
        for (int i = 2; i < frame.length; i++) {
            cs ^= frame[i];
        }
        b.write(cs);
        return b.toByteArray();
    }

    /**
     * Returns decodeHartFrame's result for the first complete frame, or Integer.MIN_VALUE if the
     * bytes end before one is recognised.
     */
    int feed(byte[] bytes, int command) {
        for (byte x : bytes) {
            int cmd = hfp.receiveHartByte(x);
            if (cmd > -1) {
                return hfp.decodeHartFrame(hfp.checkCommand(cmd));
            }
        }
        return Integer.MIN_VALUE;
    }

    void identify() {
        hfp.setTransport(capture);
        hfp.reset();
        hfp.pollHartCode();
        // 254 leads the data, and the last three bytes match ID's last three; identification
        // returns -1, no further command.
        assertEquals(-1, feed(reply(false, 0, 0, 254, 0x26, 0x0A, 5, 7, 5, 3, 8, 0, 0x12, 0x34, 0x56), 0));
    }

    @Test
    public void pollIsAShortFrameAndItsReplyGivesTheLongAddress() {
        hfp.setPollingAddress(1);
        address = 1;
        identify();
        address = 0;
        // With polling address 1, the poll ends in delimiter 2, address 0x81, command 0, count 0
        // and checksum 0x83 (2 XOR 0x81); a fixed prefix and five 0xFF preambles come first.
        assertArrayEquals(new byte[] {72, 65, 82, 84, 10, -1, -1, -1, -1, -1, 2, (byte) 0x81, 0, 0, (byte) 0x83}, sent);
        assertTrue(hfp.isCommandZeroReceived());
        assertEquals("Rosemount", hfp.getHartData().manufacturer);
        // The three id bytes read as one number: 0x123456 is 1193046.
        assertEquals("1193046", hfp.getHartData().deviceId);

        hfp.startHartCommand(13);
        hfp.sendHartCommand(capture, 13);
        // The HART frame starts at index 10, after the same prefix and preambles.
        byte[] frame = Arrays.copyOfRange(sent, 10, sent.length);
        // The address byte 0xA6 is 0x80 | 0x26; the checksum is 0x82^0xA6^0x0A^0x12^0x34^0x56^13^0
        // = 0x53.
        assertArrayEquals(new byte[] {(byte) 0x82, (byte) 0xA6, 0x0A, 0x12, 0x34, 0x56, 13, 0, (byte) 0x53}, frame);
    }

    @Test
    public void repliesAreCheckedBeforeTheyAreDecoded() {
        identify();
        hfp.startHartCommand(34);
        byte[] bad = reply(true, 34, 0, 0x3F, 0x80, 0, 0);
        // Flipping one checksum bit makes the frame fail its check.
        bad[bad.length - 1] ^= 1;
        assertEquals(StringRes.frameIncomplete, feed(bad, 34));
        byte[] stranger = reply(true, 34, 0, 0x3F, 0x80, 0, 0);
        // Index 7 is the last address byte; flipping it and the checksum together keeps the XOR
        // valid, so only the wrong address rejects this frame, and damping stays 0.
        stranger[7] ^= 1;
        stranger[stranger.length - 1] ^= 1;
        assertEquals(StringRes.frameIncomplete, feed(stranger, 34));
        assertEquals(0f, hfp.getHartData().damping, 0);

        // response code 8 on command 34 is a warning: the value is still taken
        hfp.startHartCommand(34);
        // 0x3F800000 is the IEEE 754 single 1.0, which becomes the damping.
        int result = feed(reply(true, 34, 8, 0x3F, 0x80, 0, 0), 34);
        assertEquals(StringRes.warnSetToNearestValue, result);
        assertTrue(HartUtil.isWarning(result));
        assertEquals(1f, hfp.getHartData().damping, 0);

        hfp.startHartCommand(18);
        // Response codes map to messages: 7 on command 18 gives write protected, 64 on 48 not
        // implemented, 0x88 on 1 checksum error.
        assertEquals(StringRes.errorWriteProtected, feed(reply(true, 18, 7), 18));
        hfp.startHartCommand(48);
        assertEquals(StringRes.errorCommandNotImplemented, feed(reply(true, 48, 64), 48));
        hfp.startHartCommand(1);
        assertEquals(StringRes.errorChecksum, feed(reply(true, 1, 0x88), 1));
        hfp.startHartCommand(1);
        // Unit code 32, then 0x41AC0000, the float 21.5, which becomes pv; the result 0 marks
        // success.
        assertEquals(0, feed(reply(true, 1, 0, 32, 0x41, 0xAC, 0, 0), 1));
        assertEquals(21.5f, hfp.getHartData().pv, 0);
    }

    @Test
    public void vendorFramesAndNamesFollowTheTables() {
        identify();
        // 64768 after 64771 wrote a third data byte: its own third byte is 0
        hfp.getRequestData().registerLow = 300;
        hfp.startHartCommand(64771);
        hfp.sendHartCommand(capture, 64771);
        hfp.pollHart();
        hfp.startHartCommand(64768);
        hfp.sendHartCommand(capture, 64768);
        // The last five bytes are the byte count, three data bytes and the checksum: the count is
        // 3 and the third data byte 0.
        assertEquals(3, sent[sent.length - 5]);
        assertEquals(0, sent[sent.length - 2]);

        // group 2, type 13 is the fourth RTD row, Pt 500
        hfp.startHartCommand(99997);
        // The reply carries command 136 although 99997 was started; only the decoded measureMode
        // of 3 is checked.
        feed(reply(true, 136, 0, 2, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0), 99997);
        assertEquals(3, hfp.getHartData().measureMode);
        assertEquals("Degrees Brix", Units.nameOf(101, null));
    }

    @Test
    public void boxFramesCarryNiya() {
        hfp.setTransport(capture);
        hfp.getBoxStatus().setPowerOn(true);
        hfp.startBoxCommand(404);
        hfp.sendBoxCommand(capture, 404);
        assertArrayEquals(new byte[] {78, 73, 89, 65, 4, 4, 1, -1, (byte) 0xFA}, sent);

        byte[] status = {-1, -1, 78, 73, 89, 65, 7, 1, 4, 60, 0, (byte) 215, -1, 0};
        hfp.startBoxCommand(401);
        int cmd = -1;
        for (byte x : status) {
            // Math.max keeps the command number that receiveBoxByte reports for this frame, which
            // is expected to be 401.
            cmd = Math.max(cmd, hfp.receiveBoxByte(x));
        }
        assertEquals(401, cmd);
        assertEquals(0, hfp.dispatchBoxCommand(401));
        // The level and the version are the 60 and 215 carried in the frame.
        assertEquals(60, hfp.getBoxInfo().getLevel());
        assertEquals(215, hfp.getBoxInfo().getVersion());
        assertTrue(hfp.getBoxInfo().isPowerOn());

        // With these two bytes changed, the frame read as a 404 reply gives boxOutputFault and
        // clears the power flag.
        status[7] = 4;
        status[12] = (byte) 0x80;
        hfp.startBoxCommand(404);
        for (byte x : status) {
            hfp.receiveBoxByte(x);
        }
        assertEquals(StringRes.boxOutputFault, hfp.dispatchBoxCommand(404));
        assertFalse(hfp.getBoxInfo().isPowerOn());
    }

    @Test
    public void channelBuffersWhatTheBoxSends() {
        // Writing while not connected returns -2.
        assertEquals(-2, channel.write(new byte[] {1}));
        channel.append2(new byte[] {1, 2});
        // Bytes appended before connecting are kept: read returns null while disconnected, and
        // after connecting they come out together with the later byte.
        assertNull(channel.read());
        channel.setConnected(true);
        channel.append2(new byte[] {3});
        assertEquals(3, channel.available());
        assertArrayEquals(new byte[] {1, 2, 3}, channel.read());
        assertEquals(0, channel.available());
        // After a 51000-byte block, a 210-byte append leaves exactly 210 available, so the large
        // block is not kept.
        channel.append2(new byte[51000]);
        byte[] tail = new byte[210];
        Arrays.fill(tail, (byte) 9);
        channel.append2(tail);
        assertEquals(210, channel.available());
        // With format 1, readText gives two characters per byte, so byte 9 reads as "09".
        channel.setFormat((byte) 1);
        assertEquals("09", channel.readText().substring(0, 2));
    }
}
