package cn.ixbenix.instrument.hart.protocol;

import android.os.SystemClock;
import android.util.Log;

import cn.ixbenix.instrument.bluetoothcommon.CommonResultCodes;
import cn.ixbenix.instrument.hart.HartApplication;
import cn.ixbenix.instrument.hart.StringRes;
import lib.serial.core.channel.CommChannel;
import util.hex.HexUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HartFrameProcessor {
    /**
     * Length of rxBuffer, txBuffer and every fresh txFrame.data array; the receive methods end a
     * frame early once rxIndex reaches the length of rxBuffer.
     */
    static int bufferSize = 80;
    /**
     * Added to the frame address to form the delimiter in encodeHartFrame: -128 + 2 gives -126
     * (0x82) for long frames, and 0 + 2 gives 2 for the short command 0 frame.
     */
    static byte protocolVersion = 2;
    /**
     * Never assigned here, so it stays 0; buildFrameCode0 and the box builders use it as the frame
     * address, which makes encodeHartFrame take the short, polling-address form.
     */
    static byte frameType;
    /**
     * Address value that marks a long frame: encodeHartFrame compares frame.address with it to
     * choose the five-byte identity address over the one-byte polling address.
     */
    static byte frameMarker = -128;
    /**
     * Bit 7 (0x80), which encodeHartFrame ORs into the address byte through masterAddress;
     * checkAddress compares a reply's address bit 7 against masterAddress.
     */
    static byte primaryMasterFlag = -128;
    /**
     * Stays 0; a reply whose address bit 7 equals it passes checkAddress without the identity
     * comparison.
     */
    static byte secondaryMasterFlag;
    /**
     * Next write position in rxBuffer while a frame is collected; it is static, so all instances
     * share it.
     */
    static byte rxIndex;
    /**
     * Set to 1 by the receive methods when a frame is complete or rxBuffer is full;
     * decodeHartFrame and dispatchBoxCommand act only while it is 1, and they clear it.
     */
    static byte frameReady;
    /**
     * Byte count returned by the last encode call and handed to transmitFrame.
     */
    static byte lastSentLength;
    /**
     * Stays 0 until the byte-count byte arrives, then holds that byte's index plus one plus the
     * count; being a byte, that sum has to stay below 128.
     */
    static byte rxExpectedLength;
    /**
     * 0 while hunting for the start of a frame, 1 while collecting its bytes.
     */
    static byte receiveState;
    /**
     * 0 means idle, so the next sendPollOrCommand sends a command 0 poll. 1 means the requested
     * command may be sent. 2 is set by buildFrameCode0, so that decodeHartFrame reads the next
     * valid frame with parseFrameCode0.
     */
    static byte commandState;
    /**
     * Set inside decodeHartFrame once checksum, address and status pass, and put back to 0 before
     * it returns a parsed frame.
     */
    static byte frameValid;
    /**
     * Counts consecutive 0xFF bytes before a frame start; at least two are needed before a
     * delimiter or header byte is accepted.
     */
    static byte preambleCount;
    /**
     * 1 while no reply is outstanding. The send methods send a command only while it is 1 and then
     * set it to 0 (a command 0 poll ignores it). A parsed frame or pollHart sets it back to 1.
     */
    static byte responseReady;
    /**
     * Code of the exchange started last; checkCommand compares received command bytes with it, and
     * a poll sets it to 0.
     */
    static int currentCommand;
    static int pollResult;
    static double[] conversionFactors =
            new double[]{
                    1.0, 4.014629309, 0.2952997144, 0.095586412, 101.9716212, 7.500637554,
                    0.14503768079, 0.01, 10.0, 10.19716213, 0.01019716213, 1000.0, 1.0,
                    7.500637554, 0.00986923266
            };
    static String logTag = "HART";
    // states of the box frame header recognition
    static int stateIdle = 0;
    static int stateGotFirst = 1;
    static int stateGotSecond = 2;
    static int stateGotThird = 3;
    static int stateReceiving = 4;
    static int stateFifth = 5;
    /**
     * Taken from index 8 of the command 0 reply; encodeHartFrame sends it in long frames and
     * checkAddress compares it with index 2 of replies.
     */
    public byte deviceType;
    int bytePos;
    /**
     * Taken from index 7 of the command 0 reply; only its low six bits are sent in the long-frame
     * address byte and checked by checkAddress.
     */
    public byte manufacturerId;
    /**
     * Channel that transmitFrame writes to; each sendHartCommand or sendBoxCommand call replaces
     * it.
     */
    protected CommChannel transport = null;
    /**
     * Number of 0xFF bytes encodeHartFrame writes after the length byte; the same number is
     * subtracted from the end index to form that length.
     */
    int preambleLength = 5;
    /**
     * Its low six bits form the short-frame address byte, and a short reply must carry the same
     * value to pass checkAddress at once.
     */
    int pollingAddress = 0;
    int savedPollingAddress = 0;
    /**
     * When 1, encodeHartFrame also sets bit 6 (0x40) of the address byte.
     */
    int burstMode = 0;
    byte masterAddress = primaryMasterFlag;
    Frame spareFrame = new Frame();
    /**
     * Running XOR of every collected byte from the delimiter (or, in box frames, the length byte)
     * through the checksum byte, so a correct HART frame leaves 0.
     */
    int rxChecksum = 0;
    /**
     * Index in rxBuffer of the byte-count byte: 3 for short HART frames, 7 for long ones and 0 for
     * box frames; getStatusByte reads the byte after it.
     */
    int rxByteCountPos = 0;
    /**
     * Index of the command byte in rxBuffer: 2 for short frames and 6 for long ones. clearRxBuffer
     * does not reset it.
     */
    int rxCommandPos = 0;
    /**
     * Every builder fills this one frame before encoding. Fields a builder doesn't set keep the
     * earlier request's values, but only dataLength data bytes are encoded.
     */
    Frame txFrame = new Frame();
    /**
     * Identity bytes copied from indexes 15..17 of the command 0 reply; they are sent in every
     * long frame and compared by checkAddress.
     */
    byte[] uniqueId = new byte[3];
    /**
     * Holds a received frame starting at the delimiter (HART) or the length byte (box); preamble
     * and box header bytes are not stored.
     */
    byte[] rxBuffer;
    byte[] txBuffer;
    byte[] auxBuffer;
    int[] auxValues;
    /**
     * Set to 1 by each parser once its fields are stored.
     */
    byte dataReady;
    byte commandBufferSize;
    /**
     * Receives the raw bytes of the loop current (0..3) and the primary variable (4..7) from the
     * parsers for commands 1, 2 and 3.
     */
    int[] fieldTypes;
    /**
     * -1 in HART mode. In box mode it holds 0 or more and doubles as the receiveBoxByte header
     * matcher state, from stateIdle to stateReceiving.
     */
    int activeCommand;
    /**
     * Decoded reply values; several builders also read current values from it.
     */
    HartDevice hartData;
    /**
     * Values to send; builders read it, and getRequestData exposes the same object.
     */
    HartDevice requestData;
    /**
     * Filled from box replies to 401 and 404.
     */
    BoxState boxInfo;
    /**
     * Read by buildBoxCommand4 to choose the output byte.
     */
    BoxState boxStatus;
    private boolean debugEnabled;
    /**
     * Set by parseFrameCode0 and cleared only by clearResponseFlags.
     */
    private boolean commandZeroReceived;
    /**
     * Set by the box 401 and 404 parsers and cleared only by clearResponseFlags.
     */
    private boolean boxResponseFlag;

    /**
     * Allocates the per-instance buffers and data objects; the static exchange state they work
     * with is left as it is, apart from responseReady.
     */
    public HartFrameProcessor() {
        int size = bufferSize;
        rxBuffer = new byte[size];
        txBuffer = new byte[size];
        auxBuffer = new byte[30];
        auxValues = new int[30];
        dataReady = 0;
        commandBufferSize = 28;
        fieldTypes = new int[28];
        activeCommand = -1;
        hartData = new HartDevice();
        requestData = new HartDevice();
        boxInfo = new BoxState();
        boxStatus = new BoxState();
        debugEnabled = false;
        commandZeroReceived = false;
        boxResponseFlag = false;
        // a new session starts ready to send, whatever an earlier one left pending
        responseReady = 1;
    }

    /**
     * Pseudo-code 99993 goes out as command 31 with three data bytes. The other command 31
     * builders send the same first and third bytes with a different second byte and, for some,
     * more data. parseFrameCode99993 reads the reply from index 13, past three data bytes.
     */
    private void buildFrameCode99993() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 31;
        txFrame.dataLength = 3;
        txFrame.data[0] = -3;
        txFrame.data[1] = 3;
        txFrame.data[2] = 62;
    }

    /**
     * Same request as buildFrameCode99993 with second data byte 4; decodeHartFrame hands the reply
     * to parseFrameCode99989.
     */
    private void buildFrameCode99989() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 31;
        txFrame.dataLength = 3;
        txFrame.data[0] = -3;
        txFrame.data[1] = 4;
        txFrame.data[2] = 62;
    }

    /**
     * Same request with second data byte 5; the reply is read by parseFrameCode99988 as 30 bytes
     * of text.
     */
    private void buildFrameCode99988() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 31;
        txFrame.dataLength = 3;
        txFrame.data[0] = -3;
        txFrame.data[1] = 5;
        txFrame.data[2] = 62;
    }

    /**
     * -120 is the byte 0x88 (136 unsigned). The code 99997 never appears on the wire, which is why
     * checkCommand accepts any received command while a 999xx code is expected.
     */
    private void buildFrameCode99997() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -120;
        txFrame.dataLength = 0;
    }

    /**
     * -68 is the byte 0xBC (188 unsigned), with no data.
     */
    private void buildFrameCode99996() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -68;
        txFrame.dataLength = 0;
    }

    /**
     * -116 is 0x8C (140 unsigned), the command byte buildFrameCode140 also sends, but here without
     * data bytes.
     */
    private void buildFrameCode99999() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -116;
        txFrame.dataLength = 0;
    }

    /**
     * Sends 0x8D (141 unsigned) with 16 data bytes: sensorType, connectionType, two zero bytes and
     * three big-endian floats. A float still at -1.0 in requestData is first replaced there by the
     * current hartData value, so that value is sent back unchanged.
     */
    private void buildFrameCode99998() {
        // A fresh array drops bytes left in txFrame.data by earlier builders.
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -115;
        txFrame.dataLength = 16;
        txFrame.data[0] = (byte) requestData.sensorType;
        txFrame.data[1] = (byte) requestData.connectionType;
        txFrame.data[2] = 0;
        txFrame.data[3] = 0;
        if (requestData.sensorValue == -1.0F) {
            requestData.sensorValue = hartData.sensorValue;
        }

        int i;
        for (i = 4; i < 8; ++i) {
            // Shifts of 24, 16, 8 and 0 put the most significant byte first: 1.0f (bits
            // 0x3F800000) becomes 3F 80 00 00 at indexes 4..7.
            txFrame.data[i] = (byte) (Float.floatToIntBits(requestData.sensorValue) >> 24 - (i - 4) * 8);
        }
        if (requestData.configValue == -1.0F) {
            requestData.configValue = hartData.configValue;
        }
        for (i = 8; i < 12; ++i) {
            txFrame.data[i] = (byte) (Float.floatToIntBits(requestData.configValue) >> 24 - (i - 8) * 8);
        }
        if (requestData.configOffsetValue == -1.0F) {
            requestData.configOffsetValue = hartData.configOffsetValue;
        }
        for (i = 12; i < 16; ++i) {
            txFrame.data[i] = (byte) (Float.floatToIntBits(requestData.configOffsetValue) >> 24 - (i - 12) * 8);
        }
    }

    /**
     * -39 is 0xD9, that is 217 unsigned; the builders for 217 to 241 all write their command as
     * the negative byte of the same value.
     */
    private void buildFrameCode217() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -39;
        txFrame.dataLength = 0;
    }

    /**
     * Command 31 with ten data bytes: the three-byte prefix, graphMode, outputType, unitTableCode
     * as a big-endian short, decimalIndex, and a two-byte value at 8..9.
     */
    private void buildFrameCode99992() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 31;
        txFrame.dataLength = 10;
        txFrame.data[0] = -3;
        txFrame.data[1] = 0;
        txFrame.data[2] = 62;
        txFrame.data[3] = (byte) requestData.graphMode;
        txFrame.data[4] = (byte) requestData.outputType;
        byte[] temp =
                ByteBuffer.allocate(2)
                        .putShort((short) requestData.unitTableCode)
                        .array();
        // ByteBuffer writes big-endian, so unitTableCode 300 (0x012C) goes out as 01 2C at indexes
        // 5 and 6.
        System.arraycopy(temp, 0, txFrame.data, 5, 2);
        txFrame.data[7] = (byte) requestData.decimalIndex;
        // Taken from hartData.shortB, the value from the last reply, not from requestData; when
        // that is 0 or negative, 2 is sent instead.
        short tmpShort = (short)
                (hartData.shortB > 0 ? hartData.shortB : 2);
        temp = ByteBuffer.allocate(2).putShort(tmpShort).array();
        System.arraycopy(temp, 0, txFrame.data, 8, 2);
    }

    private void buildFrameCode218() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -38;
        txFrame.dataLength = 0;
    }

    /**
     * Sends hartData.floatA and floatB, the values parseFrameCode99989 stores, as big-endian
     * floats at 3..6 and 7..10 behind the prefix; parseFrameCode99989 also reads this reply.
     */
    private void buildFrameCode99991() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 31;
        txFrame.dataLength = 11;
        txFrame.data[0] = -3;
        txFrame.data[1] = 1;
        txFrame.data[2] = 62;
        byte[] temp = ByteBuffer.allocate(4).putFloat(hartData.floatA).array();
        int i;
        for (i = 0; i < temp.length; ++i) {
            txFrame.data[i + 3] = temp[i];
        }

        temp = ByteBuffer.allocate(4).putFloat(hartData.floatB).array();
        for (i = 0; i < temp.length; ++i) {
            txFrame.data[i + 7] = temp[i];
        }
    }

    private void buildFrameCode219() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -37;
        txFrame.dataLength = 0;
    }

    /**
     * Sends textValue behind the three-byte prefix in a fresh zero-filled array, so a shorter text
     * is padded with zero bytes up to the 30 text bytes that dataLength 33 covers.
     */
    private void buildFrameCode99990() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 31;
        txFrame.dataLength = 33;
        txFrame.data[0] = -3;
        txFrame.data[1] = 2;
        txFrame.data[2] = 62;
        byte[] temp = hartData.textValue.getBytes();
        // A text of more than 77 encoded bytes does not fit the 80-byte array, and
        // System.arraycopy throws; bytes past the 30th are copied but not sent.
        System.arraycopy(temp, 0, txFrame.data, 3, temp.length);
    }

    private void buildFrameCode220() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -36;
        txFrame.dataLength = 1;
        txFrame.data[0] = (byte) requestData.unitCode;
    }

    /**
     * -63 is 0xC1 (193 unsigned), with requestData.connectionType as the only data byte.
     */
    private void buildFrameCode99994() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -63;
        txFrame.dataLength = 1;
        txFrame.data[0] = (byte) requestData.connectionType;
    }

    private void buildFrameCode221() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -35;
        txFrame.dataLength = 0;
    }

    /**
     * -65 is 0xBF (191 unsigned), with four selector bytes from requestData; parseFrameCode99995
     * reads the same four back from indexes 10..13.
     */
    private void buildFrameCode99995() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -65;
        txFrame.dataLength = 4;
        txFrame.data[0] = (byte) requestData.measureSubMode;
        txFrame.data[1] = (byte) requestData.measureMode;
        txFrame.data[2] = (byte) requestData.codeD;
        txFrame.data[3] = (byte) requestData.codeE;
    }

    /**
     * Like the other HART parsers except parseFrameCode0, it assumes the long-frame layout:
     * delimiter 0, address 1..5, command 6, byte count 7, two bytes at 8 and 9 (getStatusByte
     * reads 8), and data from 10. It serves replies to 99998 and 99999, reads floats at 14, 18 and
     * 22, and does not read indexes 12 and 13.
     */
    private void parseFrameCode99998() {
        hartData.sensorType = rxBuffer[10];
        hartData.connectionType = rxBuffer[11];
        hartData.sensorValue = ByteBuffer.wrap(rxBuffer, 14, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.configValue = ByteBuffer.wrap(rxBuffer, 18, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.configOffsetValue = ByteBuffer.wrap(rxBuffer, 22, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        dataReady = 1;
    }

    /**
     * Sends biasValue as exactly 11 ASCII characters: formatted with seven decimals,
     * right-aligned, and padded on the left with '0'.
     */
    private void buildFrameCode222() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -34;
        txFrame.dataLength = 11;
        byte[] buffer = new byte[11];
        byte[] src = String.format("%.7f", requestData.biasValue).getBytes();
        // Example: 0.5 formats as "0.5000000" (9 characters), so diff is 2 and the buffer becomes
        // "000.5000000". A text longer than 11 gives a negative diff and loses its leading
        // characters.
        int diff = 11 - src.length;
        // right-align the text and pad it with '0' on the left
        for (int i = 10; i >= 0; --i) {
            int pos = i - diff;
            if (pos >= 0) {
                buffer[i] = src[pos];
            } else {
                buffer[i] = 48;
            }
        }
        System.arraycopy(buffer, 0, txFrame.data, 0, 11);
    }

    /**
     * Stores the first data byte (index 10), signed, as alarmSelectionCode.
     */
    private void parseFrameCode100() {
        hartData.alarmSelectionCode = rxBuffer[10];
        dataReady = 1;
    }

    private void buildFrameCode223() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -33;
        txFrame.dataLength = 0;
    }

    /**
     * rangeSelect is read unsigned from index 10, and a big-endian float follows at 11..14.
     */
    private void parseFrameCode217() {
        hartData.rangeSelect = rxBuffer[10] & 0xff;
        hartData.rangeLimit = ByteBuffer.wrap(rxBuffer, 11, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        dataReady = 1;
    }

    /**
     * Sends gainValue with eight decimals as ASCII, ten bytes long: 1.5 gives "1.50000000"
     * exactly. Shorter text is followed by zero bytes from the fresh array, and longer text is cut
     * to ten characters.
     */
    private void buildFrameCode224() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -32;
        txFrame.dataLength = 10;
        byte[] src = String.format("%.8f", requestData.gainValue).getBytes();
        System.arraycopy(src, 0, txFrame.data, 0, src.length);
    }

    /**
     * rangeValue is a big-endian double, eight bytes at 11..18.
     */
    private void parseFrameCode218() {
        hartData.rangeCode = rxBuffer[10] & 0xff;
        hartData.rangeValue = ByteBuffer.wrap(rxBuffer, 11, 8).order(ByteOrder.BIG_ENDIAN).getDouble();
        dataReady = 1;
    }

    private void buildFrameCode225() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -31;
        txFrame.dataLength = 0;
    }

    /**
     * unitCode is read unsigned, then zeroValue and spanValue as big-endian floats at 11 and 15.
     */
    private void parseFrameCode219() {
        hartData.unitCode = rxBuffer[10] & 0xff;
        hartData.zeroValue = ByteBuffer.wrap(rxBuffer, 11, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.spanValue = ByteBuffer.wrap(rxBuffer, 15, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        dataReady = 1;
    }

    /**
     * Sends scaleValue with six decimals as eight bytes: 1.5 gives "1.500000".
     */
    private void buildFrameCode226() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -30;
        txFrame.dataLength = 8;
        byte[] src =
                String.format("%.6f", requestData.scaleValue).getBytes();
        System.arraycopy(src, 0, txFrame.data, 0, src.length);
    }

    /**
     * Stores the byte without & 0xff, so values 128..255 arrive as -128..-1.
     */
    private void parseFrameCode220() {
        hartData.unitCode = rxBuffer[10];
        dataReady = 1;
    }

    private void buildFrameCode227() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -29;
        txFrame.dataLength = 0;
    }

    /**
     * Reads 11 ASCII characters at 10..20 into biasValue. Text that does not parse is only printed
     * and leaves the previous value, and dataReady is still set.
     */
    private void parseFrameCode221() {
        StringBuilder bias = new StringBuilder();
        for (int i = 10; i < 21; ++i) {
            bias.append((char) rxBuffer[i]);
        }
        try {
            hartData.biasValue = Double.parseDouble(bias.toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        dataReady = 1;
    }

    /**
     * Sends the limitEnabled byte, then the limitValue float bits most significant byte first at
     * 1..4.
     */
    private void buildFrameCode228() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -28;
        txFrame.dataLength = 5;
        txFrame.data[0] = (byte) requestData.limitEnabled;
        int tmp = Float.floatToIntBits(requestData.limitValue);

        for (int i = 0; i < 4; ++i) {
            txFrame.data[i + 1] = (byte) (tmp >> 24 - i * 8);
        }
    }

    /**
     * Same 11-character read as parseFrameCode221 but without the catch. Text that does not parse
     * throws NumberFormatException out of decodeHartFrame before commandState, responseReady and
     * the receive state are reset.
     */
    private void parseFrameCode222() {
        StringBuilder biasText = new StringBuilder();
        for (int i = 10; i < 21; ++i) {
            biasText.append((char) rxBuffer[i]);
        }
        hartData.biasValue = Double.parseDouble(biasText.toString());
        dataReady = 1;
    }

    /**
     * Sends the offsetEnabled byte and the offsetValue float bits most significant byte first, in
     * the same layout as buildFrameCode228.
     */
    private void buildFrameCode229() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -27;
        txFrame.dataLength = 5;
        txFrame.data[0] = (byte) requestData.offsetEnabled;
        int tmp = Float.floatToIntBits(requestData.offsetValue);
        for (int i = 0; i < 4; ++i) {
            txFrame.data[i + 1] = (byte) (tmp >> 24 - i * 8);
        }
    }

    /**
     * Serves both 223 and 224: ten ASCII characters at 10..19, the width buildFrameCode224 writes;
     * malformed text throws NumberFormatException.
     */
    private void parseFrameCode223() {
        StringBuilder gainText = new StringBuilder();
        for (int i = 10; i < 20; ++i) {
            gainText.append((char) rxBuffer[i]);
        }
        hartData.gainValue = Double.parseDouble(gainText.toString());
        dataReady = 1;
    }

    /**
     * Sends the gainEnabled byte and the gainSwitchValue float bits, in the layout of
     * buildFrameCode228.
     */
    private void buildFrameCode230() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -26;
        txFrame.dataLength = 5;
        txFrame.data[0] = (byte) requestData.gainEnabled;
        int tmp = Float.floatToIntBits(requestData.gainSwitchValue);
        for (int i = 0; i < 4; ++i) {
            txFrame.data[i + 1] = (byte) (tmp >> 24 - i * 8);
        }
    }

    /**
     * Serves 225 and 226: eight characters at 10..17, the width buildFrameCode226 sends;
     * parseFloat throws on malformed text.
     */
    private void parseFrameCode225() {
        StringBuilder scaleText = new StringBuilder();
        for (int i = 10; i < 18; ++i) {
            scaleText.append((char) rxBuffer[i]);
        }
        hartData.scaleValue = Float.parseFloat(scaleText.toString());
        dataReady = 1;
    }

    private void buildFrameCode231() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -25;
        txFrame.dataLength = 1;
        txFrame.data[0] = (byte) requestData.mode;
    }

    /**
     * Three enable bytes at 10..12, then pointFlags as a big-endian short at 13..14.
     */
    private void parseFrameCode227() {
        hartData.limitEnabled = rxBuffer[10];
        hartData.offsetEnabled = rxBuffer[11];
        hartData.gainEnabled = rxBuffer[12];
        hartData.pointFlags = ByteBuffer.wrap(rxBuffer, 13, 2).order(ByteOrder.BIG_ENDIAN).getShort();
        dataReady = 1;
    }

    /**
     * Sends mode followed by modeValue as an int, most significant byte first; parseFrameCode231
     * reads the same layout back.
     */
    private void buildFrameCode232() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -24;
        txFrame.dataLength = 5;
        txFrame.data[0] = (byte) requestData.mode;

        for (int i = 0; i < 4; ++i) {
            txFrame.data[i + 1] = (byte) (requestData.modeValue >> 24 - i * 8);
        }
    }

    /**
     * Reads the layout buildFrameCode228 sends: an enable byte at 10 and a big-endian float at
     * 11..14.
     */
    private void parseFrameCode228() {
        hartData.limitEnabled = rxBuffer[10];
        hartData.limitValue = ByteBuffer.wrap(rxBuffer, 11, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        dataReady = 1;
    }

    private void buildFrameCode233() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -23;
        txFrame.dataLength = 1;
        txFrame.data[0] = (byte) requestData.channel;
    }

    /**
     * Reads the buildFrameCode229 layout back: offsetEnabled at 10, offsetValue at 11..14.
     */
    private void parseFrameCode229() {
        hartData.offsetEnabled = rxBuffer[10];
        hartData.offsetValue = ByteBuffer.wrap(rxBuffer, 11, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        dataReady = 1;
    }

    /**
     * Sends the channel byte, then channelValue with six decimals in the next eight bytes: 2.5
     * becomes "2.500000" at indexes 1..8.
     */
    private void buildFrameCode234() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -22;
        txFrame.dataLength = 9;
        txFrame.data[0] = (byte) requestData.channel;
        byte[] src =
                String.format("%.6f", requestData.channelValue).getBytes();
        System.arraycopy(src, 0, txFrame.data, 1, src.length);
    }

    /**
     * Reads the buildFrameCode230 layout back: gainEnabled at 10, gainSwitchValue at 11..14.
     */
    private void parseFrameCode230() {
        hartData.gainEnabled = rxBuffer[10];
        hartData.gainSwitchValue = ByteBuffer.wrap(rxBuffer, 11, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        dataReady = 1;
    }

    private void buildFrameCode235() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -21;
        txFrame.dataLength = 0;
    }

    /**
     * Serves 231 and 232: mode at 10 and a big-endian int at 11..14.
     */
    private void parseFrameCode231() {
        hartData.mode = rxBuffer[10];
        hartData.modeValue = ByteBuffer.wrap(rxBuffer, 11, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        dataReady = 1;
    }

    private void buildFrameCode236() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -20;
        txFrame.dataLength = 0;
    }

    /**
     * Serves 233 and 234: the channel byte at 10 and eight ASCII characters at 11..18 parsed as a
     * float; malformed text throws NumberFormatException.
     */
    private void parseFrameCode233() {
        hartData.channel = rxBuffer[10];
        StringBuilder channelText = new StringBuilder();
        for (int i = 11; i < 19; ++i) {
            channelText.append((char) rxBuffer[i]);
        }
        hartData.channelValue = Float.parseFloat(channelText.toString());
        dataReady = 1;
    }

    /**
     * Sends two bytes, optionGroup then optionIndex, which parseFrameCode236 reads back from 10
     * and 11.
     */
    private void buildFrameCode237() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -19;
        txFrame.dataLength = 2;
        txFrame.data[0] = (byte) requestData.optionGroup;
        txFrame.data[1] = (byte) requestData.optionIndex;
    }

    /**
     * Reads from index 13, past three data bytes. The fields match parseFrameCode99993, except
     * that displayUnit is set to -1 instead of to unitTableCode.
     */
    private void parseFrameCode99992() {
        hartData.graphMode = rxBuffer[13];
        hartData.outputType = rxBuffer[14];
        hartData.unitTableCode = ByteBuffer.wrap(rxBuffer, 15, 2).order(ByteOrder.BIG_ENDIAN).getShort();
        hartData.decimalIndex = rxBuffer[17];
        hartData.shortB = ByteBuffer.wrap(rxBuffer, 18, 2).order(ByteOrder.BIG_ENDIAN).getShort();
        hartData.displayUnit = -1;
        dataReady = 1;
    }

    /**
     * Three code bytes at 10..12, then two big-endian ints at 13 and 17.
     */
    private void parseFrameCode235() {
        hartData.rangeA = rxBuffer[10];
        hartData.rangeB = rxBuffer[11];
        hartData.rangeC = rxBuffer[12];
        hartData.rangeLow = ByteBuffer.wrap(rxBuffer, 13, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        hartData.rangeHigh = ByteBuffer.wrap(rxBuffer, 17, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        dataReady = 1;
    }

    /**
     * Sends outputValue with five decimals as exactly ten characters, padded on the left with '0':
     * 12.5 gives "12.50000" (8 characters), diff is 2, and "0012.50000" is sent.
     */
    private void buildFrameCode238() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -18;
        txFrame.dataLength = 10;
        byte[] buffer = new byte[10];
        byte[] temp = String.format("%.5f", requestData.outputValue).getBytes();
        int diff = 10 - temp.length;
        // right-align the text and pad it with '0' on the left
        for (int i = 9; i >= 0; --i) {
            int pos = i - diff;
            if (pos >= 0) {
                buffer[i] = temp[pos];
            } else {
                buffer[i] = 48;
            }
        }
        System.arraycopy(buffer, 0, txFrame.data, 0, 10);
    }

    /**
     * Serves 99989 and 99991: big-endian floats at 13..16 and 17..20.
     */
    private void parseFrameCode99989() {
        hartData.floatA = ByteBuffer.wrap(rxBuffer, 13, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.floatB = ByteBuffer.wrap(rxBuffer, 17, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        dataReady = 1;
    }

    /**
     * Serves 236 and 237.
     */
    private void parseFrameCode236() {
        hartData.optionGroup = rxBuffer[10];
        hartData.optionIndex = rxBuffer[11];
        Log.i("command236", hartData.optionGroup + "=====" + hartData.optionIndex);
        dataReady = 1;
    }

    /**
     * Sends ratioValue with one decimal as four characters. Shorter text is left-padded with '0'
     * (2.5 gives "02.5"); text of four or more characters is copied as it is, and only its first
     * four bytes are sent.
     */
    private void buildFrameCode239() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -17;
        txFrame.dataLength = 4;
        byte[] temp = new byte[4];
        byte[] ratioText = String.format("%.1f", requestData.ratioValue).getBytes();
        int diff = 4 - ratioText.length;
        if (diff > 0) {
            // right-align the text and pad it with '0' on the left
            for (int j = 3; j >= 0; --j) {
                int pos = j - diff;
                if (pos >= 0) {
                    temp[j] = ratioText[pos];
                } else {
                    temp[j] = 48;
                }
            }
            System.arraycopy(temp, 0, txFrame.data, 0, 4);
        } else {
            System.arraycopy(ratioText, 0, txFrame.data, 0, ratioText.length);
        }
    }

    /**
     * Serves 99988 and 99990. The 30 bytes from index 13 become textValue in the platform charset,
     * and any zero padding stays in the string as NUL characters.
     */
    private void parseFrameCode99988() {
        byte[] textBytes = new byte[30];
        System.arraycopy(rxBuffer, 13, textBytes, 0, 30);
        hartData.textValue = new String(textBytes);
        dataReady = 1;
    }

    /**
     * Ten ASCII characters at 10..19 are parsed as a float; malformed text throws
     * NumberFormatException.
     */
    private void parseFrameCode238() {
        StringBuilder outputValueText = new StringBuilder();
        for (int i = 10; i < 20; ++i) {
            outputValueText.append((char) rxBuffer[i]);
        }
        hartData.outputValue = Float.parseFloat(outputValueText.toString());
        dataReady = 1;
    }

    private void buildFrameCode240() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -16;
        txFrame.dataLength = 0;
    }

    /**
     * Same layout as parseFrameCode99992, but displayUnit takes unitTableCode.
     */
    private void parseFrameCode99993() {
        hartData.graphMode = rxBuffer[13];
        hartData.outputType = rxBuffer[14];
        hartData.unitTableCode = ByteBuffer.wrap(rxBuffer, 15, 2).order(ByteOrder.BIG_ENDIAN).getShort();
        hartData.decimalIndex = rxBuffer[17];
        hartData.shortB = ByteBuffer.wrap(rxBuffer, 18, 2).order(ByteOrder.BIG_ENDIAN).getShort();
        hartData.displayUnit = hartData.unitTableCode;
        dataReady = 1;
    }

    /**
     * No reply bytes are read; decodeHartFrame also skips the status check for 239.
     */
    private void parseFrameCode239() {
        dataReady = 1;
    }

    /**
     * Sends requestData.intValue most significant byte first; parseFrameCode240 reads a big-endian
     * int from 10..13.
     */
    private void buildFrameCode241() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -15;
        txFrame.dataLength = 4;

        for (int i = 0; i < 4; ++i) {
            txFrame.data[i] = (byte) (requestData.intValue >> 24 - i * 8);
        }
    }

    private void parseFrameCode99994() {
        hartData.connectionType = rxBuffer[10];
        dataReady = 1;
    }

    private void parseFrameCode240() {
        hartData.intValue = ByteBuffer.wrap(rxBuffer, 10, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        dataReady = 1;
    }

    /**
     * Reads back the four selectors buildFrameCode99995 writes and marks sensorType and
     * displayUnit as -1.
     */
    private void parseFrameCode99995() {
        hartData.measureSubMode = rxBuffer[10];
        hartData.measureMode = rxBuffer[11];
        hartData.codeD = rxBuffer[12];
        hartData.codeE = rxBuffer[13];
        hartData.sensorType = -1;
        hartData.displayUnit = -1;
        dataReady = 1;
    }

    /**
     * Copies the requested value instead of reading the reply, so after a successful 241
     * hartData.intValue equals what was sent.
     */
    private void parseFrameCode241() {
        hartData.intValue = requestData.intValue;
        dataReady = 1;
    }

    /**
     * measureSubMode and sensorType both take index 10. measureMode is the position that
     * mapMeasureMode gives the type code at 11, and two big-endian floats follow at 13 and 17.
     */
    private void parseFrameCode99997() {
        hartData.measureSubMode = rxBuffer[10];
        hartData.measureMode = mapMeasureMode(rxBuffer[10], rxBuffer[11]);
        hartData.wiringType = rxBuffer[12];
        hartData.valueD = ByteBuffer.wrap(rxBuffer, 13, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.valueE = ByteBuffer.wrap(rxBuffer, 17, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.sensorType = rxBuffer[10];
        dataReady = 1;
    }

    /**
     * Three code bytes at 10..12 and big-endian floats at 13 and 17.
     */
    private void parseFrameCode99996() {
        hartData.codeD = rxBuffer[10];
        hartData.codeE = rxBuffer[11];
        hartData.codeF = rxBuffer[12];
        hartData.valueF = ByteBuffer.wrap(rxBuffer, 13, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.valueG = ByteBuffer.wrap(rxBuffer, 17, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        dataReady = 1;
    }

    /**
     * Turns a sub mode and a type code into the type's 0-based position within that sub mode's
     * group. For example, sub mode 1 with type 5 gives 3 and with type 18 gives 8, and sub mode 2
     * with type 19 gives 5. Any other pair, including a type code from another group, gives -1.
     */
    private int mapMeasureMode(byte measureSubMode, byte typeCode) {
        switch (measureSubMode) {
            case 0:
                switch (typeCode) {
                    case 0:
                        return 0;
                    case 1:
                        return 1;
                }
                break;
            case 1:
                switch (typeCode) {
                    case 2:
                        return 0;
                    case 3:
                        return 1;
                    case 4:
                        return 2;
                    case 5:
                        return 3;
                    case 6:
                        return 4;
                    case 7:
                        return 5;
                    case 8:
                        return 6;
                    case 9:
                        return 7;
                    case 18:
                        return 8;
                }
                break;
            case 2:
                switch (typeCode) {
                    case 10:
                        return 0;
                    case 11:
                        return 1;
                    case 12:
                        return 2;
                    case 13:
                        return 3;
                    case 14:
                        return 4;
                    case 19:
                        return 5;
                    case 20:
                        return 6;
                }
                break;
            case 3:
                switch (typeCode) {
                    case 15:
                        return 0;
                    case 16:
                        return 1;
                    case 17:
                        return 2;
                }
        }

        return -1;
    }

    /**
     * Sends one data byte, requestData.alarmSelectionCode; parseFrameCode100 stores index 10 of
     * the reply in the same field.
     */
    private void buildFrameCode100() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 100;
        txFrame.dataLength = 1;
        txFrame.data[0] = (byte) requestData.alarmSelectionCode;
    }

    /**
     * No reply bytes are read for 36; only dataReady is set.
     */
    void parseFrameCode36() {
        dataReady = 1;
    }

    void buildFrameCode12() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 12;
        txFrame.dataLength = 0;
    }

    void buildFrameCode43() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 43;
        txFrame.dataLength = 0;
    }

    public BoxState getBoxStatus() {
        return boxStatus;
    }

    void parseFrameCode37() {
        dataReady = 1;
    }

    void buildFrameCode13() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 13;
        txFrame.dataLength = 0;
    }

    /**
     * One data byte, requestData.rangeUnitsCode, which parseFrameCode44 reads back from index 10.
     */
    void buildFrameCode44() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 44;
        txFrame.dataLength = 1;
        txFrame.data[0] = (byte) requestData.rangeUnitsCode;
    }

    /**
     * Returns the live buffer, not a copy; transmitFrame reads the encoded bytes from it.
     */
    public byte[] getTxBuffer() {
        return txBuffer;
    }

    /**
     * fixedCurrent is a big-endian float at 10..13.
     */
    void parseFrameCode40() {
        hartData.fixedCurrent = ByteBuffer.wrap(rxBuffer, 10, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        Log.i(logTag, "Decode_Command_40:data.fixedCurrentValue is " + hartData.fixedCurrent);
        dataReady = 1;
    }

    /**
     * -126 is 0x82 (130 unsigned), with no data.
     */
    void buildFrameCode130() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -126;
        txFrame.dataLength = 0;
    }

    /**
     * Sends requestData.floatValue as four big-endian bytes; i and j step together, so temp[0..3]
     * lands in data[0..3].
     */
    void buildFrameCode45() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 45;
        txFrame.dataLength = 4;
        byte[] temp = ByteBuffer.allocate(4).putFloat(requestData.floatValue).array();
        int i = 0;

        for (int j = 0; i < temp.length; ++j) {
            txFrame.data[j] = temp[i];
            ++i;
        }
    }

    public HartDevice getRequestData() {
        return requestData;
    }

    void parseFrameCode41() {
        dataReady = 1;
    }

    /**
     * -125 is 0x83 (131 unsigned); sensorType and connectionType are followed by a fixed third
     * byte -5 (0xFB).
     */
    void buildFrameCode131() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -125;
        txFrame.dataLength = 3;
        txFrame.data[0] = (byte) requestData.sensorType;
        txFrame.data[1] = (byte) requestData.connectionType;
        txFrame.data[2] = -5;
    }

    /**
     * Same as buildFrameCode45 with command 46.
     */
    void buildFrameCode46() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 46;
        txFrame.dataLength = 4;
        byte[] temp = ByteBuffer.allocate(4).putFloat(requestData.floatValue).array();
        int i = 0;

        for (int j = 0; i < temp.length; ++j) {
            txFrame.data[j] = temp[i];
            ++i;
        }
    }

    public boolean isBoxResponseFlag() {
        return boxResponseFlag;
    }

    void parseFrameCode42() {
        dataReady = 1;
    }

    void buildFrameCode14() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 14;
        txFrame.dataLength = 0;
    }

    /**
     * One data byte, requestData.transferFunction.
     */
    void buildFrameCode47() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 47;
        txFrame.dataLength = 1;
        txFrame.data[0] = (byte) requestData.transferFunction;
    }

    public boolean isCommandZeroReceived() {
        return commandZeroReceived;
    }

    void parseFrameCode43() {
        dataReady = 1;
    }

    /**
     * Sends 0x8C (140 unsigned) with a single zero data byte; parseFrameCode140 reads its values
     * from 11 and 12.
     */
    void buildFrameCode140() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -116;
        txFrame.dataLength = 1;
        txFrame.data[0] = 0;
    }

    void buildFrameCode48() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 48;
        txFrame.dataLength = 0;
    }

    /**
     * True in box mode, where activeCommand holds a header state of 0 or more; startHartCommand
     * and reset set it to -1.
     */
    public boolean hasActiveCommand() {
        return activeCommand >= 0;
    }

    void parseFrameCode44() {
        hartData.rangeUnitsCode = rxBuffer[10];
        dataReady = 1;
    }

    /**
     * Sends 0x8D (141 unsigned) with a zero byte ahead of sensorType and connectionType;
     * buildFrameCode99998 sends the same command byte with a 16-byte layout.
     */
    void buildFrameCode141() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -115;
        txFrame.dataLength = 3;
        txFrame.data[0] = 0;
        txFrame.data[1] = (byte) requestData.sensorType;
        txFrame.data[2] = (byte) requestData.connectionType;
    }

    void buildFrameCode50() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 50;
        txFrame.dataLength = 0;
    }

    /**
     * Returns to HART mode and to idle, so the next sendPollOrCommand polls with command 0 first.
     * Unlike resetState, it leaves receiveState, rxIndex, frameReady and preambleCount as they
     * are.
     */
    public boolean reset() {
        commandState = 0;
        activeCommand = -1;
        clearTxBuffer();
        clearRxBuffer();
        return true;
    }

    /**
     * floatValue is a big-endian float at 10..13; parseFrameCode46 reads the same.
     */
    void parseFrameCode45() {
        hartData.floatValue = ByteBuffer.wrap(rxBuffer, 10, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        dataReady = 1;
    }

    void buildFrameCode15() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 15;
        txFrame.dataLength = 0;
    }

    /**
     * Sends the primary variable code from the last command 50 reply (hartData.pvVariableCode), or
     * 0 while that field is negative.
     */
    void buildFrameCode52() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 52;
        txFrame.dataLength = 1;
        int pvCode = hartData.pvVariableCode;
        if (pvCode > -1) {
            txFrame.data[0] = (byte) pvCode;
        } else {
            txFrame.data[0] = 0;
        }
    }

    void parseFrameCode46() {
        hartData.floatValue = ByteBuffer.wrap(rxBuffer, 10, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        dataReady = 1;
    }

    /**
     * -106 is 0x96 (150 unsigned), with one fixed data byte, 22.
     */
    void buildFrameCode150() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -106;
        txFrame.dataLength = 1;
        txFrame.data[0] = 22;
    }

    /**
     * Same variable code choice as buildFrameCode52, followed by requestData.rangeUnitsCode.
     */
    void buildFrameCode53() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 53;
        txFrame.dataLength = 2;
        int pvCode = hartData.pvVariableCode;
        if (pvCode > -1) {
            txFrame.data[0] = (byte) pvCode;
        } else {
            txFrame.data[0] = 0;
        }

        txFrame.data[1] = (byte) requestData.rangeUnitsCode;
    }

    void parseFrameCode47() {
        hartData.transferFunction = rxBuffer[10];
        dataReady = 1;
    }

    /**
     * -105 is 0x97 (151 unsigned). It sends fixed bytes 22 and -6 (0xFA) and then the low byte of
     * requestData.displayUnit.
     */
    void buildFrameCode151() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -105;
        txFrame.dataLength = 3;
        txFrame.data[0] = 22;
        txFrame.data[1] = -6;
        txFrame.data[2] = (byte) requestData.displayUnit;
    }

    /**
     * Command 31 with dataLength 3, but only two bytes are set; the third is 0 from the fresh
     * array.
     */
    void buildFrameCode64768() {
        txFrame.data = new byte[bufferSize];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 31;
        txFrame.dataLength = 3;
        txFrame.data[0] = -3;
        txFrame.data[1] = 0;
    }

    /**
     * Stores only the data byte at index 16, the seventh data byte.
     */
    void parseFrameCode48() {
        hartData.statusByte = rxBuffer[16];
        dataReady = 1;
    }

    void buildFrameCode16() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 16;
        txFrame.dataLength = 0;
    }

    /**
     * The contrast comes from hartData and the PV selection from requestData; the 255-byte array
     * is larger than needed, since four bytes are sent.
     */
    void buildFrameCode64769() {
        txFrame.data = new byte[255];
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 31;
        txFrame.dataLength = 4;
        txFrame.data[0] = -3;
        txFrame.data[1] = 1;
        txFrame.data[2] = (byte) hartData.displayContrast;
        txFrame.data[3] = (byte) requestData.displayPvSelection;
    }

    /**
     * Four variable codes, read unsigned from 10..13.
     */
    void parseFrameCode50() {
        hartData.pvVariableCode = rxBuffer[10] & 0xff;
        hartData.svVariableCode = rxBuffer[11] & 0xff;
        hartData.tvVariableCode = rxBuffer[12] & 0xff;
        hartData.fvVariableCode = rxBuffer[13] & 0xff;
        Log.i(logTag, "PVVariableCode: " + hartData.pvVariableCode);
        Log.i(logTag, "SVVariableCode: " + hartData.svVariableCode);
        Log.i(logTag, "TVVariableCode: " + hartData.tvVariableCode);
        Log.i(logTag, "FVVariableCode: " + hartData.fvVariableCode);
        dataReady = 1;
    }

    /**
     * Packs statusText with packSixBit at width 32 and copies every byte it returns; dataLength is
     * fixed at 24, the size parseFrameCode12 reads back.
     */
    void buildFrameCode17() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 17;
        txFrame.dataLength = 24;
        byte[] temp = HartUtil.packSixBit(requestData.statusText, 32);

        for (int i = 0; i < temp.length; ++i) {
            txFrame.data[i] = temp[i];
        }
    }

    /**
     * Sends only the two prefix bytes; parseFrameCode64770 reads the reply from index 12.
     */
    void buildFrameCode64770() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 31;
        txFrame.dataLength = 2;
        txFrame.data[0] = -3;
        txFrame.data[1] = 2;
    }

    void parseFrameCode52() {
        dataReady = 1;
    }

    /**
     * A null tag or descriptor is first replaced in requestData by an empty string. The packed tag
     * (width 8) and descriptor (width 16) are copied back to back, and day, month and year - 1900
     * follow right after them. dataLength 21 leaves 18 bytes for the two strings, which
     * parseFrameCode13 reads as 6 and 12 bytes.
     */
    void buildFrameCode18() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 18;
        txFrame.dataLength = 21;
        if (requestData.tag == null) {
            requestData.tag = "";
        }

        byte[] temp = HartUtil.packSixBit(requestData.tag, 8);
        int i = 0;

        int j;
        for (j = 0; j < temp.length; ++j) {
            txFrame.data[j] = temp[j];
        }

        if (requestData.descriptor == null) {
            requestData.descriptor = "";
        }

        temp = HartUtil.packSixBit(requestData.descriptor, 16);

        while (i < temp.length) {
            txFrame.data[j] = temp[i];
            ++i;
            ++j;
        }

        txFrame.data[j] = (byte) requestData.day;
        txFrame.data[j + 1] = (byte) requestData.month;
        // One byte for the year: 1900 + n goes out as n.
        txFrame.data[j + 2] = (byte) (requestData.year - 1900);
    }

    /**
     * Splits each register into high and low bytes by division: registerLow 1000 gives 3 and 232
     * (1000 - 3 * 256). The two bounds come from hartData, not from requestData, and land at 6..9
     * and 10..13.
     */
    void buildFrameCode64771() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 31;
        txFrame.dataLength = 14;
        int registerLowHigh = requestData.registerLow / 256;
        int registerHighHigh = requestData.registerHigh / 256;
        txFrame.data[0] = -3;
        txFrame.data[1] = 3;
        txFrame.data[2] = (byte) registerLowHigh;
        txFrame.data[3] = (byte) (requestData.registerLow - registerLowHigh * 256);
        txFrame.data[4] = (byte) registerHighHigh;
        txFrame.data[5] = (byte) (requestData.registerHigh - registerHighHigh * 256);
        byte[] temp = ByteBuffer.allocate(4).putFloat(hartData.lowerBound).array();
        int i = 0;

        int j;
        for (j = 6; i < temp.length; ++j) {
            txFrame.data[j] = temp[i];
            ++i;
        }

        temp = ByteBuffer.allocate(4).putFloat(hartData.upperBound).array();

        // i starts again at 0 while j carries on from 10, so upperBound fills 10..13.
        for (i = 0; i < temp.length; ++j) {
            txFrame.data[j] = temp[i];
            ++i;
        }
    }

    /**
     * Reports 1 in responseReady, meaning the send methods may send the next command.
     */
    public boolean isResponseReady() {
        return responseReady == 1;
    }

    /**
     * Stores the signed byte at index 10 as rangeUnitsCode.
     */
    void parseFrameCode53() {
        hartData.rangeUnitsCode = rxBuffer[10];
        dataReady = 1;
    }

    /**
     * Parses finalAssemblyNumber as a decimal int and sends its three low-order bytes: 70000 is
     * 0x00011170, so 01 11 70 goes out. A null or non-numeric string throws NumberFormatException.
     */
    void buildFrameCode19() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 19;
        txFrame.dataLength = 3;
        byte[] temp = ByteBuffer.allocate(4).putInt(Integer.parseInt(requestData.finalAssemblyNumber)).array();
        byte[] sn = new byte[3];

        int j;
        for (j = 0; j < 3; ++j) {
            sn[j] = temp[j + 1];
        }

        for (j = 0; j < 3; ++j) {
            txFrame.data[j] = sn[j];
        }
    }

    void buildFrameCode76() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 76;
        txFrame.dataLength = 0;
    }

    /**
     * commandState 0 means the next sendPollOrCommand would send a poll.
     */
    public boolean isIdleState() {
        return commandState == 0;
    }

    /**
     * Both values come from 12 and 13, past two data bytes; the stored displayPvSelection later
     * picks the unit in parseFrameCode64770.
     */
    void parseFrameCode64768() {
        hartData.displayContrast = rxBuffer[12] & 0xff;
        hartData.displayPvSelection = rxBuffer[13] & 0xff;
        Log.i(logTag, "localDisplayScreenContrast: " + hartData.displayContrast);
        Log.i(logTag, "localDisplayPVSelection: " + hartData.displayPvSelection);
        dataReady = 1;
    }

    void buildFrameCode2() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 2;
        txFrame.dataLength = 0;
    }

    /**
     * Replaces the transport and then sends through sendPollOrCommand, so the requested command
     * may not go out on this call.
     */
    public int sendHartCommand(CommChannel channel, int command) {
        this.transport = channel;
        return this.sendPollOrCommand(command);
    }

    public void restorePollingAddress() {
        this.pollingAddress = this.savedPollingAddress;
    }

    void parseFrameCode64769() {
        hartData.displayContrast = rxBuffer[12] & 0xff;
        hartData.displayPvSelection = rxBuffer[13] & 0xff;
        dataReady = 1;
    }

    /**
     * -54 is 0xCA (202 unsigned). displayUnit is split into a high byte (displayUnit / 256) and a
     * low byte: 300 gives 1 and 44. displayFlag2 and displayUnitExtra come from hartData, the rest
     * from requestData.
     */
    void buildFrameCode202() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -54;
        txFrame.dataLength = 8;
        int hiByte = requestData.displayUnit / 256;
        txFrame.data[0] = 62;
        txFrame.data[1] = (byte) hartData.displayFlag2;
        txFrame.data[2] = (byte) requestData.displayFlag1;
        txFrame.data[3] = (byte) hiByte;
        txFrame.data[4] = (byte) (requestData.displayUnit - hiByte * 256);
        txFrame.data[5] = (byte) requestData.displayFlag4;
        txFrame.data[6] = (byte) requestData.displayFlag5;
        txFrame.data[7] = (byte) hartData.displayUnitExtra;
    }

    /**
     * Reads the byte after the byte count: index 8 in a long frame, 4 in a short one.
     */
    byte getStatusByte() {
        byte status = rxBuffer[rxByteCountPos + 1];
        return status;
    }

    public void setTransport(CommChannel transport) {
        this.transport = transport;
    }

    /**
     * Rebuilds each register from two bytes (3 and 232 give 1000), then derives displayUnit from a
     * displayPvSelection stored by an earlier 64768, 64769 or 64771 reply. 0 takes registerLow and
     * 3 takes registerHigh; 1 and 2 set fixed codes, and any other value leaves displayUnit
     * unchanged.
     */
    void parseFrameCode64770() {
        int registerLowHigh = rxBuffer[12] & 0xff;
        int registerLowLow = rxBuffer[13] & 0xff;
        int registerHighHigh = rxBuffer[14] & 0xff;
        int registerHighLow = rxBuffer[15] & 0xff;
        hartData.registerLow = registerLowHigh * 256 + registerLowLow;
        hartData.registerHigh = registerHighHigh * 256 + registerHighLow;
        hartData.lowerBound = ByteBuffer.wrap(rxBuffer, 16, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.upperBound = ByteBuffer.wrap(rxBuffer, 20, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        if (hartData.displayPvSelection == 0) {
            hartData.displayUnit = hartData.registerLow;
        } else if (hartData.displayPvSelection == 1) {
            hartData.displayUnit = 57;
        } else if (hartData.displayPvSelection == 2) {
            hartData.displayUnit = 39;
        } else if (hartData.displayPvSelection == 3) {
            hartData.displayUnit = hartData.registerHigh;
        }

        dataReady = 1;
    }

    /**
     * Sends viewOid, then 32 bytes that are zeroed and overwritten with customTag, so a shorter
     * tag is zero-padded. Tag bytes past the 32nd are written after the sent range and are not
     * transmitted.
     */
    void buildFrameCode205() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -51;
        txFrame.dataLength = 33;
        txFrame.data[0] = (byte) requestData.viewOid;

        for (int i = 0; i < 32; ++i) {
            txFrame.data[i + 1] = 0;
        }

        byte[] tagBytes = requestData.customTag.getBytes();
        Log.i(logTag, "localDisplayCustomTag length is " + tagBytes.length);

        for (int i = 0; i < tagBytes.length; ++i) {
            txFrame.data[i + 1] = tagBytes[i];
        }
    }

    public void savePollingAddress() {
        this.savedPollingAddress = this.pollingAddress;
    }

    void parseFrameCode64771() {
        hartData.displayContrast = rxBuffer[12] & 0xff;
        hartData.displayPvSelection = rxBuffer[13] & 0xff;
        dataReady = 1;
    }

    /**
     * -50 is 0xCE (206 unsigned), with the single data byte 62.
     */
    void buildFrameCode206() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -50;
        txFrame.dataLength = 1;
        txFrame.data[0] = 62;
    }

    /**
     * Copies the first length bytes of txBuffer and writes them. A positive write count maps to 0,
     * -3 and -2 map to their own codes, anything else maps to writeFailed, and a null transport
     * returns noTransport without writing.
     */
    int transmitFrame(int length) {
        byte[] data = this.getTxBuffer();
        byte[] combined = new byte[length];

        for (int i = 0; i < length; ++i) {
            combined[i] = data[i];
        }

        CommChannel channel = this.transport;
        if (channel != null) {
            int count = channel.write(combined);
            Log.e(logTag, HexUtil.toHexString(combined, length));
            if (count > 0) {
                return 0;
            }
            if (count == -3) {
                return CommonResultCodes.writeRejected;
            }
            if (count == -2) {
                return StringRes.writeInterrupted;
            }
            return CommonResultCodes.writeFailed;
        }
        return StringRes.noTransport;
    }

    public void setPollingAddress(int address) {
        this.pollingAddress = address;
    }

    /**
     * lockState is read unsigned from index 10.
     */
    void parseFrameCode76() {
        int lockState = rxBuffer[10] & 0xff;
        hartData.lockState = lockState;
        Log.i(logTag, "Read lock state: " + Integer.toHexString(lockState));
        dataReady = 1;
    }

    /**
     * -47 is 0xD1 (209 unsigned), with the single data byte 62.
     */
    void buildFrameCode209() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = -47;
        txFrame.dataLength = 1;
        txFrame.data[0] = 62;
    }

    /**
     * Sleeps in 250 ms steps while a reply is outstanding, at most four times (about one second).
     * It then forces commandState 1 and responseReady 1 whether or not a reply came, so the next
     * sendPollOrCommand sends the command instead of a poll or nothing.
     */
    public void pollHart() {
        int i;
        for (i = 0; responseReady == 0 && i <= 3; ++i) {
            SystemClock.sleep(250L);
        }

        // i is the number of sleeps taken; 4 means all four were used.
        if (this.debugEnabled) {
            Log.i(logTag, "waitForCommand,retry count is " + i);
        }

        commandState = 1;
        responseReady = 1;
    }

    /**
     * Checks the completed frame and parses it for commandCode, the code passed in, not the
     * command byte received. It returns frameIncomplete when no frame is ready or the checksum or
     * address fails. It returns mapErrorStatus's code for a nonzero status, -1 after a command 0
     * reply, and otherwise 0 or a warning code. Frames not parsed leave responseReady at 0, so
     * only a poll can be sent until pollHart or a later parse sets it.
     */
    public int decodeHartFrame(int commandCode) {
        int result = StringRes.frameIncomplete;
        if (frameReady == 1) {
            // 收到一个数据帧
            if (this.debugEnabled) {
                Log.i(logTag, "Decode_HART_FRAME1:===Enough data received.");
            }

            frameValid = 0;
            // rxChecksum already includes the received checksum byte, so a correct frame XORs to
            // 0.
            if (rxChecksum == 0) {
                if (this.debugEnabled) {
                    Log.i(logTag, "Decode_HART_FRAME4:FrameCheck is OK.");
                }

                // 地址校验
                if (this.checkAddress() == 1) {
                    if (this.debugEnabled) {
                        Log.i(logTag, "Decode_HART_FRAME2:ADDR_Check is OK.");
                    }

                    // 校验一个Hart响应状态码是否错误。
                    byte status = this.getStatusByte();
                    // Command 239 replies are accepted whatever their status byte.
                    if (status != 0 && commandCode != 239) {
                        if (this.debugEnabled) {
                            Log.i(logTag, "HART_RESPONSE_STATUS_Check return error status is " +
                                    Integer.toHexString(status & 0xff));
                        }

                        result = this.mapErrorStatus(status, commandCode);
                        // A warning still lets the frame be parsed, and the warning code is
                        // returned instead of 0.
                        if (HartUtil.isWarning(result)) {
                            frameValid = 1;
                        }
                    } else {
                        frameValid = 1;
                    }
                } else {
                    if (this.debugEnabled) {
                        Log.i(logTag, "Decode_HART_FRAME3:===ADDR_Check is NNNNNNNOT ok.");
                    }

                    this.clearRxBuffer();
                }
            } else {
                this.clearRxBuffer();
                if (this.debugEnabled) {
                    Log.i(logTag, "Decode_HART_FRAME4:FrameCheck is NNNNOT ok");
                }
            }

            frameReady = 0;

            if (frameValid == 1) {
                // HART数据帧校验正确
                if (commandState == 2) {
                    // 第一次命令为0命令
                    if (this.debugEnabled) {
                        Log.i(logTag, "Decode_HART_FRAME5:Decode_Command_0.");
                    }

                    // commandState 2 is set only by buildFrameCode0, so the first valid frame
                    // after a poll is read as the identity reply whatever commandCode says;
                    // commandState 1 then lets sendPollOrCommand send the real command.
                    this.parseFrameCode0();
                    result = -1;
                    commandState = 1;
                } else {
                    if (this.debugEnabled) {
                        Log.i(logTag, "Decode_HART_FRAME6:ucUART_Command is " + commandCode);
                    }

                    // Several codes share a parser: 223/224, 225/226, 231/232, 233/234, 236/237,
                    // 99988/99990, 99989/99991 and 99998/99999. An unlisted code stores nothing
                    // but still returns 0.
                    switch (commandCode) {
                        case 1:
                            this.parseFrameCode1();
                            break;
                        case 2:
                            this.parseFrameCode2();
                            break;
                        case 3:
                            this.parseFrameCode3();
                            break;
                        case 12:
                            this.parseFrameCode12();
                            break;
                        case 13:
                            this.parseFrameCode13();
                            break;
                        case 14:
                            this.parseFrameCode14();
                            break;
                        case 15:
                            this.parseFrameCode15();
                            break;
                        case 16:
                            this.parseFrameCode16();
                            break;
                        case 17:
                            this.parseFrameCode17();
                            break;
                        case 18:
                            this.parseFrameCode18();
                            break;
                        case 19:
                            this.parseFrameCode19();
                            break;
                        case 34:
                            this.parseFrameCode34();
                            break;
                        case 35:
                            this.parseFrameCode35();
                            break;
                        case 36:
                            this.parseFrameCode36();
                            break;
                        case 37:
                            this.parseFrameCode37();
                            break;
                        case 40:
                            this.parseFrameCode40();
                            break;
                        case 41:
                            this.parseFrameCode41();
                            break;
                        case 42:
                            this.parseFrameCode42();
                            break;
                        case 43:
                            this.parseFrameCode43();
                            break;
                        case 44:
                            this.parseFrameCode44();
                            break;
                        case 45:
                            this.parseFrameCode45();
                            break;
                        case 46:
                            this.parseFrameCode46();
                            break;
                        case 47:
                            this.parseFrameCode47();
                            break;
                        case 48:
                            this.parseFrameCode48();
                            break;
                        case 50:
                            this.parseFrameCode50();
                            break;
                        case 52:
                            this.parseFrameCode52();
                            break;
                        case 53:
                            this.parseFrameCode53();
                            break;
                        case 76:
                            this.parseFrameCode76();
                            break;
                        case 100:
                            this.parseFrameCode100();
                            break;
                        case 130:
                            this.parseFrameCode130();
                            break;
                        case 131:
                            this.parseFrameCode131();
                            break;
                        case 140:
                            this.parseFrameCode140();
                            break;
                        case 141:
                            this.parseFrameCode141();
                            break;
                        case 150:
                            this.parseFrameCode150();
                            break;
                        case 151:
                            this.parseFrameCode151();
                            break;
                        case 202:
                            this.parseFrameCode202();
                            break;
                        case 205:
                            this.parseFrameCode205();
                            break;
                        case 206:
                            this.parseFrameCode206();
                            break;
                        case 209:
                            this.parseFrameCode209();
                            break;
                        case 217:
                            this.parseFrameCode217();
                            break;
                        case 218:
                            this.parseFrameCode218();
                            break;
                        case 219:
                            this.parseFrameCode219();
                            break;
                        case 220:
                            this.parseFrameCode220();
                            break;
                        case 221:
                            this.parseFrameCode221();
                            break;
                        case 222:
                            this.parseFrameCode222();
                            break;
                        case 223:
                        case 224:
                            this.parseFrameCode223();
                            break;
                        case 225:
                        case 226:
                            this.parseFrameCode225();
                            break;
                        case 227:
                            this.parseFrameCode227();
                            break;
                        case 228:
                            this.parseFrameCode228();
                            break;
                        case 229:
                            this.parseFrameCode229();
                            break;
                        case 230:
                            this.parseFrameCode230();
                            break;
                        case 231:
                        case 232:
                            this.parseFrameCode231();
                            break;
                        case 233:
                        case 234:
                            this.parseFrameCode233();
                            break;
                        case 235:
                            this.parseFrameCode235();
                            break;
                        case 236:
                        case 237:
                            this.parseFrameCode236();
                            break;
                        case 238:
                            this.parseFrameCode238();
                            break;
                        case 239:
                            this.parseFrameCode239();
                            break;
                        case 240:
                            this.parseFrameCode240();
                            break;
                        case 241:
                            this.parseFrameCode241();
                            break;
                        case 64768:
                            this.parseFrameCode64768();
                            break;
                        case 64769:
                            this.parseFrameCode64769();
                            break;
                        case 64770:
                            this.parseFrameCode64770();
                            break;
                        case 64771:
                            this.parseFrameCode64771();
                            break;
                        case 99988:
                        case 99990:
                            this.parseFrameCode99988();
                            break;
                        case 99989:
                        case 99991:
                            this.parseFrameCode99989();
                            break;
                        case 99992:
                            this.parseFrameCode99992();
                            break;
                        case 99993:
                            this.parseFrameCode99993();
                            break;
                        case 99994:
                            this.parseFrameCode99994();
                            break;
                        case 99995:
                            this.parseFrameCode99995();
                            break;
                        case 99996:
                            this.parseFrameCode99996();
                            break;
                        case 99997:
                            this.parseFrameCode99997();
                            break;
                        case 99998:
                        case 99999:
                            this.parseFrameCode99998();
                            break;
                        default:
                            break;
                    }

                    // Back to idle, so the next sendPollOrCommand polls with command 0 again
                    // unless startHartCommand sets commandState 1 first.
                    commandState = 0;
                    if (!HartUtil.isWarning(result)) {
                        result = 0;
                    }
                }

                frameValid = 0;
                responseReady = 1;
                // Clears the receive counters and rxBuffer; in box mode it also rewinds the header
                // matcher.
                this.resetState();
            }

            frameReady = 0;
        } else if (this.debugEnabled) {
            Log.i(logTag, "Decode_HART_FRAME7!!!! Received data is NNNNNNOT ENOUGH.");
        }

        return result;
    }

    /**
     * Writes four fixed header bytes, a length byte at index 4, preambleLength bytes of 0xFF, the
     * delimiter, and the address (five bytes long, one byte short). Command, data length and data
     * follow, then an XOR checksum over everything from the delimiter on, and the total byte count
     * is returned. Example with five preambles, long frame, no data: delimiter at 10, address
     * 11..15, command 16, length 17 and checksum 18, so it returns 19 and writes 14 at index 4.
     */
    byte encodeHartFrame(Frame frame, byte[] data) {
        byte pos = 1;
        data[0] = 72;
        data[pos++] = 65;
        data[pos++] = 82;
        data[pos++] = 84;
        // the length byte is filled in once the frame is complete
        byte lengthPos = pos++;
        for (int count = 0; count < this.preambleLength; count++) {
            data[pos++] = -1;
        }

        byte format = frame.address;
        // frameMarker (-128) plus protocol 2 gives -126 (0x82); the short command 0 frame gives 2.
        byte delimiter = (byte) (format + frame.protocol);
        data[pos++] = delimiter;
        byte master = this.masterAddress;
        if (this.burstMode == 1) {
            // Bit 6 (0x40) is added on top of the master bit.
            master = (byte) (master | 0x40);
        }

        byte checksum;
        if (format == frameMarker) {
            // long frame: manufacturer id, device type and unique id
            byte addressByte = (byte) (master | this.manufacturerId & 0x3f);
            data[pos++] = addressByte;
            data[pos] = this.deviceType;
            checksum = (byte) (addressByte ^ delimiter ^ data[pos]);
            pos++;
            for (int index = 0; index < 3; index++) {
                data[pos] = this.uniqueId[index];
                checksum ^= data[pos];
                pos++;
            }
        } else {
            // Example: master 0x80 with polling address 5 gives the address byte 0x85.
            data[pos] = (byte) (master | this.pollingAddress & 0x3f);
            checksum = (byte) (data[pos] ^ delimiter);
            pos++;
        }

        data[pos] = frame.command;
        checksum ^= data[pos];
        pos++;
        data[pos] = frame.dataLength;
        checksum ^= data[pos];
        pos++;
        for (int index = 0; index < frame.dataLength; index++) {
            data[pos] = frame.data[index];
            checksum ^= data[pos];
            pos++;
        }

        data[pos] = checksum;
        int end = pos + 1;
        // With the default five preambles this equals the number of bytes after index 4 (14 in the
        // example above).
        data[lengthPos] = (byte) (end - this.preambleLength);
        // Returned as a byte; the largest frame built here, a long frame with 33 data bytes, ends
        // at 52.
        return (byte) end;
    }

    /**
     * Box reply layout in rxBuffer: length at 0, command at 1, data count at 2 and data from 3. It
     * stores the level, a 16-bit version (bytes 1 and 5 give 261) and power-on when byte 6 is
     * 0xFF, then sets boxResponseFlag.
     */
    void parseBoxCommand1() {
        if (this.debugEnabled) {
            Log.i(logTag, "===Decode_ACME_Command_1 ");
        }

        boxInfo.setLevel(rxBuffer[3] & 0xff);
        boxInfo.setVersion((rxBuffer[4] << 8) + (rxBuffer[5] & 0xff));
        boxInfo.setPowerOn((rxBuffer[6] & 0xff) == 255);
        if (this.debugEnabled) {
            Log.i(logTag, "HartBox version is " + boxInfo.getVersion());
            Log.i(logTag, "24V output  is " + boxInfo.isPowerOn());
        }

        boxResponseFlag = true;
        dataReady = 1;
    }

    /**
     * encodeBoxFrame ignores protocol and address, so only command and dataLength matter here.
     */
    public void buildBoxCommand1() {
        if (this.debugEnabled) {
            Log.i(logTag, "===ACME_Command_1 ");
        }

        txFrame.protocol = protocolVersion;
        txFrame.address = frameType;
        txFrame.command = 1;
        txFrame.dataLength = 0;
    }

    void handleBoxCommand3() {
        dataReady = 1;
    }

    public void buildBoxCommand3() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameType;
        txFrame.command = 3;
        txFrame.dataLength = 0;
    }

    /**
     * Stores the same fields as parseBoxCommand1 and also returns checkBoxStatus on byte 6: 0x80
     * there gives boxOutputFault, anything else 0.
     */
    int parseBoxCommand4() {
        if (this.debugEnabled) {
            Log.i(logTag, "===Decode_ACME_Command_4 ");
        }

        boxInfo.setLevel(rxBuffer[3] & 0xff);
        boxInfo.setVersion((rxBuffer[4] << 8) + (rxBuffer[5] & 0xff));
        boxInfo.setPowerOn((rxBuffer[6] & 0xff) == 255);
        int statusCode = checkBoxStatus(rxBuffer[6], 404);
        if (this.debugEnabled) {
            Log.i(logTag, "HartBox version is " + boxInfo.getVersion());
            Log.i(logTag, "24V output  is " + boxInfo.isPowerOn());
            Log.i(logTag, "===Decode_ACME_Command_4 strResId " + statusCode);
        }

        boxResponseFlag = true;
        dataReady = 1;
        return statusCode;
    }

    /**
     * Sends 0xFF when boxStatus reports the output on and 0 otherwise; boxStatus is the object
     * getBoxStatus returns.
     */
    public void buildBoxCommand4() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameType;
        txFrame.command = 4;
        txFrame.dataLength = 1;
        if (boxStatus.isPowerOn()) {
            txFrame.data[0] = -1;
        } else {
            txFrame.data[0] = 0;
        }
    }

    /**
     * Parses a completed box frame for commandCode and returns 0, the status from
     * parseBoxCommand4, or boxFrameIncomplete while no frame is ready. Codes other than 401, 403
     * and 404 are accepted without parsing, and no checksum is tested. Every parsed frame ends the
     * exchange with commandState 0, responseReady 1 and resetState, which rewinds the header
     * matcher to stateIdle.
     */
    public int dispatchBoxCommand(int commandCode) {
        int statusCode;
        if (frameReady == 1) {
            frameValid = 0;
            frameValid = 1;
            frameReady = 0;
            switch (commandCode) {
                case 401:
                    this.parseBoxCommand1();
                    statusCode = 0;
                    break;
                case 403:
                    this.handleBoxCommand3();
                    statusCode = 0;
                    break;
                case 404:
                    statusCode = this.parseBoxCommand4();
                    break;
                default:
                    statusCode = 0;
                    break;
            }

            commandState = 0;
            frameValid = 0;
            responseReady = 1;
            this.resetState();
            frameReady = 0;
        } else {
            statusCode = StringRes.boxFrameIncomplete;
        }

        return statusCode;
    }

    /**
     * Replaces the transport, then sends through sendBoxFrame, which sends nothing while a reply
     * is outstanding.
     */
    public int sendBoxCommand(CommChannel channel, int commandCode) {
        this.transport = channel;
        return this.sendBoxFrame(commandCode);
    }

    /**
     * Writes four fixed header bytes, a length byte at index 4, command, data length, data and an
     * XOR checksum over command through data, with no preamble. Example: command 4 with one data
     * byte puts the command at 5, the count at 6, the data at 7 and the checksum at 8. It returns
     * 9 and writes 4 at index 4, the length receiveBoxByte uses to find the end.
     */
    byte encodeBoxFrame(Frame frame, byte[] data) {
        data[0] = 78;
        data[1] = 73;
        data[2] = 89;
        data[3] = 65;
        // index 4 holds the length, filled in once the frame is complete
        byte pos = 5;
        data[pos] = frame.command;
        byte checksum = data[pos];
        pos++;
        data[pos] = frame.dataLength;
        checksum = (byte) (checksum ^ data[pos]);
        pos++;

        for (int index = 0; index < frame.dataLength; index++) {
            data[pos] = frame.data[index];
            checksum ^= data[pos];
            pos++;
        }

        data[pos] = checksum;
        int end = pos + 1;
        data[4] = (byte) (end - 5);
        return (byte) end;
    }

    /**
     * Tries decodeStatusCode first, then the command-specific meanings of 8..14, 18 and 29; for
     * example, status 9 for command 35 gives errorLowerRangeTooHigh. Anything still unmapped
     * returns errorUndefined, except for command 239, which returns 0 when decodeStatusCode found
     * nothing.
     */
    public int mapErrorStatus(byte rawStatus, int commandCode) {
        int statusCode = decodeStatusCode(rawStatus);
        Log.e(logTag, "Hart error!!!!!!!!!!!");
        if (statusCode > -1) {
            return statusCode;
        }
        switch (commandCode) {
            case 34:
                if (rawStatus == 8) {
                    statusCode = StringRes.warnSetToNearestValue;
                }
                break;
            case 35:
                if (rawStatus == 8) {
                    statusCode = StringRes.warnSetToNearestValue;
                } else if (rawStatus == 9) {
                    statusCode = StringRes.errorLowerRangeTooHigh;
                } else if (rawStatus == 10) {
                    statusCode = StringRes.errorLowerRangeTooLow;
                } else if (rawStatus == 11) {
                    statusCode = StringRes.errorUpperRangeTooHigh;
                } else if (rawStatus == 12) {
                    statusCode = StringRes.errorUpperRangeTooLow;
                } else if (rawStatus == 13) {
                    statusCode = StringRes.errorRangeOutOfLimits;
                } else if (rawStatus == 14) {
                    statusCode = StringRes.errorSpanTooSmall;
                } else if (rawStatus == 18) {
                    statusCode = StringRes.errorInvalidUnitsCode;
                } else if (rawStatus == 29) {
                    statusCode = StringRes.errorInvalidSpan;
                }
                break;
            case 36:
                if (rawStatus == 8) {
                    statusCode = StringRes.warnSetToNearestValue;
                } else if (rawStatus == 9) {
                    statusCode = StringRes.errorProcessTooHigh;
                } else if (rawStatus == 10) {
                    statusCode = StringRes.errorProcessTooLow;
                } else if (rawStatus == 11) {
                    statusCode = StringRes.errorUpperRangeTooHigh;
                } else if (rawStatus == 14) {
                    statusCode = StringRes.errorSpanTooSmall;
                } else if (rawStatus == 29) {
                    statusCode = StringRes.errorInvalidSpan;
                }
                break;
            case 37:
                if (rawStatus == 8) {
                    statusCode = StringRes.warnSetToNearestValue;
                } else if (rawStatus == 9) {
                    statusCode = StringRes.errorProcessTooHigh;
                } else if (rawStatus == 10) {
                    statusCode = StringRes.errorProcessTooLow;
                } else if (rawStatus == 11) {
                    statusCode = StringRes.errorUpperRangeTooHigh;
                } else if (rawStatus == 14) {
                    statusCode = StringRes.errorLowerRangePushed;
                } else if (rawStatus == 29) {
                    statusCode = StringRes.errorInvalidSpan;
                }
                break;
            case 40:
                if (rawStatus == 11) {
                    statusCode = StringRes.errorMultidropMode;
                }
                break;
            case 43:
                if (rawStatus == 9) {
                    statusCode = StringRes.errorProcessTooHigh;
                } else if (rawStatus == 10) {
                    statusCode = StringRes.errorProcessTooLow;
                }
                break;
            case 45:
            case 46:
                if (rawStatus == 9) {
                    statusCode = StringRes.errorWrongCurrentMode;
                } else if (rawStatus == 11) {
                    statusCode = StringRes.errorMultidropMode;
                }
                break;
            case 131:
                if (rawStatus == 8) {
                    statusCode = StringRes.warnSetToNearestValue;
                }
                break;
            case 239:
                statusCode = 0;
                break;
            default:
                break;
        }

        return statusCode < 0 ? StringRes.errorUndefined : statusCode;
    }

    /**
     * Zeros rxBuffer together with the checksum, the byte-count position and bytePos, but not
     * rxIndex, frameReady, receiveState or rxCommandPos.
     */
    public void clearRxBuffer() {
        bytePos = 0;
        rxByteCountPos = 0;
        rxChecksum = 0;

        for (int i = 0; i < bufferSize; ++i) {
            rxBuffer[i] = 0;
        }
    }

    /**
     * The exact values 1..7, 16, 32 and 64 map to their own codes. Otherwise, when bit 7 is set,
     * the highest other set bit decides: 0xC8 has 0x40 set and gives errorParity, and 0x88 gives
     * errorChecksum. 0x80 alone and every other value give -1, leaving the choice to
     * mapErrorStatus.
     */
    public int decodeStatusCode(byte status) {
        int statusCode;
        if (status == 1) {
            statusCode = StringRes.errorUndefined;
        } else if (status == 2) {
            statusCode = StringRes.errorInvalidSelection;
        } else if (status == 3) {
            statusCode = StringRes.errorParameterTooLarge;
        } else if (status == 4) {
            statusCode = StringRes.errorParameterTooSmall;
        } else if (status == 5) {
            statusCode = StringRes.errorTooFewDataBytes;
        } else if (status == 6) {
            statusCode = StringRes.errorDeviceSpecific;
        } else if (status == 7) {
            statusCode = StringRes.errorWriteProtected;
        } else if (status == 16) {
            statusCode = StringRes.errorAccessRestricted;
        } else if (status == 32) {
            statusCode = StringRes.errorDeviceBusy;
        } else if (status == 64) {
            statusCode = StringRes.errorCommandNotImplemented;
        } else {
            // communication error bits
            if ((status & 0x80) > 0) {
                if ((status & 0x40) > 0) {
                    return StringRes.errorParity;
                }
                if ((status & 0x20) > 0) {
                    return StringRes.errorOverrun;
                }
                if ((status & 0x10) > 0) {
                    return StringRes.errorFraming;
                }
                if ((status & 8) > 0) {
                    return StringRes.errorChecksum;
                }
                if ((status & 4) > 0) {
                    return StringRes.errorCommReserved;
                }
                if ((status & 2) > 0) {
                    return StringRes.errorBufferOverflow;
                }
                if ((status & 1) > 0) {
                    return StringRes.errorCommUndefined;
                }
            }
            statusCode = -1;
        }

        return statusCode;
    }

    /**
     * Zeros all of txBuffer, so no bytes from an earlier, longer frame remain.
     */
    public void clearTxBuffer() {
        for (int i = 0; i < bufferSize; ++i) {
            txBuffer[i] = 0;
        }
    }

    /**
     * Returns boxOutputFault only for command 404 with a status byte of 0x80, and 0 in every other
     * case.
     */
    public int checkBoxStatus(byte statusCode, int commandCode) {
        return commandCode != 404 || (statusCode & 0xff) != 128 ? 0 : StringRes.boxOutputFault;
    }

    /**
     * Unlike the other parsers, it reads the short-frame layout, where data starts at index 6.
     * Manufacturer id is at 7, device type at 8, requested preambles at 9, revisions at 10..13,
     * flags at 14 and the unique id at 15..17. The identity goes into the fields encodeHartFrame
     * and checkAddress use, so later long frames are addressed to this device.
     */
    void parseFrameCode0() {
        manufacturerId = rxBuffer[7];
        deviceType = rxBuffer[8];
        this.hartData.identify(manufacturerId & 0xff, deviceType & 0xff);
        hartData.requestPreambles = rxBuffer[9];
        hartData.hartRevision = rxBuffer[10] & 0xff;
        hartData.deviceRevision = rxBuffer[11] & 0xff;
        hartData.softwareRevision = rxBuffer[12] & 0xff;
        hartData.hardwareRevisionByte = rxBuffer[13] & 0xff;
        byte flags = rxBuffer[14];
        // Flag bits 0, 1 and 3 of index 14 become the alarm, write-protect and multidrop booleans.
        hartData.alarmActive = (flags & 1) > 0;
        hartData.writeProtected = (flags & 2) > 0;
        hartData.multidrop = (flags & 8) > 0;
        byte[] idBytes = new byte[4];
        idBytes[0] = 0;

        for (int i = 0; i < 3; ++i) {
            uniqueId[i] = rxBuffer[i + 15];
            idBytes[i + 1] = rxBuffer[i + 15];
        }

        // The unique id is read as an unsigned 24-bit number behind a zero byte: 00 01 11 70 gives
        // deviceId "70000".
        int id = ByteBuffer.wrap(idBytes, 0, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        hartData.deviceId = String.valueOf(id);
        commandZeroReceived = true;
        dataReady = 1;
        if (this.debugEnabled) {
            Log.i(logTag, "===Decode_Command_0 ");
        }
    }

    /**
     * Rejects codes that isSupportedHartCommand doesn't list. Otherwise it records the code for
     * checkCommand and sets commandState 1, so the next send is the command itself and not a poll.
     * It also switches to HART mode (activeCommand -1) and clears both buffers and the receive
     * state. responseReady and preambleCount are left as they are.
     */
    public boolean startHartCommand(int commandCode) {
        if (!this.isSupportedHartCommand(commandCode)) {
            return false;
        }
        currentCommand = commandCode;
        commandState = 1;
        activeCommand = -1;
        this.clearTxBuffer();
        this.clearRxBuffer();
        rxIndex = 0;
        frameReady = 0;
        receiveState = 0;
        return true;
    }

    /**
     * The unit is read unsigned at 10 and the primary variable as a float at 11..14; the float's
     * raw bytes also go to fieldTypes[4..7].
     */
    void parseFrameCode1() {
        hartData.pvUnit = rxBuffer[10] & 0xff;

        for (int i = 0; i < 4; ++i) {
            fieldTypes[i + 4] = rxBuffer[i + 11];
        }

        hartData.pv = ByteBuffer.wrap(rxBuffer, 11, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        if (this.debugEnabled) {
            Log.i(logTag, "zhubianliang: " + String.format("%.3f", hartData.pv));
            Log.i(logTag, "Decode_Command_1");
        }

        dataReady = 1;
    }

    /**
     * Makes the same resets as startHartCommand but switches to box mode by setting activeCommand
     * to stateIdle, which receiveBoxByte needs before it accepts bytes.
     */
    public boolean startBoxCommand(int commandCode) {
        if (!this.isBoxCommand(commandCode)) {
            return false;
        }
        currentCommand = commandCode;
        commandState = 1;
        activeCommand = stateIdle;
        this.clearTxBuffer();
        this.clearRxBuffer();
        rxIndex = 0;
        frameReady = 0;
        receiveState = 0;
        return true;
    }

    /**
     * Reads 24 packed bytes at 10..33, unpacks them and trims the result; parseFrameCode17 reuses
     * it.
     */
    void parseFrameCode12() {
        byte[] messageBuffer = new byte[24];

        for (int i = 0; i < 24; ++i) {
            messageBuffer[i] = rxBuffer[i + 10];
        }

        hartData.statusText = HartUtil.unpackSixBit(messageBuffer).trim();
        Log.i(logTag, "message: " + hartData.statusText);
        dataReady = 1;
    }

    /**
     * Feeds one byte into the HART frame collector and returns the unsigned command byte once a
     * frame is complete, -1 otherwise. While hunting, 0xFF bytes count as preamble. The first
     * other byte after at least two is taken as the delimiter if its low three bits are 6 and the
     * 0x18 mask gives 0 or 16. From then on every byte is XORed into rxChecksum and stored until
     * the byte count says the frame is over.
     */
    public int receiveHartByte(byte receivedByte) {
        if (receiveState == 0) {
            if (receivedByte == -1) {
                ++preambleCount;
                rxIndex = 0;
            } else {
                if (preambleCount >= 2) {
                    int delimiterType = receivedByte & 7;
                    if (delimiterType != 6) {
                        receiveState = 0;
                    } else {
                        receiveState = 1;
                        bytePos = delimiterType;
                    }

                    byte frameClass = (byte) (receivedByte & 0x18);
                    // Frame classes 8 and 24 under the 0x18 mask clear the state; 0 and 16 keep
                    // whatever the check above chose.
                    receiveState = (byte) (frameClass != 0 && frameClass != 16 ? receiveState & 0 : receiveState & 1);

                    if (receiveState == 1) {
                        rxChecksum = receivedByte;
                        rxBuffer[rxIndex] = receivedByte;
                        ++rxIndex;
                        rxExpectedLength = 0;
                        // Bit 7 of the delimiter chooses the addressing. Short frames have the
                        // command at 2 and the count at 3; long frames, with a five-byte address,
                        // have them at 6 and 7.
                        if ((receivedByte & 0x80) == 0) {
                            rxByteCountPos = 3;
                            rxCommandPos = 2;
                            if (this.debugEnabled) {
                                Log.i(logTag, "TEST_HART_FRAME_Length11: FrameByteCountPos = 3;");
                            }
                        } else {
                            rxByteCountPos = 7;
                            rxCommandPos = 6;
                            if (this.debugEnabled) {
                                Log.i(logTag, "TEST_HART_FRAME_Length12: FrameByteCountPos = 7;");
                            }
                        }
                    }
                }
                // Any non-0xFF byte ends the preamble run, accepted or not, so a rejected
                // delimiter needs two new 0xFF bytes before the next try.
                preambleCount = 0;
            }
        } else {
            rxChecksum ^= receivedByte;
            // A full buffer ends the frame with what was collected; this byte is XORed but not
            // stored.
            if (rxIndex >= rxBuffer.length) {
                if (this.debugEnabled) {
                    Log.i(logTag, "TEST_HART_FRAME_Length40: ucHART_USART_RX_STA>= 50;");
                }

                rxIndex = 0;
                frameReady = 1;
                receiveState = 0;
            } else {
                rxBuffer[rxIndex] = receivedByte;
                ++rxIndex;
                // Storing the byte at rxByteCountPos moves rxIndex past it, and that byte is the
                // count, so expected becomes rxIndex + count. Short frame with count 2: the count
                // sits at 3, rxIndex is 4 and expected is 6. Data arrives at 4 and 5 and the
                // checksum at 6, and storing it makes rxIndex 7 > 6, which ends the frame.
                if (rxIndex > rxByteCountPos && rxExpectedLength == 0) {
                    rxExpectedLength = (byte) (rxIndex + receivedByte);
                    if (this.debugEnabled) {
                        Log.i(logTag, "++++++++++++++++++TEST_HART_FRAME_Length30: ucHART_USART_RX_Amount is " +
                                rxExpectedLength + " RevByte is " + receivedByte);
                    }
                } else if (rxExpectedLength < rxIndex && rxExpectedLength != 0) {
                    if (this.debugEnabled) {
                        Log.i(logTag, "TEST_HART_FRAME_Length31: is OVER,ucHART_USART_RX_Amount is " +
                                rxExpectedLength + ";ucHART_USART_RX_STA is " + rxIndex);
                    }

                    rxIndex = 0;
                    frameReady = 1;
                    receiveState = 0;
                }
            }
        }

        // rxCommandPos above 1 means a delimiter was accepted at some point; nothing resets it, so
        // it keeps the layout of the last accepted delimiter.
        if (frameReady == 1) {
            if (rxCommandPos > 1) {
                int cmd = rxBuffer[rxCommandPos] & 0xff;
                Log.i(logTag, "TEST_HART_FRAME_Length: ucHART_RX_over_flag, commandPos is " + rxCommandPos + " command:" + cmd);
                return rxBuffer[rxCommandPos] & 0xff;
            }
            Log.i(logTag, "TEST_HART_FRAME_Length: ucHART_RX_over_flag, but commandPos<=1,commandPos is " + rxCommandPos);
        }

        return -1;
    }

    /**
     * The tag comes from 6 packed bytes at 10..15 and the descriptor from 12 at 16..27, then day,
     * month and a year offset from 1900 at 28..30. It also hands the whole hartData to
     * HartApplication.onStatusUpdate, and command 18 replies reuse it.
     */
    void parseFrameCode13() {
        byte[] tagBytes = new byte[6];
        int i;

        for (i = 0; i < 6; ++i) {
            tagBytes[i] = rxBuffer[i + 10];
        }

        hartData.tag = HartUtil.unpackSixBit(tagBytes).trim();
        byte[] descriptorBytes = new byte[12];

        for (i = 0; i < 12; ++i) {
            descriptorBytes[i] = rxBuffer[i + 16];
        }

        hartData.descriptor = HartUtil.unpackSixBit(descriptorBytes).trim();
        hartData.day = rxBuffer[28] & 0xff;
        hartData.month = rxBuffer[29] & 0xff;
        hartData.year = (rxBuffer[30] & 0xff) + 1900;

        HartApplication.getInstance().onStatusUpdate(this.hartData);
        dataReady = 1;
    }

    /**
     * Box counterpart of receiveHartByte, active only in box mode. After at least two 0xFF bytes
     * it matches the four fixed header bytes in order, keeping its state in activeCommand; a byte
     * that doesn't match the next header byte is skipped without restarting the match. After the
     * header, the first byte is the length, and the frame ends when rxIndex reaches length + 1.
     * The return value is the command byte plus 400, so command 4 gives 404, and -1 until then.
     */
    public int receiveBoxByte(Byte receivedByte) {
        if (activeCommand < 0) {
            return -1;
        }
        if (receiveState == 0) {
            if (receivedByte.byteValue() == -1) {
                ++preambleCount;
                rxIndex = 0;
            } else if (preambleCount >= 2) {
                // match the four header bytes one after another
                if (activeCommand == stateIdle && receivedByte.byteValue() == 78) {
                    activeCommand = stateGotFirst;
                } else if (activeCommand == stateGotFirst && receivedByte.byteValue() == 73) {
                    activeCommand = stateGotSecond;
                } else if (activeCommand == stateGotSecond && receivedByte.byteValue() == 89) {
                    activeCommand = stateGotThird;
                } else if (activeCommand == stateGotThird && receivedByte.byteValue() == 65) {
                    activeCommand = stateReceiving;
                    rxByteCountPos = 0;
                    receiveState = 1;
                    preambleCount = 0;
                    rxExpectedLength = 0;
                }
            }
        } else {
            rxChecksum ^= receivedByte.byteValue();
            if (rxIndex >= rxBuffer.length) {
                if (this.debugEnabled) {
                    Log.i(logTag, "TEST_ACME_FRAME_Length40: ucHART_USART_RX_STA>= 50;");
                }

                rxIndex = 0;
                frameReady = 1;
                receiveState = 0;
            } else {
                rxBuffer[rxIndex] = receivedByte;
                ++rxIndex;
                // Example: length 4 at index 0 sets expected to 5. Command, data count, one data
                // byte and the checksum fill 1..4, and storing index 4 makes rxIndex 5, which ends
                // the frame; this test uses <=, where receiveHartByte uses <.
                if (rxIndex > rxByteCountPos && rxExpectedLength == 0) {
                    rxExpectedLength = (byte) (receivedByte.byteValue() + rxIndex);
                    if (this.debugEnabled) {
                        Log.i(logTag, "++++++++++++++++++TEST_ACME_FRAME_Length30: ucHART_USART_RX_Amount is " + rxExpectedLength);
                    }
                } else if (rxExpectedLength <= rxIndex && rxExpectedLength != 0) {
                    if (this.debugEnabled) {
                        Log.i(logTag, "TEST_ACME_FRAME_Length31: is over,ucHART_USART_RX_Amount is " + rxExpectedLength
                                + ";ucHART_USART_RX_STA is " + rxIndex);
                    }

                    rxIndex = 0;
                    frameReady = 1;
                    receiveState = 0;
                }
            }
        }

        if (frameReady == 1) {
            // rxByteCountPos is 0 for box frames, so index 1 is the command byte.
            return (rxBuffer[rxByteCountPos + 1] & 0xff) + 400;
        }
        return -1;
    }

    /**
     * Both values are read unsigned from 10 and 11; parseFrameCode131 reads the same.
     */
    void parseFrameCode130() {
        hartData.sensorType = rxBuffer[10] & 0xff;
        hartData.connectionType = rxBuffer[11] & 0xff;
        Log.i(logTag, "sensorType: " + hartData.sensorType);
        Log.i(logTag, "connectionType: " + hartData.connectionType);
        dataReady = 1;
    }

    /**
     * Fills txFrame for a HART code and returns false for codes it doesn't know, leaving txFrame
     * unchanged. Codes 64768..64771 and 99988..99999 are not sent as command numbers; their
     * builders write 31 or another byte.
     */
    boolean buildFrame(int commandCode) {
        boolean supported = true;
        switch (commandCode) {
            case 0:
                this.buildFrameCode0();
                break;
            case 1:
                this.buildFrameCode1();
                break;
            case 2:
                this.buildFrameCode2();
                break;
            case 3:
                this.buildFrameCode3();
                break;
            case 12:
                this.buildFrameCode12();
                break;
            case 13:
                this.buildFrameCode13();
                break;
            case 14:
                this.buildFrameCode14();
                break;
            case 15:
                this.buildFrameCode15();
                break;
            case 16:
                this.buildFrameCode16();
                break;
            case 17:
                this.buildFrameCode17();
                break;
            case 18:
                this.buildFrameCode18();
                break;
            case 19:
                this.buildFrameCode19();
                break;
            case 34:
                this.buildFrameCode34();
                break;
            case 35:
                this.buildFrameCode35();
                break;
            case 36:
                this.buildFrameCode36();
                break;
            case 37:
                this.buildFrameCode37();
                break;
            case 40:
                this.buildFrameCode40();
                break;
            case 41:
                this.buildFrameCode41();
                break;
            case 42:
                this.buildFrameCode42();
                break;
            case 43:
                this.buildFrameCode43();
                break;
            case 44:
                this.buildFrameCode44();
                break;
            case 45:
                this.buildFrameCode45();
                break;
            case 46:
                this.buildFrameCode46();
                break;
            case 47:
                this.buildFrameCode47();
                break;
            case 48:
                this.buildFrameCode48();
                break;
            case 50:
                this.buildFrameCode50();
                break;
            case 52:
                this.buildFrameCode52();
                break;
            case 53:
                this.buildFrameCode53();
                break;
            case 76:
                this.buildFrameCode76();
                break;
            case 100:
                this.buildFrameCode100();
                break;
            case 130:
                this.buildFrameCode130();
                break;
            case 131:
                this.buildFrameCode131();
                break;
            case 140:
                this.buildFrameCode140();
                break;
            case 141:
                this.buildFrameCode141();
                break;
            case 150:
                this.buildFrameCode150();
                break;
            case 151:
                this.buildFrameCode151();
                break;
            case 202:
                this.buildFrameCode202();
                break;
            case 205:
                this.buildFrameCode205();
                break;
            case 206:
                this.buildFrameCode206();
                break;
            case 209:
                this.buildFrameCode209();
                break;
            case 217:
                this.buildFrameCode217();
                break;
            case 218:
                this.buildFrameCode218();
                break;
            case 219:
                this.buildFrameCode219();
                break;
            case 220:
                this.buildFrameCode220();
                break;
            case 221:
                this.buildFrameCode221();
                break;
            case 222:
                this.buildFrameCode222();
                break;
            case 223:
                this.buildFrameCode223();
                break;
            case 224:
                this.buildFrameCode224();
                break;
            case 225:
                this.buildFrameCode225();
                break;
            case 226:
                this.buildFrameCode226();
                break;
            case 227:
                this.buildFrameCode227();
                break;
            case 228:
                this.buildFrameCode228();
                break;
            case 229:
                this.buildFrameCode229();
                break;
            case 230:
                this.buildFrameCode230();
                break;
            case 231:
                this.buildFrameCode231();
                break;
            case 232:
                this.buildFrameCode232();
                break;
            case 233:
                this.buildFrameCode233();
                break;
            case 234:
                this.buildFrameCode234();
                break;
            case 235:
                this.buildFrameCode235();
                break;
            case 236:
                this.buildFrameCode236();
                break;
            case 237:
                this.buildFrameCode237();
                break;
            case 238:
                this.buildFrameCode238();
                break;
            case 239:
                this.buildFrameCode239();
                break;
            case 240:
                this.buildFrameCode240();
                break;
            case 241:
                this.buildFrameCode241();
                break;
            case 64768:
                this.buildFrameCode64768();
                break;
            case 64769:
                this.buildFrameCode64769();
                break;
            case 64770:
                this.buildFrameCode64770();
                break;
            case 64771:
                this.buildFrameCode64771();
                break;
            case 99988:
                this.buildFrameCode99988();
                break;
            case 99989:
                this.buildFrameCode99989();
                break;
            case 99990:
                this.buildFrameCode99990();
                break;
            case 99991:
                this.buildFrameCode99991();
                break;
            case 99992:
                this.buildFrameCode99992();
                break;
            case 99993:
                this.buildFrameCode99993();
                break;
            case 99994:
                this.buildFrameCode99994();
                break;
            case 99995:
                this.buildFrameCode99995();
                break;
            case 99996:
                this.buildFrameCode99996();
                break;
            case 99997:
                this.buildFrameCode99997();
                break;
            case 99998:
                this.buildFrameCode99998();
                break;
            case 99999:
                this.buildFrameCode99999();
                break;
            default:
                supported = false;
                break;
        }

        return supported;
    }

    void parseFrameCode131() {
        hartData.sensorType = rxBuffer[10] & 0xff;
        hartData.connectionType = rxBuffer[11] & 0xff;
        Log.i(logTag, "sensorType: " + hartData.sensorType);
        Log.i(logTag, "connectionType: " + hartData.connectionType);
        dataReady = 1;
    }

    /**
     * 401, 403 and 404 pick box commands 1, 3 and 4; any other code returns false and builds
     * nothing.
     */
    boolean buildBoxFrame(int commandCode) {
        switch (commandCode) {
            case 401:
                this.buildBoxCommand1();
                break;
            case 403:
                this.buildBoxCommand3();
                break;
            case 404:
                this.buildBoxCommand4();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The sensor serial is read as an unsigned 24-bit number at 10..12 and stored as a decimal
     * string. The unit is at 13, followed by three big-endian floats at 14, 18 and 22.
     */
    void parseFrameCode14() {
        byte[] idBytes = new byte[4];
        idBytes[0] = 0;

        int i;
        for (i = 0; i < 3; ++i) {
            idBytes[i + 1] = rxBuffer[i + 10];
        }

        int serial = ByteBuffer.wrap(idBytes, 0, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        hartData.sensorSerialNumber = String.valueOf(serial);
        hartData.sensorUnitCode = rxBuffer[13] & 0xff;
        hartData.upperLimitValue = ByteBuffer.wrap(rxBuffer, 14, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.lowerSensorLimit = ByteBuffer.wrap(rxBuffer, 18, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.minimumSpan = ByteBuffer.wrap(rxBuffer, 22, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        dataReady = 1;
    }

    /**
     * Maps the command byte that receiveHartByte returned to the code the decoder should use. An
     * exact match returns it, 31 is accepted for any expected code from 64768 up, and while a
     * 999xx code is expected any byte is accepted. Anything else is logged and gives -1: expected
     * 64770 with 31 received gives 64770, expected 3 with 1 received gives -1.
     */
    public int checkCommand(int commandCode) {
        int expected = currentCommand;
        if (commandCode == expected) {
            return commandCode;
        }
        if (commandCode == 31 && expected >= 64768) {
            return expected;
        }
        if (expected != 99999 && expected != 99998 && expected != 99997 &&
                expected != 99996 && expected != 99995 && expected != 99994 &&
                expected != 99993 && expected != 99992 && expected != 99991 &&
                expected != 99990 && expected != 99989 && expected != 99988) {
            Log.i(logTag, "checkCommand return false,expect " + currentCommand + ",but received  " + commandCode);
            return -1;
        }
        return expected;
    }

    /**
     * Reads from 11 and 12, one place later than parseFrameCode130 and parseFrameCode131.
     */
    void parseFrameCode140() {
        hartData.sensorType = rxBuffer[11] & 0xff;
        hartData.connectionType = rxBuffer[12] & 0xff;
        Log.i(logTag, "sensorType: " + hartData.sensorType);
        Log.i(logTag, "connectionType: " + hartData.connectionType);
        dataReady = 1;
    }

    /**
     * Lists the same codes buildFrame handles; startHartCommand refuses anything else.
     */
    boolean isSupportedHartCommand(int commandCode) {
        switch (commandCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 34:
            case 35:
            case 36:
            case 37:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 50:
            case 52:
            case 53:
            case 76:
            case 100:
            case 130:
            case 131:
            case 140:
            case 141:
            case 150:
            case 151:
            case 202:
            case 205:
            case 206:
            case 209:
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
            case 225:
            case 226:
            case 227:
            case 228:
            case 229:
            case 230:
            case 231:
            case 232:
            case 233:
            case 234:
            case 235:
            case 236:
            case 237:
            case 238:
            case 239:
            case 240:
            case 241:
            case 64768:
            case 64769:
            case 64770:
            case 64771:
            case 99988:
            case 99989:
            case 99990:
            case 99991:
            case 99992:
            case 99993:
            case 99994:
            case 99995:
            case 99996:
            case 99997:
            case 99998:
            case 99999:
                return true;
            default:
                return false;
        }
    }

    void parseFrameCode141() {
        hartData.sensorType = rxBuffer[11] & 0xff;
        hartData.connectionType = rxBuffer[12] & 0xff;
        Log.i(logTag, "sensorType: " + hartData.sensorType);
        Log.i(logTag, "connectionType: " + hartData.connectionType);
        dataReady = 1;
    }

    /**
     * Box codes are 400 plus the box command byte, the same form receiveBoxByte returns.
     */
    boolean isBoxCommand(int commandCode) {
        switch (commandCode) {
            case 401:
            case 402:
            case 403:
            case 404:
                return true;
            default:
                return false;
        }
    }

    /**
     * Alarm selection and transfer function are signed bytes at 10 and 11, the units byte is
     * unsigned at 12, three big-endian floats follow at 13, 17 and 21, then two code bytes at 25
     * and 26.
     */
    void parseFrameCode15() {
        hartData.alarmSelectionCode = rxBuffer[10];
        hartData.transferFunction = rxBuffer[11];
        hartData.rangeUnitsCode = rxBuffer[12] & 0xff;
        hartData.upperRangeValue = ByteBuffer.wrap(rxBuffer, 13, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.lowerRangeValue = ByteBuffer.wrap(rxBuffer, 17, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.damping = ByteBuffer.wrap(rxBuffer, 21, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.writeProtectCode = rxBuffer[25];
        hartData.privateLabelCode = rxBuffer[26];
        dataReady = 1;
    }

    /**
     * The only place that clears the two flags set by the command 0 and box parsers.
     */
    public void clearResponseFlags() {
        this.commandZeroReceived = false;
        this.boxResponseFlag = false;
    }

    /**
     * displayUnit is read unsigned from index 12, past two data bytes; parseFrameCode151 does the
     * same.
     */
    void parseFrameCode150() {
        hartData.displayUnit = rxBuffer[12] & 0xff;
        Log.i(logTag, "localDisplayUnitCode: " + hartData.displayUnit);
        dataReady = 1;
    }

    /**
     * Ends a reception. In box mode the header matcher returns to stateIdle, while HART mode stays
     * at -1; the receive counters and rxBuffer are cleared.
     */
    public void resetState() {
        if (activeCommand >= 0) {
            activeCommand = stateIdle;
        }

        preambleCount = 0;
        rxIndex = 0;
        frameReady = 0;
        receiveState = 0;
        this.clearRxBuffer();
    }

    void parseFrameCode151() {
        hartData.displayUnit = rxBuffer[12] & 0xff;
        Log.i(logTag, "localDisplayUnitCode: " + hartData.displayUnit);
        dataReady = 1;
    }

    /**
     * The final assembly number is read as an unsigned 24-bit number at 10..12 and stored as a
     * decimal string; command 19 replies reuse it.
     */
    void parseFrameCode16() {
        byte[] idBytes = new byte[4];
        idBytes[0] = 0;
        for (int i = 0; i < 3; ++i) {
            idBytes[i + 1] = rxBuffer[i + 10];
        }
        int number = ByteBuffer.wrap(idBytes, 0, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        hartData.finalAssemblyNumber = String.valueOf(number);
        dataReady = 1;
    }

    /**
     * Command 17 replies are read the same way as command 12.
     */
    void parseFrameCode17() {
        this.parseFrameCode12();
        dataReady = 1;
    }

    void parseFrameCode18() {
        this.parseFrameCode13();
    }

    void parseFrameCode19() {
        this.parseFrameCode16();
    }

    /**
     * Loop current at 10 and percent of range at 14, both big-endian floats; the current's raw
     * bytes also go to fieldTypes[0..3].
     */
    void parseFrameCode2() {
        for (int i = 0; i < 4; ++i) {
            fieldTypes[i] = rxBuffer[i + 10];
        }
        hartData.loopCurrent = ByteBuffer.wrap(rxBuffer, 10, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.percentOfRange = ByteBuffer.wrap(rxBuffer, 14, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        dataReady = 1;
    }

    void buildFrameCode3() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 3;
        txFrame.dataLength = 0;
        if (this.debugEnabled) {
            Log.i(logTag, "===HART_Command_3 ");
        }
    }

    /**
     * displayUnit is rebuilt from the high byte at 13 and the low byte at 14: 1 and 44 give 300.
     * parseFrameCode206 reads the same layout.
     */
    void parseFrameCode202() {
        hartData.displayVariant = rxBuffer[10] & 0xff;
        hartData.displayFlag2 = rxBuffer[11] & 0xff;
        hartData.displayFlag1 = rxBuffer[12] & 0xff;
        int unitHigh = rxBuffer[13] & 0xff;
        int unitLow = rxBuffer[14] & 0xff;
        hartData.displayFlag4 = rxBuffer[15] & 0xff;
        hartData.displayFlag5 = rxBuffer[16] & 0xff;
        hartData.displayUnitExtra = rxBuffer[17] & 0xff;
        Log.i(logTag, "localDisplayUnitCodeLow: " + unitLow);
        Log.i(logTag, "localDisplayUnitCodeHigh: " + unitHigh);
        hartData.displayUnit = unitHigh * 256 + unitLow;
        dataReady = 1;
    }

    /**
     * Sends requestData.damping as a big-endian float; parseFrameCode34 reads it back from 10..13.
     */
    void buildFrameCode34() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 34;
        txFrame.dataLength = 4;
        byte[] temp = ByteBuffer.allocate(4).putFloat(requestData.damping).array();

        for (int i = 0; i < temp.length; ++i) {
            txFrame.data[i] = temp[i];
        }
    }

    /**
     * viewOid at 10, then up to 32 characters from 11 for customTag.
     */
    void parseFrameCode205() {
        hartData.viewOid = rxBuffer[10] & 0xff;
        StringBuffer tag = new StringBuffer();
        for (int i = 0; i < 32; ++i) {
            byte c = rxBuffer[i + 11];
            // stop at the first non-printable character
            if (c < 32 || c > 126) {
                break;
            }
            tag.append((char) c);
        }
        hartData.customTag = tag.toString();
        Log.i(logTag, "localDisplayViewOID: " + hartData.viewOid);
        Log.i(logTag, "localDisplayCustomTag: " + hartData.customTag);
        dataReady = 1;
    }

    /**
     * Sends nothing and returns 0 for code 0. When commandState is 0 it sends a command 0 poll
     * instead, whatever responseReady is, and the requested command needs a later call. Otherwise
     * the command goes out only while responseReady is 1. With a reply still outstanding nothing
     * is sent and 0 is returned, the same value as a successful write.
     */
    int sendPollOrCommand(int commandCode) {
        int sendCode = 0;
        if (commandCode != 0) {
            if (commandState == 0) {
                currentCommand = 0;
                // buildFrame(0) sets commandState 2, so decodeHartFrame reads the reply as
                // identity data.
                this.buildFrame(0);
                lastSentLength = encodeHartFrame(txFrame, txBuffer);
                sendCode = this.transmitFrame(lastSentLength);
                if (this.debugEnabled) {
                    Log.i(logTag, "sent data for polling");
                }

                responseReady = 0;
            } else if (responseReady == 1) {
                this.buildFrame(commandCode);
                lastSentLength = encodeHartFrame(txFrame, txBuffer);
                sendCode = this.transmitFrame(lastSentLength);
                if (this.debugEnabled) {
                    Log.i(logTag, "sent data for command:" + commandCode + ",sendResut is " + sendCode);
                }

                pollResult = 0;
                responseReady = 0;
            }
        }

        return sendCode;
    }

    /**
     * Sends the units byte at 0, the upper range value at 1..4 and the lower range value at 5..8,
     * both as big-endian floats.
     */
    void buildFrameCode35() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 35;
        txFrame.dataLength = 9;
        txFrame.data[0] = (byte) requestData.rangeUnitsCode;
        byte[] temp = ByteBuffer.allocate(4).putFloat(requestData.upperRangeValue).array();
        int i = 0;

        int j;
        for (j = 1; i < temp.length; ++j) {
            txFrame.data[j] = temp[i];
            ++i;
        }

        temp = ByteBuffer.allocate(4).putFloat(requestData.lowerRangeValue).array();

        for (i = 0; i < temp.length; ++j) {
            txFrame.data[j] = temp[i];
            ++i;
        }
    }

    void parseFrameCode206() {
        hartData.displayVariant = rxBuffer[10] & 0xff;
        hartData.displayFlag2 = rxBuffer[11] & 0xff;
        hartData.displayFlag1 = rxBuffer[12] & 0xff;
        int unitHigh = rxBuffer[13] & 0xff;
        int unitLow = rxBuffer[14] & 0xff;
        hartData.displayFlag4 = rxBuffer[15] & 0xff;
        hartData.displayFlag5 = rxBuffer[16] & 0xff;
        hartData.displayUnitExtra = rxBuffer[17] & 0xff;
        Log.i(logTag, "localDisplayUnitCodeLow: " + unitLow);
        Log.i(logTag, "localDisplayUnitCodeHigh: " + unitHigh);
        hartData.displayUnit = unitHigh * 256 + unitLow;
        dataReady = 1;
    }

    /**
     * Sends only while responseReady is 1, then clears it and rewinds the header matcher to
     * stateIdle so receiveBoxByte looks for a new header. With a reply outstanding it only logs
     * and returns 0.
     */
    int sendBoxFrame(int commandCode) {
        int sendCode = 0;
        if (responseReady == 1) {
            this.buildBoxFrame(commandCode);
            lastSentLength = encodeBoxFrame(txFrame, txBuffer);
            sendCode = this.transmitFrame(lastSentLength);
            if (this.debugEnabled) {
                Log.i(logTag, "sent data for ACME command:" + commandCode);
            }

            pollResult = 0;
            activeCommand = stateIdle;
            responseReady = 0;
        } else {
            Log.i(logTag, "waiting for receive data =======");
        }

        return sendCode;
    }

    void buildFrameCode36() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 36;
        txFrame.dataLength = 0;
    }

    /**
     * Sends a command 0 poll only when commandState is 0 and returns 0 without sending otherwise;
     * unlike sendPollOrCommand, it never logs.
     */
    public int pollHartCode() {
        int sendCode = 0;
        if (commandState == 0) {
            currentCommand = 0;
            this.buildFrame(0);
            lastSentLength = encodeHartFrame(txFrame, txBuffer);
            sendCode = this.transmitFrame(lastSentLength);
            responseReady = 0;
        }

        return sendCode;
    }

    /**
     * Same layout as parseFrameCode205: viewOid at 10, then printable characters from 11 up to the
     * first other byte or 32 characters.
     */
    void parseFrameCode209() {
        hartData.viewOid = rxBuffer[10] & 0xff;
        StringBuffer tag = new StringBuffer();
        for (int i = 0; i < 32; ++i) {
            byte c = rxBuffer[i + 11];
            if (c < 32 || c > 126) {
                break;
            }
            tag.append((char) c);
        }
        hartData.customTag = tag.toString();
        Log.i(logTag, "localDisplayViewOID: " + hartData.viewOid);
        Log.i(logTag, "localDisplayCustomTag: " + hartData.customTag);
        dataReady = 1;
    }

    /**
     * Returns 1 when the reply in rxBuffer is meant for this master and device. A short reply from
     * the current polling address whose byte at index 2 is 0 passes at once. Otherwise, if address
     * bit 7 equals masterAddress, the low six address bits, the device type at 2 and the unique id
     * at 3..5 must equal the command 0 values. If the bit equals secondaryMasterFlag instead, no
     * identity check is made.
     */
    byte checkAddress() {
        byte matched = 1;
        if ((rxBuffer[0] & 0x80) != 0 || (rxBuffer[1] & 0x3f) != pollingAddress || rxBuffer[2] != 0) {
            if ((rxBuffer[1] & 0x80) != (masterAddress & 0xff)) {
                if ((rxBuffer[1] & 0x80) != (secondaryMasterFlag & 0xff)) {
                    Log.i(logTag, "HART_ADDR_Check1: not my master address,just ignore it.");
                    Log.i(logTag, "ucHART_USART_RX_BUF[1] & 0x80  is " + (rxBuffer[1] & 0x80));
                    Log.i(logTag, "ucMasterAdderss & 0xff  is " + (masterAddress & 0xff));
                    return 0;
                }
            } else {
                if ((manufacturerId & 0x3f) != (rxBuffer[1] & 0x3f)) {
                    Log.i(logTag, "HART_ADDR_Check4: (ucManufacturer_ID&0x3f)!= (ucHART_USART_RX_BUF[1]&0x3f) ");
                    return 0;
                }

                if (deviceType != rxBuffer[2]) {
                    Log.i(logTag, "HART_ADDR_Check3:  ucHART_USART_RX_BUF[2] is not equal deviceType ");
                    return 0;
                }

                // The loop does not stop at the first mismatch, so one line is logged for each
                // differing byte.
                for (int i = 0; i < 3; ++i) {
                    if (rxBuffer[i + 3] != uniqueId[i]) {
                        Log.i(logTag, "HART_ADDR_Check2: PID_Device is not equal with ucHART_USART_RX_BUF[3]~[5].");
                        matched = 0;
                    }
                }
            }
        }

        return matched;
    }

    void buildFrameCode37() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 37;
        txFrame.dataLength = 0;
    }

    /**
     * Takes the byte count at 7 minus the two bytes at 8 and 9 as the data count. It reads 4 bytes
     * of loop current and then 5 bytes (unit and float) per variable for as many variables as the
     * count covers. A count of 16 gives a data count of 14, so current, PV and SV are read and
     * variableCount becomes 2; below 9, variableCount is left unchanged.
     */
    void parseFrameCode3() {
        int i;
        for (i = 0; i < 4; ++i) {
            fieldTypes[i] = rxBuffer[i + 10];
        }

        int dataCount = rxBuffer[7] - 2;
        hartData.loopCurrent = ByteBuffer.wrap(rxBuffer, 10, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        if (dataCount >= 9) {
            hartData.pvUnit = rxBuffer[14] & 0xff;
            hartData.pv = ByteBuffer.wrap(rxBuffer, 15, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
            hartData.variableCount = 1;
        }

        if (dataCount >= 14) {
            hartData.svUnit = rxBuffer[19] & 0xff;
            hartData.sv = ByteBuffer.wrap(rxBuffer, 20, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
            hartData.variableCount = 2;
        }

        if (dataCount >= 19) {
            hartData.tvUnit = rxBuffer[24] & 0xff;
            hartData.tv = ByteBuffer.wrap(rxBuffer, 25, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
            hartData.variableCount = 3;
        }

        if (dataCount >= 24) {
            hartData.qvUnit = rxBuffer[29] & 0xff;
            hartData.qv = ByteBuffer.wrap(rxBuffer, 30, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
            hartData.variableCount = 4;
        }

        dataReady = 1;
        if (this.debugEnabled) {
            Log.i(logTag, "===Decode_Command_3 ");
        }
    }

    /**
     * Uses frameType (0) as the address, so encodeHartFrame writes a short frame addressed by
     * pollingAddress instead of the identity bytes that this reply fills in; commandState 2 marks
     * the next decoded frame as that reply.
     */
    public void buildFrameCode0() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameType;
        txFrame.command = 0;
        txFrame.dataLength = 0;
        commandState = 2;
        if (this.debugEnabled) {
            Log.i(logTag, "===HART_Command_0 ");
        }
    }

    /**
     * Sends requestData.fixedCurrent as a big-endian float; parseFrameCode40 stores the float the
     * reply carries at 10..13.
     */
    void buildFrameCode40() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 40;
        txFrame.dataLength = 4;
        byte[] temp = ByteBuffer.allocate(4).putFloat(requestData.fixedCurrent).array();
        Log.i(logTag, "HART_Command_40:data.fixedCurrentValue is " + requestData.fixedCurrent);

        int j = 0;
        int i = 0;
        while (j < temp.length) {
            txFrame.data[i] = temp[j];
            ++j;
            ++i;
        }
    }

    public int getPollingAddress() {
        return pollingAddress;
    }

    /**
     * damping is a big-endian float at 10..13.
     */
    void parseFrameCode34() {
        hartData.damping = ByteBuffer.wrap(rxBuffer, 10, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        dataReady = 1;
    }

    void buildFrameCode1() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 1;
        txFrame.dataLength = 0;
    }

    void buildFrameCode41() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 41;
        txFrame.dataLength = 0;
    }

    public HartDevice getHartData() {
        return hartData;
    }

    /**
     * The units byte is signed at 10, with the upper range value at 11..14 and the lower range
     * value at 15..18.
     */
    void parseFrameCode35() {
        hartData.rangeUnitsCode = rxBuffer[10];
        hartData.upperRangeValue = ByteBuffer.wrap(rxBuffer, 11, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        hartData.lowerRangeValue = ByteBuffer.wrap(rxBuffer, 15, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
        dataReady = 1;
    }

    void buildFrameCode42() {
        txFrame.protocol = protocolVersion;
        txFrame.address = frameMarker;
        txFrame.command = 42;
        txFrame.dataLength = 0;
    }

    public BoxState getBoxInfo() {
        return boxInfo;
    }

    /**
     * Request fields before encoding; encodeBoxFrame reads only command, dataLength and data.
     */
    private class Frame {
        byte protocol;
        byte address;
        byte command;
        byte dataLength;
        byte[] data;

        private Frame() {
            // Starts at bufferSize. Several builders replace data with a fresh array to drop bytes
            // left by an earlier request, and buildFrameCode64769 uses 255 bytes.
            data = new byte[bufferSize];
        }
    }
}
