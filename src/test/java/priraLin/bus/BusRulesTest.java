/*
 * Unit tests of the m4 (Bus4) and SPBus (Bus6) protocol layers against a scripted channel that
 * queues one reply per write. They cover the CRC-16 and one-byte checksum helpers, retries and
 * their logged reasons, immediate failures, packet dumps, SPBus DLE marker search and frame
 * checks, the MEK handshake on a cut reply, and the channel's wait for a full read. Each test gets
 * fresh fields, so replies, writes and errors start empty.
 */
package priraLin.bus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import priraLin.comms.SerialChannel;

@RunWith(RobolectricTestRunner.class)
public class BusRulesTest {
    /** A channel that answers each write with the next scripted reply (empty: no answer). */
    static class ScriptChannel extends SerialChannel {
        /**
         * Replies are taken in order, one per write; an empty array stands for a write that gets
         * no answer.
         */
        final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        final ByteArrayOutputStream rx = new ByteArrayOutputStream();
        /**
         * Counts writes, which is how the tests count exchange attempts.
         */
        int writes;

        public String getChannelName() { return "script"; }
        public int getAvailableCount() { return rx.size(); }
        protected void InternalOpen() { }
        protected void InternalClose() { }
        /**
         * Purging the receive side drops any unread reply bytes; the transmit flag has no effect.
         */
        public void PurgeComms(boolean rx, boolean tx) { if (rx) this.rx.reset(); }

        /**
         * When the queue is empty, poll returns null and the write gets no reply, the same as an
         * empty entry.
         */
        protected void write(byte[] buf) {
            writes++;
            byte[] r = replies.poll();
            if (r != null) rx.write(r, 0, r.length);
        }

        /**
         * Hands out up to length bytes from the front of the pending reply and keeps the rest for
         * the next read.
         */
        protected int read(byte[] buf, int start, int length) {
            byte[] all = rx.toByteArray();
            int n = Math.min(length, all.length);
            System.arraycopy(all, 0, buf, start, n);
            rx.reset();
            rx.write(all, n, all.length - n);
            return n;
        }
    }

    /**
     * Builds a short m4 frame: 0x10, NT, function, data, a checksum over NT, function and data
     * with seed 0xFF, then 0x16. Example: three data bytes give an 8-byte frame with the checksum
     * at index 6.
     */
    static byte[] frame(int nt, int fn, int... data) {
        byte[] f = new byte[data.length + 5];
        f[0] = 0x10;
        f[1] = (byte) nt;
        f[2] = (byte) fn;
        for (int i = 0; i < data.length; i++) f[3 + i] = (byte) data[i];
        f[f.length - 2] = Bus4.CheckSum(f, 1, data.length + 2, (byte) 0xFF);
        f[f.length - 1] = 0x16;
        return f;
    }

    final List<String> errors = new ArrayList<>();
    final ScriptChannel channel = new ScriptChannel();
    final Bus.ErrorHandler handler = new Bus.ErrorHandler() {
        public void OnError(String msg) { errors.add(msg); }
        public void OnInfo(String msg) { }
    };
    final Bus4 bus4 = new Bus4(channel, handler);

    /**
     * A 100 ms timeout keeps the retries fast; the handshake goes to NT 0xFF with four zero bytes,
     * and only the first reply packet is returned.
     */
    Packet4 handshake() throws Exception {
        channel.setTimeout(100);
        return bus4.ExchangePackets(0xFF, 0, Bus4.Opcode.Handshake, new byte[4], false)[0];
    }

