/*
 * Device stand-in (test scope): a heat or gas meter on a byte stream, so that the USB adapter
 * stand-in and a TCP socket both reach it. It answers what the M4 protocol, SPBus and the IEC
 * (MEK) handshake ask, computing every answer from the request, from the memory that its caller
 * gives it (lines of text, see README) and from its own clock.
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeterStandIn {
    static final Charset CP1251 = Charset.forName("windows-1251"), CP866 = Charset.forName("IBM866");
    static final int DLE = 0x10;

    boolean spbus;
    char mekSpeedCode = '5';
    final byte[] ident = new byte[3];
    final Map<Integer, Byte> flash = new HashMap<>();
    /** M4 tags by "channel:ordinal", encoded (type, length, value). */
    final Map<String, byte[]> tags = new HashMap<>();
    /** SPBus parameters by "channel:ordinal" or "channel:ordinal:index". */
    final Map<String, String> params = new HashMap<>();
    /** Archive records: M4 {channel, archive, date, content} and SPBus {ordinal, date, values}. */
    final List<Object[]> records = new ArrayList<>();

    public MeterStandIn(String memory) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (String line : memory.split("\n")) {
            line = line.replaceAll("#.*", "");
            List<String> t = new ArrayList<>();
            Matcher m = Pattern.compile("\"[^\"]*\"|\\S+").matcher(line);
            while (m.find()) t.add(m.group());
            if (t.isEmpty()) continue;
            switch (t.get(0)) {
                case "protocol": spbus = t.get(1).equals("spbus"); break;
                case "ident": System.arraycopy(bytes(t, 1), 0, ident, 0, 3); break;
                case "mek": mekSpeedCode = t.get(1).charAt(0); break;
                case "flash": {
                    byte[] b = bytes(t, 2);
                    for (int i = 0; i < b.length; i++) flash.put(Integer.parseInt(t.get(1), 16) + i, b[i]);
                    break;
                }
                case "tag": {
                    byte[] v = bytes(t, 4);
                    ByteArrayOutputStream tag = new ByteArrayOutputStream();
                    tag.write(Integer.parseInt(t.get(3), 16));
                    tag.write(length(v.length));
                    tag.write(v);
                    tags.put(t.get(1) + ":" + t.get(2), tag.toByteArray());
                    break;
                }
                case "arch":
                    records.add(new Object[] {Integer.parseInt(t.get(1)), Integer.parseInt(t.get(2)),
                            df.parse(t.get(3) + " " + t.get(4)), bytes(t, 5)});
                    break;
                case "param":
                    params.put(t.get(1) + ":" + t.get(2), line.replaceFirst("^\\s*(\\S+\\s+){3}", "").trim());
                    break;
                case "arch6":
                    records.add(new Object[] {Integer.parseInt(t.get(1)), df.parse(t.get(2) + " " + t.get(3)),
                            t.subList(4, t.size()).stream().map(v -> v.replace("\"", "")).toArray(String[]::new)});
                    break;
                default: throw new IllegalArgumentException("unknown memory line: " + line);
            }
        }
    }

    /** Hex bytes and "quoted text" from token from on. */
    static byte[] bytes(List<String> t, int from) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String s : t.subList(from, t.size())) {
            if (s.startsWith("\"")) b.write(s.getBytes(CP1251), 1, s.length() - 2);
            else b.write(Integer.parseInt(s, 16));
        }
        return b.toByteArray();
    }

    /** An M4 length prefix: short form below 128, else 0x81 or 0x82 and the length big-endian. */
    static byte[] length(int n) {
        return n < 0x80 ? new byte[] {(byte) n} : n < 0x100 ? new byte[] {(byte) 0x81, (byte) n}
                : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
    }

    /** Answers on its own thread until the stream ends. */
    public void start(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> serve(in, out), "meter");
        t.setDaemon(true);
        t.start();
    }

    public void serve(InputStream in, OutputStream out) {
        try {
            DataInputStream d = new DataInputStream(in);
            for (;;) {
                if (spbus) serveSPBus(d, out);
                else serveM4(d, out);
                out.flush();
            }
        } catch (IOException ended) {
            // the line is closed
        }
    }

    // ---- M4 ----

    static int crc16(byte[] b, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    static int checkSum(byte[] b, int from, int to) {
        int cs = 0xFF;
        for (int i = from; i < to; i++) cs -= b[i];
        return cs & 0xFF;
    }

    /** Reads one request frame after the 0x10 start byte and answers it; bad frames get no answer. */
    void serveM4(DataInputStream d, OutputStream out) throws IOException {
        if (d.readUnsignedByte() != 0x10) return;
        byte[] h = new byte[8];
        h[0] = 0x10;
        d.readFully(h, 1, 2);
        int nt = h[1] & 0xFF, fn = h[2] & 0xFF;
        if (fn == 0x90) {
            d.readFully(h, 3, 5);
            int len = (h[5] & 0xFF) | (h[6] & 0xFF) << 8;
            byte[] f = new byte[len + 9];
            System.arraycopy(h, 0, f, 0, 8);
            d.readFully(f, 8, len + 1);
            if (len < 1 || crc16(f, 1, f.length) != 0) return;
            fn = h[7] & 0xFF;
            byte[] data = Arrays.copyOfRange(f, 8, 7 + len);
            byte[] reply = fn == 0x72 ? readTags(data) : fn == 0x61 ? readArchive(data) : null;
            if (reply != null) out.write(extended(nt, h[3], fn, reply));
        } else if (fn == 0x3F || fn == 0x42 || fn == 0x45) {
            byte[] f = new byte[9];
            System.arraycopy(h, 0, f, 0, 3);
            d.readFully(f, 3, 6);
            if ((f[7] & 0xFF) != checkSum(f, 1, 7) || f[8] != 0x16) return;
            if (fn == 0x3F) out.write(frame(nt, fn, ident));
            if (fn == 0x42) out.write(frame(nt, fn, new byte[0]));
            int page = (f[3] & 0xFF) | (f[4] & 0xFF) << 8;
            for (int p = page; fn == 0x45 && p < page + (f[5] & 0xFF); p++) {
                byte[] b = new byte[64];
                for (int i = 0; i < 64; i++) b[i] = flash.getOrDefault(p * 64 + i, (byte) 0xFF);
                out.write(frame(nt, fn, b));
            }
        }
    }

    static byte[] frame(int nt, int fn, byte[] data) {
        byte[] f = new byte[data.length + 5];
        f[0] = 0x10;
        f[1] = (byte) nt;
        f[2] = (byte) fn;
        System.arraycopy(data, 0, f, 3, data.length);
        f[f.length - 2] = (byte) checkSum(f, 1, f.length - 2);
        f[f.length - 1] = 0x16;
        return f;
    }

    static byte[] extended(int nt, byte id, int fn, byte[] data) {
        byte[] f = new byte[data.length + 10];
        int len = data.length + 1;
        byte[] head = {0x10, (byte) nt, (byte) 0x90, id, 0, (byte) len, (byte) (len >> 8), (byte) fn};
        System.arraycopy(head, 0, f, 0, 8);
        System.arraycopy(data, 0, f, 8, data.length);
        int crc = crc16(f, 1, f.length - 2);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    /** Each request item (0x4A, 3, channel, ordinal) gets its tag; 0x401 and 0x400 are the clock. */
    byte[] readTags(byte[] req) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        Calendar c = Calendar.getInstance();
        for (int i = 0; i + 4 < req.length; i += 5) {
            int ch = req[i + 2] & 0xFF, ord = (req[i + 3] & 0xFF) | (req[i + 4] & 0xFF) << 8;
            byte[] tag = tags.get(ch + ":" + ord);
            if (ch == 0 && ord == 0x401) tag = new byte[] {0x47, 4, (byte) c.get(Calendar.DAY_OF_WEEK),
                    (byte) (c.get(Calendar.YEAR) % 100), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH)};
            if (ch == 0 && ord == 0x400) tag = new byte[] {0x48, 3, (byte) c.get(Calendar.HOUR_OF_DAY),
                    (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
            r.write(tag != null ? tag : new byte[] {5, 0}, 0, tag != null ? tag.length : 2);
        }
        return r.toByteArray();
    }

    /** A date tag's value at i: year, month, day, hour, minute, second; the parts not sent are the start. */
    static Date date(byte[] b, int i) {
        byte[] v = {0, 1, 1, 0, 0, 0};
        System.arraycopy(b, i, v, 0, Math.min(6, b[i - 1]));
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + v[0], v[1] - 1, v[2], v[3], v[4], v[5]);
        return c.getTime();
    }

    static byte[] dateTag(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return new byte[] {73, 8, (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND), 0, 0};
    }

    /**
     * Request: 4, 5, FF, FF, channel, archive (0x10: compressed, ignored), count, date tag from,
     * and an optional date tag to. The records from on follow, each a date tag and its content; a
     * zero-length record points at the next one while more are left.
     */
    byte[] readArchive(byte[] req) throws IOException {
        int ch = req[4] & 0xFF, arc = req[5] & 0x0F, count = req[6] & 0xFF;
        Date from = date(req, 9);
        Date to = req.length > 9 + req[8] + 2 ? date(req, 9 + req[8] + 2) : null;
        List<Object[]> found = new ArrayList<>();
        for (Object[] rec : records) {
            Date at = (Date) rec[2];
            if ((int) rec[0] == ch && (int) rec[1] == arc && !at.before(from) && (to == null || !at.after(to))) found.add(rec);
        }
        found.sort((a, b) -> ((Date) a[2]).compareTo((Date) b[2]));
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        for (int i = 0; i < found.size(); i++) {
            r.write(dateTag((Date) found.get(i)[2]));
            byte[] content = i < count ? (byte[]) found.get(i)[3] : new byte[0];
            r.write(0x30);
            r.write(length(content.length));
            r.write(content);
            if (i == count) break;
        }
        return r.toByteArray();
    }

    // ---- SPBus and the MEK handshake ----

    static byte[] parity(String s) {
        byte[] b = s.getBytes(CP1251);
        for (int i = 0; i < b.length; i++) if (Integer.bitCount(b[i]) % 2 != 0) b[i] |= (byte) 0x80;
        return b;
    }

    void serveSPBus(DataInputStream d, OutputStream out) throws IOException {
        int b = d.readUnsignedByte();
        if ((b & 0x7F) == '/' || (b & 0x7F) == 6) {
            StringBuilder line = new StringBuilder().append((char) (b & 0x7F));
            while (line.charAt(line.length() - 1) != '\n') line.append((char) (d.readUnsignedByte() & 0x7F));
            if (line.toString().startsWith("/?!")) {
                String name = (params.getOrDefault("0:99", "") + "      ").substring(0, 6);
                out.write(parity("/LGK" + mekSpeedCode + name + "1" + mekSpeedCode + "\r\n"));
            } else {
                out.write(6);
            }
            return;
        }
        if (b != DLE || d.readUnsignedByte() != 0x01) return;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(DLE);
        raw.write(0x01);
        int prev = 0;
        for (;;) {
            int c = d.readUnsignedByte();
            raw.write(c);
            if (prev == DLE && c == 0x03) break;
            prev = prev == DLE && c == DLE ? 0 : c;
        }
        raw.write(d.readUnsignedByte());
        raw.write(d.readUnsignedByte());
        byte[] f = raw.toByteArray();
        if (crc16(f, 2, f.length) != 0 || f[2] != DLE || f[3] != 0x1F) return;
        int fn = f[4], stx = 5;
        while (f[stx] != DLE || f[stx + 1] != 0x02) stx++;
        String seq = new String(f, 5, stx - 5, CP866);
        List<String[]> req = new ArrayList<>();
        for (String rec : new String(f, stx + 2, f.length - stx - 6, CP866).split("\f")) {
            req.add(rec.replaceFirst("^\t", "").split("\t"));
        }
        out.write(packet(fn, seq, answer(fn, req)));
    }

    static byte[] packet(int fn, String seq, List<String[]> recs) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(DLE);
        p.write(0x01);
        p.write(DLE);
        p.write(0x1F);
        p.write(fn);
        p.write(seq.getBytes(CP866), 0, seq.length());
        p.write(DLE);
        p.write(0x02);
        StringBuilder text = new StringBuilder();
        for (String[] rec : recs) {
            for (String field : rec) text.append('\t').append(field);
            text.append('\f');
        }
        for (byte b : text.toString().getBytes(CP866)) {
            p.write(b);
            if (b == DLE) p.write(DLE);
        }
        p.write(DLE);
        p.write(0x03);
        byte[] f = p.toByteArray();
        int crc = crc16(f, 2, f.length);
        p.write(crc >> 8);
        p.write(crc);
        return p.toByteArray();
    }

    String param(String key) {
        Calendar c = Calendar.getInstance();
        if (key.equals("0:60")) return String.format("%1$td-%1$tm-%1$ty", c);
        if (key.equals("0:61")) return String.format("%1$tH:%1$tM:%1$tS", c);
        return params.getOrDefault(key, "нет данных");
    }

    static String[] time(Calendar c) {
        return String.format("%1$td %1$tm %1$tY %1$tH %1$tM %1$tS", c).split(" ");
    }

    static Calendar time(String[] f) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(f[2]), Integer.parseInt(f[1]) - 1, Integer.parseInt(f[0]),
                Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
        return c;
    }

    /** The slice that holds c, by the archive's period (ordinal 65530 hour, 65532 day, 65528 decade, 65534 month). */
    static Calendar slice(Calendar c, int ord, int shift) {
        Calendar s = (Calendar) c.clone();
        s.set(Calendar.MINUTE, 0);
        s.set(Calendar.SECOND, 0);
        if (ord == 65530) {
            s.add(Calendar.HOUR_OF_DAY, shift);
            return s;
        }
        s.set(Calendar.HOUR_OF_DAY, 0);
        if (ord == 65532) {
            s.add(Calendar.DATE, shift);
            return s;
        }
        int decade = ord == 65528 ? Math.min(2, (s.get(Calendar.DAY_OF_MONTH) - 1) / 10) : 0;
        s.set(Calendar.DAY_OF_MONTH, 1);
        int months = 0;
        if (ord == 65528) {
            decade += shift;
            months = Math.floorDiv(decade, 3);
            decade = Math.floorMod(decade, 3);
        } else {
            months = shift;
        }
        s.add(Calendar.MONTH, months);
        s.set(Calendar.DAY_OF_MONTH, 1 + 10 * decade);
        return s;
    }

    List<String[]> answer(int fn, List<String[]> req) {
        List<String[]> r = new ArrayList<>();
        String[] head = req.get(0);
        switch (fn) {
            case 29:
                for (String[] pair : req) {
                    r.add(pair);
                    r.add(new String[] {param(pair[0] + ":" + pair[1])});
                }
                break;
            case 12:
                r.add(head);
                for (int i = 0; i < Integer.parseInt(head[3]); i++) {
                    r.add(new String[] {param(head[0] + ":" + head[1] + ":" + (Integer.parseInt(head[2]) + i))});
                }
                break;
            case 25: {
                int n = 0, values = 0;
                for (Object[] rec : records) {
                    if ((int) rec[0] == Integer.parseInt(head[1])) {
                        n++;
                        values = ((String[]) rec[2]).length;
                    }
                }
                r.add(head);
                r.add(new String[] {String.valueOf(values), String.valueOf(n)});
                break;
            }
            case 24: {
                int ord = Integer.parseInt(head[1]);
                Calendar at = slice(time(req.get(1)), ord, 0);
                r.add(head);
                r.add(time(at));
                r.add(time(slice(at, ord, 1)));
                r.add(time(slice(at, ord, -1)));
                String[] values = {"нет данных"};
                for (Object[] rec : records) {
                    if ((int) rec[0] == ord && ((Date) rec[1]).equals(at.getTime())) values = (String[]) rec[2];
                }
                r.add(values);
                break;
            }
            case 14: {
                Date to = time(req.get(1)).getTime(), from = time(req.get(2)).getTime();
                r.add(head);
                r.add(req.get(1));
                r.add(req.get(2));
                for (Object[] rec : records) {
                    Date at = (Date) rec[1];
                    if ((int) rec[0] != Integer.parseInt(head[1]) || at.before(from) || at.after(to)) continue;
                    Calendar c = Calendar.getInstance();
                    c.setTime(at);
                    List<String> row = new ArrayList<>(Arrays.asList(time(c)));
                    row.addAll(Arrays.asList((String[]) rec[2]));
                    r.add(row.toArray(new String[0]));
                }
                break;
            }
            default:
                break;
        }
        return r;
    }
}
