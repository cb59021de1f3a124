/*
 * Tests the decoding rules for one of the meter protocols: tag values and their length prefixes,
 * the byte-order float format, which meter class a device's identity or parameter 099 picks, and
 * how file names are built. Small helpers wrap each decoder so that every assertion reads as raw
 * bytes in and a value or class name out.
 */
package priraLin.meters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import priraLin.SptReader;
import priraLin.Transliterator;
import priraLin.bus.Packet4;
import priraLin.meters.Meter4.Meter4;
import priraLin.meters.Meter4.Meter4M;
import priraLin.meters.Meter4.MicrochipFloat;
import priraLin.meters.Meter4.SPT942;
import priraLin.meters.Meter6.Meter6;

public class MeterRulesTest {
    /**
     * Takes ints so that bytes above 0x7F can be written without casts. It asserts that GetTagM4
     * consumes the whole array, so each case must hold exactly one tag.
     */
    static Object tag(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        AtomicReference<Object> v = new AtomicReference<>();
        assertEquals(b.length, Meter4M.GetTagM4(b, 0, v));
        return v.get();
    }

    @Test
    public void m4TagLengthsAndTypes() throws Exception {
        AtomicInteger len = new AtomicInteger();
        // The return value is the number of prefix bytes, and len receives the decoded length:
        // 0x7F is the short form and gives 127; 0x81 is followed by one byte, 0xC8 = 200; 0x82 is
        // followed by two big-endian bytes, 0x012C = 300.
        assertEquals(1, Meter4M.GetM4TagLength(new byte[] {0x7F}, 0, len));
        assertEquals(127, len.get());
        assertEquals(2, Meter4M.GetM4TagLength(new byte[] {(byte) 0x81, (byte) 0xC8}, 0, len));
        assertEquals(200, len.get());
        assertEquals(3, Meter4M.GetM4TagLength(new byte[] {(byte) 0x82, 0x01, 0x2C}, 0, len));
        assertEquals(300, len.get());
        try {
            // A 0x83 prefix, which would announce three length bytes, must throw.
            Meter4M.GetM4TagLength(new byte[] {(byte) 0x83, 0, 0, 0}, 0, len);
            fail();
        } catch (Exception expected) {
        }

        assertEquals(null, tag(5, 0));
        assertArrayEquals(new byte[] {1, 31}, (byte[]) tag(0x4B, 4, 0x02, 0, 0, 0x80));
        assertArrayEquals(new byte[] {0, 63}, (byte[]) tag(0x4B, 8, 1, 0, 0, 0, 0, 0, 0, 0x80));
        assertArrayEquals(new byte[] {7, 8}, (byte[]) tag(4, 2, 7, 8));
        assertEquals(true, tag(0x45, 1, 1));
        // Type 0x43 is a little-endian IEEE float: 0x41480000 is 12.5f.
        assertEquals(12.5f, tag(0x43, 4, 0, 0, 0x48, 0x41));
        assertEquals(2.5, (double) tag(68, 8, 2, 0, 0, 0, 0, 0, 0, 0x3F), 1e-9);
        assertEquals("Тест", tag(22, 4, 0xD2, 0xE5, 0xF1, 0xF2));
        // Unsigned little-endian integers: 0xC8 = 200, 0x9C40 = 40000, and 0xB2D05E00 =
        // 3000000000. The last does not fit in an int, so the values are compared through
        // toString.
        assertEquals("200", tag(65, 1, 0xC8).toString());
        assertEquals("40000", tag(65, 2, 0x40, 0x9C).toString());
        assertEquals("3000000000", tag(65, 4, 0x00, 0x5E, 0xD0, 0xB2).toString());
        // The first byte (1) is dropped, and year 26, month 11 and day 30 come out as dd-MM-yy.
        assertEquals("30-11-26", tag(0x47, 4, 1, 26, 11, 30));
        assertEquals("13-44-29", tag(0x48, 3, 13, 44, 29));
        Calendar c = Calendar.getInstance();
        // After year, month, day, hour, minute and second, the little-endian pair 0xF4 0x01 = 500
        // is the millisecond part.
        c.setTime((Date) tag(73, 8, 26, 11, 30, 13, 44, 29, 0xF4, 0x01));
        assertEquals("2026-11-30 13:44:29.500", String.format("%1$tF %1$tT.%1$tL", c));
        // A two-byte value gives only year and month, so the day becomes 1 and the time midnight.
        c.setTime((Date) tag(73, 2, 26, 11));
        assertEquals("2026-11-01 00:00:00", String.format("%1$tF %1$tT", c));
        try {
            tag(0x55, 0);
            fail();
        } catch (Exception e) {
            assertEquals("unknown tag type", e.getMessage());
        }
    }

