package priraLin.bus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import priraLin.Logika866Charset;
import priraLin.comms.CommChannel;
import priraLin.comms.SerialChannel;

// магистраль "Логика 6"
public class Bus6 extends Bus {
    public static final int[] BAUD_RATES = {
            300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200
    };

    static final int MAX_PACKET_LENGTH = 5500;
    static final int MAX_SYNC_RECORDS = 30;
    static final int MAX_ASYNC_INTERVAL = 7 * 24 * 3600; // 1 week
    static byte NT;

    public class BusOperation {
        static final byte HangupModem = -126;
        static final byte ReadArchive = 14;
        static final byte ReadIdxParam = 12;
        static final byte ReadParam = 29;
        static final byte ReadTableDescriptor = 25;
        static final byte ReadTableRecord = 24;
        static final byte WriteIdxParam = 20;
        static final byte WriteParam = 3;
    }

    public class Packet6 {
        public static final byte DLE = 0x10;

        static final String ErrStr = "недопустимая структура пакета СПсети";// failed to decode packet

        private String mDataField = "";
        private String mDataHead = "";
        private int mDAD;
        private int mSAD;
        private byte mFunc;
        public int RcvdLength;
        public byte[] dump;

        public void DecodeFrom(byte[] buf) throws Exception {
            String[] Fields;
            int iDataHeadStart;
            int DataStart, DataEnd;
            int p;

            mRecords.clear();

            p = FindMarker(buf, 0, buf.length, DLE, (byte) 0x01);

            if (p < 0)
                throw new Exception(ErrStr);

            p += 2;

            if (buf[p] == DLE && buf[p + 1] == 0x1F) {
                // broadcast address in header: no decoding
                mDAD = -1;
                mSAD = -1;
            } else {
                // DAD in header
                mDAD = buf[p];
                // avoid DLE duplication if it is the sequence octet
                if (mDAD == DLE) {
                    p++;
                    if (buf[p] != DLE)
                        throw new Exception(ErrStr);
                }
                // SAD
                p++;
                mSAD = buf[p];
                // avoid DLE duplication if it is the sequence octet
                if (mSAD == DLE) {
                    p++;
                    if (buf[p] != DLE)
                        throw new Exception(ErrStr);
                }
                p++;

                // function marker 0x1F
                if (buf[p] != DLE || buf[p + 1] != 0x1F)
                    throw new Exception(ErrStr);
            }
            // function
            p += 2;
            mFunc = buf[p];

            // seeking for STX-ETX sequence
            iDataHeadStart = ++p;
            p = Bus6.FindMarker(buf, p, buf.length - p, DLE, (byte) 0x02);
            if (p == -1)
                throw new Exception(ErrStr);
            mDataHead = new String(buf, iDataHeadStart, p - iDataHeadStart, "ASCII");

            // skip STX=0x02
            p += 2;
            DataStart = p;

            p = Bus6.FindMarker(buf, p, buf.length - p, DLE, (byte) 0x03);
            if (p == -1)
                throw new Exception(ErrStr);
            DataEnd = p;

            mDataField = new String(buf, DataStart, DataEnd - DataStart, our866Charset);

            // cut <CR><LF>; they are here used as eols
            mDataField = mDataField.replace("\r\n", "\f");

            if (mDataField.length() == 0 || mDataField.charAt(mDataField.length() - 1) != '\f')
                throw new Exception(ErrStr);

            mDataField = mDataField.substring(0, mDataField.length() - 1);

            Fields = mDataField.split("\f");
            if (Fields.length == 0)
                throw new Exception(ErrStr);

            for (int i = 0; i < Fields.length; i++) {
                String Line = Fields[i];
                if (Line.length() != 0 && Line.charAt(0) == '\t')
                    Line = Line.substring(1);

                String[] Fields2 = Line.split("\t");
                mRecords.add(Fields2);
            }
        }

        ArrayList<String[]> mRecords = new ArrayList<>();

        public String getDataField() {
            return mDataField;
        }

        public String getDataHead() {
            return mDataHead;
        }

        public int RecordCount() {
            return mRecords.size();
        }

        public String[] Record(int idx) {
            return mRecords.get(idx);
        }