    @Test
    public void crc16AndCheckSum() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals((short) 0x31C3, Bus.updateCrc16((short) 0, check, 0, 9));
        // Computing the CRC in two pieces of 4 and 5 bytes gives the same value as one pass, so a
        // running CRC can be continued.
        assertEquals((short) 0x31C3, Bus.updateCrc16(Bus.updateCrc16((short) 0, check, 0, 4), check, 4, 5));
        // Both expectations agree with the seed minus the byte sum, modulo 256: 0xFF − (1 + 2) =
        // 0xFC, and 0 − 1 = 0xFF.
        assertEquals((byte) 0xFC, Bus4.CheckSum(new byte[] {1, 2}, 0, 2, (byte) 0xFF));
        assertEquals((byte) 0xFF, Bus4.CheckSum(new byte[] {9, 1}, 1, 1, (byte) 0));
    }

    @Test
    public void exchangeRetriesOnTimeoutCrcAndNack() throws Exception {
        byte[] bad = frame(0xFF, 0x3F, 1, 2, 3);
        // Index 6 is the checksum byte of this 8-byte frame, so the increment breaks only the
        // checksum.
        bad[6]++;
        channel.replies.add(new byte[0]);
        channel.replies.add(bad);
        channel.replies.add(frame(0xFF, 0x21, 0));
        // The scripted faults fill three tries, so a fourth is allowed for the good reply; one
        // error is logged per failed try, in order.
        bus4.readTryCount = 4;
        channel.replies.add(frame(0xFF, 0x3F, 1, 2, 3));
        Packet4 p = handshake();
        assertArrayEquals(new byte[] {1, 2, 3}, p.Data);
        assertEquals(4, channel.writes);
        assertEquals(List.of("таймаут", "ошибка контрольной суммы", "запрос отвергнут прибором"), errors);
    }

    @Test
    public void exchangeRetriesAnExtendedReplyOfZeroLength() throws Exception {
        channel.setTimeout(100);
        // An extended reply whose length field is 0 and CRC is 0 is logged as a checksum error and
        // retried. The good reply carries length 2, function 0x72 and one data byte.
        channel.replies.add(new byte[] {0x10, 1, (byte) 0x90, 5, 0, 0, 0, 0x72, 0, 0});
        byte[] good = {0x10, 1, (byte) 0x90, 5, 0, 2, 0, 0x72, 0x42, 0, 0};
        // The CRC covers bytes 1 to 8 and is stored high byte first at indexes 9 and 10.
        short crc = Bus.updateCrc16((short) 0, good, 1, 8);
        good[9] = (byte) (crc >> 8);
        good[10] = (byte) crc;
        channel.replies.add(good);
        Packet4 p = bus4.ExchangePackets(1, 5, Bus4.Opcode.ReadTags, new byte[] {0x4A, 3}, false)[0];
        assertArrayEquals(new byte[] {0x42}, p.Data);
        assertEquals(List.of("ошибка контрольной суммы"), errors);
    }

    @Test
    public void exchangeGivesUpAfterTheLastTry() throws Exception {
        // With no replies, the exchange makes three tries. Two timeouts are logged, and the last
        // one is thrown instead.
        try {
            handshake();
            fail();
        } catch (Bus.TimeoutException e) {
            assertEquals(3, channel.writes);
            assertEquals(2, errors.size());
        }
    }

    @Test
    public void exchangeFailsAtOnceOnAWrongReplyOrADeviceError() throws Exception {
        // An unexpected function code, 0x45, ends the exchange at once without a retry.
        channel.replies.add(frame(0xFF, 0x45, 1, 2, 3));
        try {
            handshake();
            fail();
        } catch (IOException e) {
            assertEquals("принят некорректный пакет", e.getMessage());
        }
        // A 0x21 reply with a nonzero code fails at once; with code 0 it was retried in the
        // earlier test.
        channel.replies.add(frame(0xFF, 0x21, 0x05));
        try {
            handshake();
            fail();
        } catch (IOException e) {
            assertEquals("Прибор вернул код ошибки 0x05", e.getMessage());
        }
        assertEquals(2, channel.writes);
    }

    @Test
    public void packetDumpRebuildsShortAndExtendedFrames() throws Exception {
        Packet4 p = new Packet4();
        p.NT = (byte) 0xFF;
        p.FunctionCode = 0x3F;
        p.Data = new byte[] {0x54, 0x2B, 0x05};
        p.Checksum = Bus4.CheckSum(new byte[] {(byte) 0xFF, 0x3F, 0x54, 0x2B, 0x05}, 0, 5, (byte) 0xFF);
        // A short packet's dump must rebuild exactly the frame that frame() makes.
        assertArrayEquals(frame(0xFF, 0x3F, 0x54, 0x2B, 0x05), p.getDump());

        p.Extended = true;
        p.ID = 7;
        p.FunctionCode = 0x72;
        p.Data = new byte[] {5, 0};
        // The extended header holds 0x10, NT, 0x90, the ID, 0, the length 3 (the function byte
        // plus two data bytes), 0 and the function, followed by the data.
        byte[] head = {0x10, (byte) 0xFF, (byte) 0x90, 7, 0, 3, 0, 0x72, 5, 0};
        p.Checksum = Bus.updateCrc16((short) 0, head, 1, 9);
        byte[] dump = p.getDump();
        assertArrayEquals(head, java.util.Arrays.copyOf(dump, 10));
        // Running the CRC over everything after 0x10, including the appended CRC, gives 0, which
        // confirms the CRC bytes themselves.
        assertEquals(0, Bus.updateCrc16((short) 0, dump, 1, dump.length - 1));
    }

    @Test
    public void spbusMarkersSkipDoubledDleAndBadFramesAreRefused() throws Exception {
        byte[] buf = {0x41, 0x10, 0x10, 0x03, 0x42, 0x10, 0x03};
        // The doubled 0x10 at indexes 1 and 2 is data, so the 0x03 at index 3 is no marker; the
        // first real marker starts at index 5.
        assertEquals(5, Bus6.FindMarker(buf, 0, buf.length, (byte) 0x10, (byte) 0x03));
        assertEquals(-1, Bus6.FindMarker(buf, 0, 4, (byte) 0x10, (byte) 0x03));
        Bus6 bus6 = new Bus6(channel, null);
        try {
            // A frame holding 0x10 0x02, one byte and 0x10 0x03 is refused as a malformed SPBus
            // packet.
            bus6.new Packet6().DecodeFrom(new byte[] {0x10, 0x02, 0x41, 0x10, 0x03});
            fail();
        } catch (Exception e) {
            assertEquals("недопустимая структура пакета СПсети", e.getMessage());
        }
    }

    @Test
    public void spbusRequestRetriesAReplyWithABadCrc() throws Exception {
        channel.setTimeout(100);
        Bus6 bus6 = new Bus6(channel, handler);
        byte[] request = bus6.EncodeTagNoAddr(8);
        byte[] bad = request.clone();
        // Byte 10 of a copy of the request is changed so that the reply's CRC check fails; the
        // unchanged request then serves as the good reply.
        bad[10]++;
        channel.replies.add(bad);
        channel.replies.add(request);
        // The request's own field 0/1 decodes as "8", the tag number that was encoded, and exactly
        // one checksum error is logged.
        assertEquals("8", bus6.InternalRequest(-1, "", request).Fld(0, 1));
        assertEquals(List.of("ошибка контрольной суммы"), errors);
    }

    @Test(timeout = 30000)
    public void mekHandshakeWithAReplyCutShortReportsNoAnswer() throws Exception {
        channel.setTimeout(100);
        // The first try gets nothing, and the second gets a reply that is cut short; the handshake
        // must return 0 rather than hang, which the 30 s test timeout guards.
        channel.replies.add(new byte[0]);
        channel.replies.add("/LGK5961.2V15".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, new Bus6(channel, handler).MEKHandshake());
    }

    @Test
    public void channelReadWaitsForTheWholeLengthWithinItsTimeout() throws Exception {
        channel.setTimeout(200);
        channel.replies.add(new byte[] {1, 2, 3});
        channel.Write(new byte[1]);
        byte[] buf = new byte[4];
        // The read fills indexes 1 to 3 and leaves index 0 untouched.
        channel.Read(buf, 1, 3);
        assertArrayEquals(new byte[] {0, 1, 2, 3}, buf);
        long start = System.currentTimeMillis();
        try {
            // With nothing pending, reading one byte must wait out the whole 200 ms timeout before
            // throwing.
            channel.Read(buf, 0, 1);
            fail();
        } catch (Bus.TimeoutException e) {
            assertTrue(System.currentTimeMillis() - start >= 200);
        }
    }
}
