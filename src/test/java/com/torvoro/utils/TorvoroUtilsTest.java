/*
 * Tests SDK helpers on their own: Program's byte, date and number parsing, and HeartRateFilter
 * moving its window one sample per getOne call. It also checks that a second
 * BluetoothOrderResendUtils run sends as often as the first, and that BatchFileNioClientHandler
 * writes a file name's length in UTF-8 bytes, read back over a loopback socket.
 */
package com.torvoro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvoro.data.BatchUploadItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TorvoroUtilsTest {

    @Test
    public void bytesNumbersAndDatesDecodeAsTheirCallersRead() throws Exception {
        // a frame number with its low byte at 0x80 or more
        assertEquals(0x0180, Program.resistanceByte((byte) 0x01, (byte) 0x80));
        assertEquals("20261217093005", Program.getSecondDataByDate(DateUtilSDF.parse("20261217093005", Program.SECOND_FORMAT)));
        assertTrue(Program.isValidDouble("5"));
        assertTrue(Program.isValidDouble("36.5"));
        assertFalse(Program.isValidDouble("3a5"));
    }

    @Test
    public void theHeartRateFilterSlidesItsWindowOneSampleACall() throws Exception {
        HeartRateFilter sliding = new HeartRateFilter();
        // i * 37 % 101 gives varied values from 0 to 100; 170 values leave room for nine windows
        // of 161.
        for (int i = 0; i < 170; i++) sliding.addData(i * 37 % 101);
        for (int start = 0; start < 9; start++) {
            HeartRateFilter window = new HeartRateFilter();
            for (int i = start; i <= start + 160; i++) window.addData(i * 37 % 101);
            // The n-th getOne call on the sliding filter must equal a fresh filter fed only
            // samples n to n+160.
            assertEquals("window at " + start, window.getOne(), sliding.getOne());
        }
    }

    @Test
    public void aSecondResendRunSendsAsOftenAsTheFirst() {
        BluetoothOrderResendUtils resend = new BluetoothOrderResendUtils();
        resend.maxInda = 2;
        int[] sends = new int[1];
        BluetoothOrderResendUtils.OrderResend order = new BluetoothOrderResendUtils.OrderResend() {
            public void start() { }
            public void send() { sends[0]++; }
            public boolean isSend() { return false; }
            public void finish(boolean is) { }
        };

        resend.orderResend(order);
        resend.orderResend(order);

        // Two runs with isSend always false give 2 sends in all, one per run.
        assertEquals(2, sends[0]);
    }

    @Test
    public void aBatchFrameCountsTheBytesOfAFileName() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
             SocketChannel client = SocketChannel.open(server.getLocalAddress());
             SocketChannel accepted = server.accept()) {
            String name = "心电_202612170930.dat";
            new BatchFileNioClientHandler().sendBatchData(client, List.of(new BatchUploadItem("13800000020", name, new byte[]{1, 2, 3}, "")));

            ByteArrayOutputStream received = new ByteArrayOutputStream();
            ByteBuffer chunk = ByteBuffer.allocate(1024);
            // The loop ends only at end of stream, so it waits for the sending side to close the
            // connection.
            while (accepted.read(chunk) > 0) {
                received.write(chunk.array(), 0, chunk.position());
                chunk.clear();
            }
            ByteBuffer frame = ByteBuffer.wrap(received.toByteArray());
            // Big-endian, ByteBuffer's default: after 8 leading bytes come two length-prefixed
            // fields, then the name's length and bytes, then the data length.
            frame.position(8);
            frame.position(frame.position() + 4 + frame.getInt());
            frame.position(frame.position() + 4 + frame.getInt());
            byte[] nameBytes = new byte[frame.getInt()];
            frame.get(nameBytes);
            // The name has 19 characters but 23 UTF-8 bytes (3 for each CJK character), so a
            // character count would misplace the data length.
            assertEquals(name, new String(nameBytes, StandardCharsets.UTF_8));
            assertEquals(3, frame.getInt());
        }
    }
}