        public String Fld(int ridx, int fidx) {
            return mRecords.get(ridx)[fidx];
        }

        public int getDAD() {
            return mDAD;
        }

        public int getSAD() {
            return mSAD;
        }
    }

    final static Logika866Charset our866Charset = new Logika866Charset();

    static final Date LGK_ERA_START;
    static boolean AddressLessMode;

    static {
        Calendar ces = Calendar.getInstance();
        ces.set(2001, 0, 1);
        LGK_ERA_START = ces.getTime();
        AddressLessMode = true;
    }

    int sourceNT;

    boolean networkParametersDetermined = false;

    public Bus6(CommChannel connection, ErrorHandler onError) {
        super(connection, onError);

        AddressLessMode = true;
        NT = -1;
    }

    static int NormalizeYear(int year) {
        if (year < 95)
            year += 2000;
        else if (year >= 95 && year < 100)
            year += 1900;
        return year;
    }

    public static int FindMarker(byte[] buf, int start, int length, byte b1, byte b2)
    {
        if (length < 2) return -1;

        int end = start + length;

        for (int i = start; i < end - 1; i++) {
            if (buf[i] == b1 && buf[i + 1] == b2)
                if (i <= 0 || buf[i - 1] != Packet6.DLE)
                    return i;
                else
                    continue;
        }

        return -1;
    }

    // reads a SPS-packet from the incoming stream
    // returns number of bytes actually read
    // format: 10 01 <packet> CRC16    (CRC16 is calculated starting from <packet>)
    // throws exception on error
    int ReadPacket6(byte[] Buf) throws Exception {
        long st, Elapsed;

        int iSTX = -1, iETX = -1;
        int nBytes, ipb;

        long ReadT = System.currentTimeMillis();

        int search_start, search_len;

        // read the data
        for (ipb = 0; (iETX == -1) || (ipb - iETX < 4); ipb += nBytes) {
            long tPassed;
            if (ipb >= Buf.length)
                throw new IOException("packet buffer overflow");

            st = System.currentTimeMillis();

            do {
                // read whatever is in the input buffer
                nBytes = mConnection.getAvailableCount();
                if (nBytes > 0)
                    mConnection.Read(Buf, ipb, nBytes);
                else {
                    Thread.sleep(50, 0);
                }

                tPassed = System.currentTimeMillis() - st;
                // wait until data arrives or time-out
            } while ((nBytes == 0) && (tPassed <= mConnection.getTimeout()));

            if (nBytes == 0)
                throw new TimeoutException();

            if (ipb != 0) {
                // In the general case we have to re-read 1 byte again to handle
                // DLE ETX sequences intersecting packets
                // to prevent this the last byte of the previous package
                // (DLE) is attached to the current one for search begin
                search_start = ipb - 1;
                search_len = nBytes + 1;
            } else {
                search_start = ipb;
                search_len = nBytes;
            }

            // search for start marker
            if (iSTX == -1)
                iSTX = FindMarker(Buf, search_start, search_len, Packet6.DLE, (byte) 0x01);

            // searching for end marker
            if (iSTX != -1 && iETX == -1)
                iETX = FindMarker(Buf, search_start, search_len, Packet6.DLE, (byte) 0x03);

            // check for time-out
            if (iSTX == -1) {
                Elapsed = System.currentTimeMillis() - ReadT;
                if (Elapsed > mConnection.getTimeout())
                    throw new TimeoutException();
            }
        }

        // trim data before start marker
        System.arraycopy(Buf, iSTX, Buf, 0, iETX - iSTX + 4);
        iETX -= iSTX;
        iSTX = 0;

        // now we know that CRC16 is the last word of the packet
        // read it and calculate CRC16 checksum starting at function field
        short CRC = updateCrc16((short) 0, Buf, iSTX + 2, iETX + 2);

        if (CRC != 0)
            throw new CrcException();

        return (iETX + 4);
    }

