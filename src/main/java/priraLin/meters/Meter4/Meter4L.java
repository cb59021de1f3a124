/*
 * Reads meter archives from flash: subclasses list flash byte ranges, ReadADSFile turns each range
 * into whole pages and streams them in order to the output, and ReadFlashPages fetches pages from
 * the bus in batches of at most Bus4.MAX_PAGE_BLOCK. bus4 must be set through attachBus first.
 */
package priraLin.meters.Meter4;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import priraLin.ReadProgressIntf;
import priraLin.bus.Bus4;
import priraLin.bus.Packet4;

public abstract class Meter4L extends Meter4 {

    static final int PARAM_LENGTH = 0x10;
    static final int PARAM_STR_PART_OFFSET = 4;
    static final int PARAM_STR_MAX_LENGTH = 8;

    /**
     * Takes the 8 bytes that start 4 bytes into the parameter record at start and trims
     * surrounding spaces; if the ASCII encoding is unsupported it returns an empty string.
     */
    static String getStringParameter(byte[] buf, int start) {
        try {
            String str = new String(buf, start + PARAM_STR_PART_OFFSET, PARAM_STR_MAX_LENGTH, "ASCII");
            return str.trim();
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public abstract FlashRun[] getFlashRunsMH();

    public abstract FlashRun[] getFlashRunsAL();

    public byte[] ReadFlashPages(int startPage, int pageCount) throws Exception {
        if (pageCount <= 0) throw new Exception("read flash pages: invalid page count");

        byte[] retbuf = new byte[pageCount * Bus4.PAGE_SIZE];

        // The loop runs the ceiling of pageCount over MAX_PAGE_BLOCK: with block size M, 2M+1
        // pages take three exchanges, and the last asks for one page.
        for(int p = 0; p < (pageCount + Bus4.MAX_PAGE_BLOCK - 1) / Bus4.MAX_PAGE_BLOCK; p++) {
            int PagesLeft = pageCount - p*Bus4.MAX_PAGE_BLOCK; if (PagesLeft > Bus4.MAX_PAGE_BLOCK) PagesLeft = Bus4.MAX_PAGE_BLOCK;
            int PageBlockStart = startPage + p*Bus4.MAX_PAGE_BLOCK;

            byte[] pd = new byte[4];
            // Request layout: start page low byte then high byte, page count in byte 2, byte 3
            // left zero; the reply must hold one ReadFlash packet of exactly PAGE_SIZE bytes per
            // page.
            pd[0] = (byte)(PageBlockStart & 0xFF);
            pd[1] = (byte)((PageBlockStart >> 8) & 0xFF);
            pd[2] = (byte)(PagesLeft);
            Packet4[] pkts = bus4.ExchangePackets(mNT, 0, Bus4.Opcode.ReadFlash, pd, true);
            for(int i = 0; i < PagesLeft; i++) {
                if (pkts[i].FunctionCode != Bus4.Opcode.ReadFlash || pkts[i].Data.length != Bus4.PAGE_SIZE)
                    throw new IOException("received packet is not a flash page");
                System.arraycopy(pkts[i].Data, 0, retbuf, (p*Bus4.MAX_PAGE_BLOCK + i)*Bus4.PAGE_SIZE, Bus4.PAGE_SIZE);
            }
        }
        return retbuf;
    }

    @Override
    public void ReadADSFile(OutputStream outStream, boolean includeHourArchive, ReadProgressIntf progressListener) throws Exception {
        bus4.reconnect();
        // reading flash in blocks
        FlashRun[] blocks;
        if(includeHourArchive) blocks = getFlashRunsAL();
        else blocks = getFlashRunsMH();
        int totalPages = 0; int totalPagesRead = 0;

        // сумма страниц всех блоков flash, которые нужно считать
        for (FlashRun block : blocks) {
            // A run covers every page its first and last bytes touch, so a run from byte 0 to byte
            // PAGE_SIZE counts as two pages.
            totalPages += block.end / Bus4.PAGE_SIZE - block.start / Bus4.PAGE_SIZE + 1;
        }

        for (FlashRun fb : blocks) {
            int from = fb.start / Bus4.PAGE_SIZE;
            int nPages = fb.end / Bus4.PAGE_SIZE - from + 1;
            int pagesLeft = nPages;

            // читаем цельный блок flash
            while (pagesLeft > 0) {
                // читаем блок (до 32 страниц flash)
                int pc = Math.min(pagesLeft, Bus4.MAX_PAGE_BLOCK);

                // pc never exceeds MAX_PAGE_BLOCK, so each call makes a single bus exchange, and
                // progress is reported after each batch.
                byte[] flashBytes = ReadFlashPages(from, pc);
                outStream.write(flashBytes);

                from += pc;
                pagesLeft -= pc;
                totalPagesRead += pc;
                progressListener.OnProgress(totalPages, totalPagesRead);
            }
        }

    }
}