    @Test
    public void microchipFloats() {
        // The exponent byte comes last (0x82), and setting 0x80 in the third byte (0xC8 against
        // 0x48) negates the value. The second case starts at offset 1, which skips the leading 9.
        assertEquals(12.5f, new MicrochipFloat(new byte[] {0, 0, 0x48, (byte) 0x82}, 0).toFloat(), 0);
        assertEquals(-12.5f, new MicrochipFloat(new byte[] {9, 0, 0, (byte) 0xC8, (byte) 0x82}, 1).toFloat(), 0);
        assertEquals(0f, new MicrochipFloat(new byte[4], 0).toFloat(), 0);
        // Even the largest exponent byte must still decode to a finite float.
        assertTrue(Float.isFinite(new MicrochipFloat(new byte[] {0, 0, 0, (byte) 0xFF}, 0).toFloat()));
    }

    /**
     * Puts the two identity bytes and the firmware byte into a packet, then returns the simple
     * name of the class that fromDeviceResponse builds.
     */
    static String m4(int id0, int id1, int fw) throws Exception {
        Packet4 p = new Packet4();
        p.Data = new byte[] {(byte) id0, (byte) id1, (byte) fw};
        return Meter4.fromDeviceResponse(p).getClass().getSimpleName();
    }

    @Test
    public void m4MetersByIdentity() throws Exception {
        assertEquals("SPT940", m4(0x92, 0x28, 0));
        // The same identity gives one of two classes, split between firmware bytes 0x7F and 0x80.
        assertEquals("SPT941_10", m4(0x92, 0x29, 0x7F));
        assertEquals("SPT941_20", m4(0x92, 0x29, 0x80));
        assertEquals("SPG741", m4(0x47, 0x29, 0));
        assertEquals("SPG742", m4(0x47, 0x2A, 0));
        assertEquals("SPT941", m4(0x54, 0x29, 0));
        assertEquals("SPT942", m4(0x54, 0x2A, 0));
        assertEquals("SPT943", m4(0x54, 0x2B, 0x09));
        assertEquals("SPT943M", m4(0x54, 0x2B, 0x0A));
        assertEquals("SPT943M", m4(0x54, 0x2B, 0x1F));
        assertEquals("SPT944", m4(0x54, 0x2C, 0));
        for (int[] id : new int[][] {{0x54, 0x2B, 0x20}, {0x12, 0x34, 0x56}}) {
            try {
                m4(id[0], id[1], id[2]);
                fail();
            } catch (Exception e) {
                // The error message shows all three bytes as two-digit upper-case hex.
                assertEquals(String.format("Прибор не поддерживается. Идентификатор %02X %02X %02X", id[0], id[1], id[2]), e.getMessage());
            }
        }
    }

    /**
     * Returns the class name and the model together, so that both are checked at once.
     */
    static String m6(String param099) throws Exception {
        Meter6 m = Meter6.fromParam099(param099);
        return m.getClass().getSimpleName() + "/" + m.getModel();
    }

    @Test
    public void spbusMetersByParameter099() throws Exception {
        assertEquals("SPT961M/M", m6("961.m2"));
        assertEquals("SPT961M/M", m6("961.\u041c2"));
        assertEquals("SPT961_1n/2", m6("961.2V"));
        // A model can be null or empty depending on the class, and the two are asserted
        // differently.
        assertEquals("SPT961/null", m6("961.00"));
        assertEquals("SPT962/", m6("962.00"));
        assertEquals("SPT963/", m6("963.00"));
        assertEquals("SPG761_1/1", m6("761.1v"));
        assertEquals("SPG762/null", m6("762.00"));
        assertEquals("SPG763/null", m6("763.00"));
        try {
            m6("764.00");
            fail();
        } catch (Exception e) {
            assertEquals("неподдерживаемое устройство: 764.00", e.getMessage());
        }
    }

    @Test
    public void fileNamesAreTransliterated() {
        assertEquals("Shchuka 5'Ya", Transliterator.transliterate("Щчука 5ЬЯ"));
        // An anonymous subclass whose instance initializer sets the ID and model fields directly.
        Meter m = new SPT942() {
            {
                mID = "00412";
                mModel = "4";
            }
        };
        assertEquals("SPT942-4", m.getNameForFilesystem());
        // The file name is directory/name(ID) with extension .alp when the flag is true and .mhp
        // when it is false.
        assertEquals("/d/SPT942-4(00412).alp", SptReader.getFileName("/d", m, true));
        assertEquals("/d/SPT942-4(00412).mhp", SptReader.getFileName("/d", m, false));
    }
}