    // performs request+responce sequence
    protected Packet6 InternalRequest(int DevAddr, String SequenceID, byte[] RequestBuf) throws Exception {
        Exception lastException = new Exception("?");
        int nTry = 0;

        while (nTry < readTryCount) {
            mConnection.Write(RequestBuf);

            byte[] b = new byte[8192];
            try {
                int InLen = ReadPacket6(b);

                Packet6 pkt = new Packet6();
                pkt.RcvdLength = InLen;
                pkt.dump = new byte[InLen];
                System.arraycopy(b, 0, pkt.dump, 0, InLen);

                pkt.DecodeFrom(b);

                int expectedSourceAddr = AddressLessMode ? -1 : DevAddr;

                if (pkt.getSAD() != expectedSourceAddr) {
                    Thread.sleep(3000, 0);
                    mConnection.PurgeComms(true, true);
                    throw new IOException("packet address mismatch");
                }

                if (!pkt.getDataHead().contentEquals(SequenceID)) {
                    Thread.sleep(3000, 0);
                    mConnection.PurgeComms(true, true);
                    throw new IOException("packet sequence ID mismatch (expected '" + SequenceID + "', received '" + pkt.getDataHead() + "')");
                }

                return pkt;
            } catch (Exception e) {
                if (e instanceof TimeoutException || e instanceof CrcException) {
                    lastException = e;
                    if (nTry < readTryCount - 1) {
                        if (showCommErrors)
                            errorHandler.OnError(e.getMessage());

                        Thread.sleep(3000);
                        mConnection.PurgeComms(true, true);
                    }
                } else
                    throw e;
            }

            nTry++;
        }

        throw lastException;
    }

    int mSequenceNo = 0;

    String GetNextSequenceID() {
        String sid = "S" + mSequenceNo;
        mSequenceNo = (mSequenceNo + 1) % 100;
        return sid;
    }

    ByteBuffer mEncoderScratch = ByteBuffer.allocate(MAX_PACKET_LENGTH);

    private void Append(Byte b) {
        mEncoderScratch.put(b);
    }

    private void Append(Byte b1, Byte b2) {
        Append(b1);
        Append(b2);
    }

    private void Append(String str) {
        for (int i = 0; i < str.length(); i++)
            mEncoderScratch.put((byte) str.charAt(i));
    }

    private void AppendF(String str) {
        Append((byte) 0x09);
        Append(str);
    }

    void EncodeHeader(String SeqID, int SourceAddr, int DestAddr, Byte Operation) {
        mEncoderScratch.clear();

        Append(Packet6.DLE, (byte) 0x01);
        if ((!AddressLessMode) && (SourceAddr != -1) && (DestAddr != -1)) {
            Append((byte) DestAddr);
            if (DestAddr == Packet6.DLE)
                Append(Packet6.DLE);

            Append((byte) SourceAddr);
            if (SourceAddr == Packet6.DLE)
                Append(Packet6.DLE);
        }
        Append(Packet6.DLE, (byte) 0x1F);
        Append(Operation);
        Append(SeqID);
        Append(Packet6.DLE, (byte) 0x02);
    }

    byte[] EncodeTail() {
        final Byte ETX = 0x03;
        Append(Packet6.DLE, ETX);
        short CRC16 = updateCrc16((short) 0, mEncoderScratch.array(), 2, mEncoderScratch.position() - 2);
        mEncoderScratch.put((byte) (CRC16 >> 8));
        mEncoderScratch.put((byte) (CRC16 & 255));

        byte[] result = new byte[mEncoderScratch.position()];
        System.arraycopy(mEncoderScratch.array(), 0, result, 0, result.length);
        return result;
    }

    byte[] EncodeTagNoAddr(int ParamNo) {
        EncodeHeader("", -1, -1, BusOperation.ReadParam);
        AppendF("0");
        AppendF(Integer.toString(ParamNo));
        Append((byte) 0x0C);
        return EncodeTail();
    }

    public byte[] EncodeReadArchiveDescriptor(String SeqID, int SourceNT, int DestNT, int channel, int ordinal) {
        EncodeHeader(SeqID, SourceNT, DestNT, BusOperation.ReadTableDescriptor);
        AppendF(Integer.toString(channel));
        AppendF(Integer.toString(ordinal));
        Append((byte) 0x0C);
        return EncodeTail();
    }

    void AppendTimePtr(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        AppendF(Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
        AppendF(Integer.toString(c.get(Calendar.MONTH) + 1));
        AppendF(Integer.toString(c.get(Calendar.YEAR)));
        AppendF(Integer.toString(c.get(Calendar.HOUR_OF_DAY)));
        AppendF(Integer.toString(c.get(Calendar.MINUTE)));
        AppendF(Integer.toString(c.get(Calendar.SECOND)));
        Append((byte) 0x0C);
    }

    public byte[] EncodeReadArchive(String SeqID, int SourceNT, int DestNT,
                                    int Channel, int Ordinal, Date From, Date To) {
        EncodeHeader(SeqID, SourceNT, DestNT, BusOperation.ReadArchive);
        AppendF(Integer.toString(Channel));
        AppendF(Integer.toString(Ordinal));
        Append((byte) 0x0C);
        AppendTimePtr(To);
        AppendTimePtr(From);
        return EncodeTail();
    }

    public byte[] EncodeReadOrdinalTags(String SeqID, int SourceNT, int DestNT, int[] channels, int[] ordinals) {
        EncodeHeader(SeqID, SourceNT, DestNT, BusOperation.ReadParam);

        for (int i = 0; i < ordinals.length; i++) {
            AppendF(Integer.toString(channels[i]));
            AppendF(Integer.toString(ordinals[i]));
            Append((byte) 0x0C);
        }

        return EncodeTail();
    }

    public byte[] EncodeReadIndexTags(String SeqID, int SourceNT, int DestNT, int channel, int ordinal, int startIndex, int count) {
        final Byte FF = 0x0C;

        EncodeHeader(SeqID, SourceNT, DestNT, BusOperation.ReadIdxParam);

        AppendF(Integer.toString(channel));
        AppendF(Integer.toString(ordinal));
        AppendF(Integer.toString(startIndex));
        AppendF(Integer.toString(count));
        Append(FF);

        return EncodeTail();
    }

    public byte[] EncodeReadArchiveRow(String SeqID, int SourceNT, int DestNT, int channel, int ordinal, Date At) {
        EncodeHeader(SeqID, SourceNT, DestNT, BusOperation.ReadTableRecord);
        AppendF(Integer.toString(channel));
        AppendF(Integer.toString(ordinal));
        Append((byte) 0x0C);
        AppendTimePtr(At);
        return EncodeTail();
    }

    public Packet6 ReadArchiveDescriptor(int ordinal) throws Exception {
        String SeqID = GetNextSequenceID();
        byte[] b = EncodeReadArchiveDescriptor(SeqID, sourceNT, NT, 0, ordinal);
        return InternalRequest(NT, SeqID, b);
    }

    public Packet6 ReadSlice(int ordinal, Date atTime, AtomicReference<Date> prevPtr) throws Exception {
        prevPtr.set(new Date(0));

        if (atTime.getTime() < LGK_ERA_START.getTime())
            return null;

        String SeqID = GetNextSequenceID();
        byte[] b = EncodeReadArchiveRow(SeqID, sourceNT, NT, 0, ordinal, atTime);
        Packet6 pkt = InternalRequest(NT, SeqID, b);

        int nRecords = pkt.RecordCount() - 4;

        if (nRecords <= 0)
            throw new IOException("invalid responce to archive row request");

        // decode prev and next pointers
        int p1[] = new int[6], p2[] = new int[6];

        for (int i = 0; i < 6; i++) {
            p1[i] = Integer.parseInt(pkt.Fld(2, i));
            p2[i] = Integer.parseInt(pkt.Fld(3, i));
        }

        Calendar pt2 = Calendar.getInstance();
        pt2.set(NormalizeYear(p2[2]), p2[1] - 1, p2[0], p2[3], p2[4], p2[5]);
        prevPtr.set(pt2.getTime());
        return pkt;
    }

    byte[] calcParityBuf(String str) throws Exception {
        byte[] buf = str.getBytes("ASCII");

        for (int z = 0; z < str.length(); z++) {
            byte parity = 0;
            for (int i = 0; i < 7; i++)
                parity ^= (buf[z] >> i) & 1;

            buf[z] |= parity << 7;
        }

        return buf;
    }

    // removes even parity flags
    // and reads n valid bytes to string
    String trimParity(byte[] buf, int len) throws Exception {
        for (int i = 0; i < buf.length; i++)
            buf[i] &= 0x7f;

        return new String(buf, 0, len, "ASCII");
    }

    // returns new baud rate i.e. 9600
    public int MEKHandshake() throws Exception {
        if (!(mConnection instanceof SerialChannel))
            return 0;

        errorHandler.OnInfo("согласование связи по протоколу МЭК");

        SerialChannel sc = (SerialChannel) mConnection;
        int baudRate = 0;

        try {
            sc.SetParameters(300, 7, 'E', 2);

            byte[] bts = calcParityBuf("\r\n");
            sc.Write(bts);

            Thread.sleep(3000, 0);
            sc.PurgeComms(true, true);

            // sending device name request
            bts = calcParityBuf("/?!\r\n");
            sc.Write(bts);

            // reading response
            byte[] inbuf = new byte[64];
            int ptr = 13;

            sc.Read(inbuf, 0, ptr);
            do {
                sc.Read(inbuf, ptr, 1);
                ptr++;
            } while (inbuf[ptr - 1] != 0xa);

            String mekId = trimParity(inbuf, ptr).trim();

            errorHandler.OnInfo("ответ прибора: " + mekId);

            sc.PurgeComms(true, true);

            // checking 11th position for logika protocol char 0
            if (mekId.charAt(11) == '0')
                throw new Exception("Магистральный протокол не включен");

            // applying new baud rate to our device
            char baudrateCode = mekId.charAt(12);
            String req = "\u00060" + baudrateCode + "3\r\n";

            bts = calcParityBuf(req);
            sc.Write(bts);

            sc.Read(inbuf, 0, 1);
            if (inbuf[0] != 6)
                throw new Exception("ошибка согласования магистрального протокола");

            Thread.sleep(1500, 0);

            baudRate = BAUD_RATES[baudrateCode - '0'];

            sc.SetParameters(baudRate, 8, 'N', 2);
            sc.PurgeComms(true, true);

            errorHandler.OnInfo("установлена скорость обмена " + baudRate + " bps");
        } catch (Exception e) {
            // in some cases mek device don't respond, and we wont throw 'no response' exception
            if (!(e instanceof TimeoutException))
                throw e;

            errorHandler.OnInfo("нет ответа МЭК");
        }

        return baudRate;
    }

    public String RequestParam(int paramOrdinal, AtomicReference<byte[]> responseDump) throws Exception {
        Packet6 pkt = InternalRequest(-1, "", EncodeTagNoAddr(paramOrdinal));

        if (responseDump != null)
            responseDump.set(pkt.dump);

        // initial response checking
        if (pkt.RecordCount() != 2)
            throw new Exception("недопустимая структура пакета");

        return pkt.Record(1)[0];
    }

    public Packet6 ReadArchive(int channel, int ordinal, Date startTime, Date endTime) throws Exception {
        if (startTime.after(endTime))
            throw new Exception("reverse order is not allowed at this level");

        String SeqID = "";
        byte[] b = EncodeReadArchive(SeqID, sourceNT, NT, channel, ordinal, startTime, endTime);
        Packet6 pkt = InternalRequest(NT, SeqID, b);

        int nRecords = pkt.RecordCount() - 3;
        if (nRecords < 0 || (nRecords > 0 && pkt.Record(3).length < 3))
            throw new Exception("некорректный ответ прибора на запрос архива");
        return pkt;
    }

    public Packet6 ReadOrdinalTags(int[] channels, int[] ordinals, String[] result) throws Exception {
        String SeqID = "";
        byte[] b = EncodeReadOrdinalTags(SeqID, sourceNT, NT, channels, ordinals);
        Packet6 pkt = InternalRequest(NT, SeqID, b);

        for (int i = 0; i < ordinals.length; i++) {
            result[i] = pkt.Fld(i * 2 + 1, 0);
        }
        return pkt;
    }

    public Packet6 ReadIndexTags(int channel, int ordinal, int startIndex, int count, String[] result) throws Exception {
        String SeqID = "";
        byte[] b = EncodeReadIndexTags(SeqID, sourceNT, NT, channel, ordinal, startIndex, count);
        Packet6 pkt = InternalRequest(NT, SeqID, b);
        for (int i = 0; i < count; i++) {
            result[i] = pkt.Fld(i + 1, 0);
        }
        return pkt;
    }


}
