/*
 * Reads meters over a tag-based protocol. Requests are built as runs of type/length/value tags and
 * sent through bus4.ExchangePackets. Replies are walked with GetTagM4, which decodes one tag and
 * returns how many bytes it took. ReadTags and Identify fetch single values, while ReadADSFile
 * dumps the subclass's tag blocks and then every archive to a stream. Archives are paged by the
 * date that RequestArchiveRaw leaves in nextPtr, and Date(0) ends a page loop. Subclasses supply
 * archive capacities, channel count, tag blocks, the identity ordinal, and whether compression and
 * a control archive apply.
 */
package priraLin.meters.Meter4;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import priraLin.ReadProgressIntf;
import priraLin.bus.Bus4;
import priraLin.bus.Packet4;

public abstract class Meter4M extends Meter4
{
	/**
	 * Archive codes go into the flags byte of an archive request. ReadADSFile walks them in the
	 * order of its ArIDs array and numbers each section 4 plus its index, so the hour archive is
	 * section 4 and the control archive is section 9.
	 */
	static final int ARCHIVE_HOUR = 0x00;
	static final int ARCHIVE_DAY = 0x01;
	static final int ARCHIVE_MONTH = 0x03;
	static final int ARCHIVE_IZM = 0x04;
	static final int ARCHIVE_NS = 0x06;
	static final int ARCHIVE_CTRL = 0x07;

	// тип данных бинарный блок
	private static final byte T_DBINARY = 0x04;

	// тип данных флаги
	private static final byte T_DFLAGS  = 0x4B;

	// тип данных однобайтовый, читается как логическое значение
	private static final byte T_DINT8   = 0x45;

	// тип данных Real
	private static final byte T_DREAL   = 0x43;

	// тип данных дата в формате дд-мм-гг
	private static final byte T_DDATE1  = 0x47;

	// тип данных дата в формате гг-мм-дд
	private static final byte T_DDATE2  = 0x48;

	/**
	 * Decodes a length field and returns the number of bytes it occupies. A byte below 0x80 is the
	 * length itself. Otherwise its low 7 bits give how many big-endian length bytes follow, and
	 * only 1 or 2 are accepted. For example, 0x82 0x01 0x10 gives length 272 and returns 3.
	 */
	public static int GetM4TagLength(byte[] buf, int idx, AtomicInteger length) throws Exception
	{
		int tl = (buf[idx]&0xFF);
		
		if ( ( tl & 0x80 ) > 0 )
		{
			tl &= 0x7F;
			
			if ( tl == 1 )
			{
				length.set( buf[idx+1] & 0xFF );
			}
			else if ( tl == 2 )
			{
				length.set( ((buf[idx+1]&0xFF)<<8) | (buf[idx+2]&0xFF) );
			}
			else
				throw new Exception("length field >1 byte");
			
			return tl+1;
		}
		else
		{
			length.set( tl );
			return 1;
		}	
	}

	/**
	 * Returns the positions of set bits among the low nBits bits, each shifted by nOffset, one
	 * byte per position. For example, val 0b1010 with nBits 4 and offset 0 gives {1, 3}. A
	 * negative int sign-extended to long is still correct for nBits 32, because bits above 31 are
	 * never tested.
	 */
	static byte[] BitNumbers( long val, int nBits, int nOffset )
	{
		ByteArrayOutputStream bitNumbers = new ByteArrayOutputStream();

		for (int ib=0; ib<nBits; ++ib)
		{
			if ( (1L<<ib & val) != 0 )
				bitNumbers.write(ib + nOffset);
		}

		return bitNumbers.toByteArray();
	}

	/**
	 * Decodes the tag at idx, laid out as a type byte, a length field and the value, and stores
	 * the value in refV. It returns 1 + lenLen + tLen so callers can step to the next tag. Type 5
	 * yields null, and unknown types throw.
	 */
	public static int GetTagM4(byte[] buf, int idx, AtomicReference<Object> refV) throws Exception
	{
		byte tID = buf[idx];
		AtomicInteger refLen = new AtomicInteger();
		int lenLen = GetM4TagLength(buf, idx+1, refLen);
		int tLen = refLen.get();
		Object v;
		switch ( tID )
		{
		case 5:
			v = null;
			break;
			
		case T_DFLAGS:
			if (tLen == 4) {
				// The flag word is little-endian and turns into a byte[] of set bit numbers, so
				// 0x00000005 becomes {0, 2}.
				int u32v = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt(idx+1 + lenLen);
				v = BitNumbers(u32v, 32, 0);
			} else if (tLen == 8) {
				long u64v = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getLong(idx+1 + lenLen);
				v = BitNumbers(u64v, 64, 0);
			} else
				throw new Exception("FLAGS tag length unsupported");

			break;

		default:
			switch (tID) {
			case T_DBINARY:
				byte[] b = new byte[tLen];
				System.arraycopy(buf, idx+1 + lenLen, b, 0, tLen);
				v = b;
				break;
				
			case T_DINT8:
				if ( tLen == 1 )
					v = buf[idx+1 + lenLen] > 0;
				else
					v = false;
				break;
				
			case T_DREAL:
				v = ByteBuffer.wrap(buf).order( ByteOrder.LITTLE_ENDIAN).getFloat(idx+1 + lenLen);
				break;
				
			case 68:
				// целая часть int32 плюс дробная часть float
				double iv = ByteBuffer.wrap(buf).order( ByteOrder.LITTLE_ENDIAN ).getInt( idx+1 + lenLen );
				double fv = ByteBuffer.wrap(buf).order( ByteOrder.LITTLE_ENDIAN ).getFloat( idx+1 + lenLen + 4 );
				v =  iv + fv;
				break;
				
			case 22:
				v = new String(buf, idx+1 + lenLen, tLen, Charset.forName("Windows-1251"));
				break;
				
			case 65:
				if ( tLen == 1 )
				{
					// Unsigned values come back as Integer for 1 or 2 bytes and as Long for 4
					// bytes, so 0xFFFFFFFF keeps its value 4294967295.
					v = buf[idx+1 + lenLen] & 0xFF;
				}
				else if ( tLen == 2 )
				{
					v = ByteBuffer.wrap(buf).order( ByteOrder.LITTLE_ENDIAN ).getShort( idx+1 + lenLen ) & 0xFFFF;
				}
				else if ( tLen == 4 )
				{
					v = ByteBuffer.wrap(buf).order( ByteOrder.LITTLE_ENDIAN ).getInt( idx+1 + lenLen ) & 0xFFFFFFFFL;
				}
				else
					throw new Exception("недопустимая длина тэга с типом 'uint'");
				break;
				
			case T_DDATE1:
				// Value bytes 3, 2 and 1 are printed in that reversed order. They are signed bytes
				// printed with %d.
				v = String.format("%02d-%02d-%02d", buf[idx+1+lenLen+3], buf[idx+1+lenLen+2], buf[idx+1+lenLen+1]);
				break;
				
			case T_DDATE2:
				v = String.format("%02d-%02d-%02d", buf[idx+1+lenLen], buf[idx+1+lenLen+1], buf[idx+1+lenLen+2]);
				break;
				
			case 73:
				// These defaults fill any bytes the tag lacks. A 2-byte month-only tag therefore
				// decodes to day 1 at 00:00:00.000, so year 24 and month 5 give the first of that
				// month. The layout matches what writeDateTag produces.
				byte[] tv = {0,1,1,0,0,0,0,0};
				int tagLen = buf[idx+1];
				if ( tagLen > 0 )
				{
					for (int t = 0; t < Math.min(tagLen, tv.length); t++ )
					{
						tv[t] = buf[idx+1+lenLen+t];
					}
					
					// Milliseconds are little-endian in bytes 6 and 7, capped at 999.
					int ms = ((tv[7]&0xFF)<<8)|(tv[6]&0xFF);
					if ( ms > 999 )
						ms = 999;
					Calendar dc = Calendar.getInstance();
					dc.set(2000+tv[0], tv[1]-1, tv[2], tv[3], tv[4], tv[5]);
					dc.set(Calendar.MILLISECOND, ms);
					v = dc.getTime();
				}
				else
				{
					v = new Date(0);
				}
				
				break;
				default :
					throw new Exception("unknown tag type");
			}
			break;
		}
		
		refV.set(v);
		return lenLen+1+tLen;
	}
	
	/**
	 * Writes a type-73 date tag: year minus 2000, month, then day, hour, minute, second and two
	 * little-endian millisecond bytes. When monthOnly is set, only year and month are written,
	 * with length 2 instead of 8.
	 */
	void writeDateTag( ByteArrayOutputStream bs, Date date, boolean monthOnly )
	{
		Calendar cdt = Calendar.getInstance();
		cdt.setTime(date);
		int year = cdt.get(Calendar.YEAR);
		int month =  1 + cdt.get(Calendar.MONTH);
		int day = cdt.get(Calendar.DAY_OF_MONTH);
		int hour = cdt.get(Calendar.HOUR_OF_DAY);
		int minute = cdt.get(Calendar.MINUTE);
		int second = cdt.get(Calendar.SECOND);
		int millisecond = cdt.get(Calendar.MILLISECOND);
		// The year travels as a single byte offset from 2000, and write() keeps only the low 8
		// bits, so a negative offset could not be sent.
		if ( year < 2000 )
		{ // даты раньше 2000 года заменяются началом 2000 года
			year = 2000; month = 1; day = 1;
			hour = 0; minute = 0; second = 0; millisecond = 0;
		}
		
		int tagLen = monthOnly ? 2 : 8;
		bs.write(73);
		bs.write(tagLen); // length
		
		bs.write(year-2000);
		bs.write(month);
		if ( !monthOnly )
		{
			bs.write(day);
			bs.write(hour);
			bs.write(minute);
			bs.write(second);
			bs.write(millisecond&0xFF);
			bs.write(millisecond>>8);
		}
	}

	protected abstract boolean supportsCompression();
	static final byte COMPR_FLZ_LTD = 0x10;

	/**
	 * Sends one archive read and counts the records in the reply. The request is a binary tag of 5
	 * bytes (0xFF, 0xFF, channel, flags with archive code, count capped at 255), then the from
	 * date and, unless to is Date(0), the to date. The reply is parsed for the continuation date
	 * left in nextPtr.
	 */
	public Packet4 RequestArchiveRaw( int packetID, int channel, int archiveID, Date from, Date to, int numValues, AtomicReference<Date> nextPtr, AtomicInteger RecordCount ) throws Exception
	{
		ByteArrayOutputStream lb = new ByteArrayOutputStream();
		lb.write(4);
		lb.write(5); // длина запроса
		lb.write(0xFF);
		lb.write(0xFF);
		lb.write(channel);
		int flagsAndArcId = archiveID;
		// The compression flag shares the byte with the archive code, so archiveID must stay below
		// 0x10.
		if ( supportsCompression() )
			flagsAndArcId |= COMPR_FLZ_LTD;
		lb.write(flagsAndArcId);
		if ( numValues > 255 )
			numValues = 255;
		lb.write(numValues);

		// For an SPT943M monthly archive, the date tags carry only year and month.
		boolean t943m_MonthHack = this instanceof SPT943M && archiveID == ARCHIVE_MONTH;
		writeDateTag(lb, from, t943m_MonthHack);
		if ( to.getTime() != 0 )
			writeDateTag(lb, to, t943m_MonthHack);

		Packet4 p = bus4.ExchangePackets(mNT, packetID, Bus4.Opcode.ReadArchive, lb.toByteArray(), true)[0];
		int tp = 0;
		// If no empty-record marker appears, nextPtr stays at Date(0). That ends the caller's
		// paging loop.
		nextPtr.set(new Date(0));
		int recCnt = 0;
		// Each record is a date tag followed by a data tag. Binary tags are stepped over. A data
		// tag with length 0 marks the end, and its preceding date becomes the next start point.
		while ( tp < p.Data.length )
		{
			AtomicReference<Object> rFirstTag = new AtomicReference<>(null);
			tp += GetTagM4(p.Data, tp, rFirstTag);
			if ( rFirstTag.get() instanceof byte[] )
				continue;

			AtomicInteger recLen = new AtomicInteger(0);
			// This peeks at the length of the following tag, skipping its type byte, without
			// decoding its value.
			int lenLen = GetM4TagLength(p.Data, tp+1, recLen);
			if ( recLen.get() == 0 )
			{
				nextPtr.set((Date) rFirstTag.get());
				break;
			}
			tp += lenLen+1 + recLen.get();

			++recCnt;
		}

		RecordCount.set(recCnt);

		return p;
	}

	/**
	 * Each ordinal becomes a tag 74 of length 3: channel, ordinal low byte, then high byte.
	 * Ordinal 0x401 on channel 0 is sent as 00 01 04. Only the low 8 bits of channel and the low
	 * 16 bits of ordinal are sent. channels must have at least as many entries as ordinals.
	 */
	public Packet4 RequestTagsRaw( byte pktID, int[] channels, int[] ordinals ) throws Exception
	{
		ByteArrayOutputStream lb = new ByteArrayOutputStream();

		for ( int i=0; i<ordinals.length; ++i )
		{
			lb.write(74);
			lb.write(3); // длина запроса
			lb.write(channels[i]);

			lb.write(ordinals[i] & 0xFF); // lsb
			lb.write((ordinals[i] >> 8) & 0xFF); // msb
		}
		lb.close();

		return bus4.ExchangePackets(mNT, pktID, Bus4.Opcode.ReadTags, lb.toByteArray(), true)[ 0 ];
	}
	
	/**
	 * Sends one request for all tags and returns the decoded values in request order. Values that
	 * decode as Boolean fill no slot, so the reply must hold ordinals.length non-Boolean tags
	 * after any Boolean ones.
	 */
	public Object[] ReadTags( int[] channels, int[] ordinals ) throws Exception
	{
		Packet4 p = RequestTagsRaw((byte)0,  channels, ordinals );
		
		Object[] values = new Object[ordinals.length];
		int tp = 0;
		for (int i=0; i<ordinals.length; ++i)
		{
			AtomicReference<Object> o = new AtomicReference<>();
			int tagLen = GetTagM4(p.Data, tp, o);
			if ( o.get() instanceof Boolean )
			{
				// Stepping i back makes the next tag fill the same slot.
				--i;
			}
			else
				values[i] = o.get();
			tp += tagLen;
		}
		
		return values;
	}
	
	/**
	 * A set of channel/ordinal pairs whose id is used as the packet id when ReadADSFile dumps it.
	 */
	class TagBlock
	{
		int id;
		int[] chns;
		int[] ords;
		
		/**
		 * Consecutive ordinals on one channel. For example, (0, 2, 0, 0x40) gives channel 2 with
		 * ordinals 0 to 63.
		 */
		public TagBlock( int id, int channel, int start, int count )
		{
			this.id = id;
			chns = new int[count];
			ords = new int[count];
			for ( int i = 0; i < count; i++ )
			{
				chns[i] = channel;
				ords[i] = start + i;
			}
		}
		
		/**
		 * Each spec is either "c.n", a single-digit channel before the dot, or a bare ordinal on
		 * channel 0. So "1.1029" gives channel 1 and ordinal 1029, and "8224" gives channel 0 and
		 * ordinal 8224. Each spec needs at least two characters, since charAt(1) is read.
		 */
		public TagBlock( int id, String[] tags )
		{
			this.id = id;
			chns = new int[tags.length];
			ords = new int[tags.length];
			for ( int i = 0; i < tags.length; i++ )
			{
				String s = tags[i];
				if ( s.charAt(1)=='.' )
				{
					chns[i] = Integer.parseInt(s.substring(0, 1));
					ords[i] = Integer.parseInt(s.substring(2));
				}
				else
				{
					chns[i] = 0;
					ords[i] = Integer.parseInt(s);
				}
			}
		}
		
	}
		
	protected abstract int getArchiveCapacity( int ArType );
	protected abstract int getTVCount();
	protected abstract boolean hasControlArchive();
	protected abstract TagBlock[] getADSTagBlocks();
	protected abstract void getIdentOrds( int[] outOrds );
	
	/**
	 * This caps how many tags go in one request. A block of 200 tags goes out as 8 requests of 24
	 * and one of 8.
	 */
	public static int MAX_TAGS_AT_ONCE = 24;

	@Override
	public void Identify() throws Exception
	{
		// SPG:
		// 0x1D  Серийный номер
		// SPT:
		// код зарегистрированной модификации
		
		int[] aio = new int[1];
		// Subclasses fill element 0. The channel array is left zero-filled, so the identity tag is
		// read on channel 0.
		getIdentOrds(aio);
		int[] chs = new int[aio.length];
		mID = ReadTags(chs,aio)[0].toString();
	}

	@Override
	public void ReadADSFile(OutputStream outStream, boolean ReadHourArchive,
							ReadProgressIntf progressListener) throws Exception {
		bus4.reconnect();

		int[] ArIDs = { ARCHIVE_HOUR, ARCHIVE_DAY, ARCHIVE_MONTH, ARCHIVE_IZM, ARCHIVE_NS, ARCHIVE_CTRL };
		int[] ArLengths = { getArchiveCapacity(ARCHIVE_HOUR), getArchiveCapacity(ARCHIVE_DAY), getArchiveCapacity(ARCHIVE_MONTH), 
							getArchiveCapacity(ARCHIVE_IZM), getArchiveCapacity(ARCHIVE_NS), getArchiveCapacity(ARCHIVE_CTRL) };


		// Each archive counts capacity times channel count, and the hour archive is left out when
		// it is not read. A further tenth is reserved for the tag-block phase. For SPG742 with
		// hours that is 3200 records, plus 320 for tags, giving a total of 3520.
		int recsTotal = 0; // estimated total of archive records, used for progress reporting

		for ( int i = 0; i < ArIDs.length; i++ )
		{
			if ( ArIDs[i] == ARCHIVE_HOUR && !ReadHourArchive )
				continue;
			recsTotal += ArLengths[i] * getTVCount();
		}
		int PERCENT_INFO = recsTotal / 10;
		recsTotal += PERCENT_INFO;
		int recsDone = 0;
		progressListener.OnProgress(recsTotal, recsDone);


		// качнуть тут подготовленные согласно спецификаторам тэги(типа служебную инфу)
		TagBlock[] tagBlocks = getADSTagBlocks();
		for ( int s = 0; s < tagBlocks.length; s++)
		{
			TagBlock tb = tagBlocks[s];

			for ( int st = 0; st < tb.ords.length; st += MAX_TAGS_AT_ONCE )
			{
				int toRead = Math.min( tb.ords.length - st, MAX_TAGS_AT_ONCE );

				int[] chns = new int[toRead];
				System.arraycopy(tb.chns, st, chns, 0, toRead);
				int[] ords = new int[toRead];
				System.arraycopy(tb.ords, st, ords, 0, toRead);

				Packet4 p = RequestTagsRaw((byte) tb.id, chns, ords);

				outStream.write(p.getDump());
			}
		}
		recsDone += PERCENT_INFO;
		progressListener.OnProgress(recsTotal, recsDone);

		Calendar cMeterTime = Calendar.getInstance();
		cMeterTime.setTime(getDeviceTime());

		for ( int i = 0; i < ArIDs.length; i++ )
		{
			int sectionID = 4 + i;

			if ( ArIDs[i] == ARCHIVE_HOUR && !ReadHourArchive )
				continue;

			if ( ArIDs[i] == ARCHIVE_CTRL && !hasControlArchive() )
				continue;

			Calendar cTo = Calendar.getInstance();
			cTo.add(Calendar.DATE, 7); // верхняя граница: неделя вперёд или время прибора, если оно позже
			if ( cTo.before(cMeterTime) )
				cTo = cMeterTime;

			Calendar cFrom = Calendar.getInstance();
			cFrom.set(2000, 0, 1, 0, 0, 0);
			Date from = cFrom.getTime();

			Date to = cTo.getTime();

			int recsReadInSection = 0;
			AtomicReference<Date> nextPtr = new AtomicReference<>();
			int chSt = 0;
			// A single channel is read as channel 0, while several are read as channels 1 to N.
			int chCnt = 1;
			if ( getTVCount() > 1 )
			{
				chSt = 1;
				chCnt = getTVCount();
			}

			for ( int ch = chSt; ch < chSt + chCnt; ch++ )
			{
				for ( nextPtr.set(from); nextPtr.get() != null
						&& nextPtr.get().getTime() > 0; )
				{
					AtomicInteger rRecCnt = new AtomicInteger();
					// Packet ids encode section and channel. For example, the day archive (section
					// 5) on channel 2 gives 205.
					int pktId = (sectionID + (ch * 100));

					// Setting the time to 0 stops the loop once the continuation date passes the
					// bound. Otherwise RequestArchiveRaw moves nextPtr forward or sets it to
					// Date(0).
					if ( nextPtr.get().after(to) ) // past the end of the requested range
						nextPtr.get().setTime(0);
					else
					{
						Packet4 p = RequestArchiveRaw(pktId, ch, ArIDs[i],
								nextPtr.get(), to, 100, nextPtr, rRecCnt);

						outStream.write(p.getDump());

						recsReadInSection += rRecCnt.get();
						progressListener.OnProgress(recsTotal,
								recsDone + recsReadInSection);
					}
				}

				// Progress advances by the full capacity per channel, however many records were
				// actually read.
				recsDone += ArLengths[i];
				recsReadInSection = 0;
			}
		}
	}

	/**
	 * Reads ordinal 0x401 as the date and 0x400 as the time on channel 0. Both are parsed from
	 * their toString forms by fixed positions, so each needs two-digit fields with separators at
	 * indexes 2 and 5.
	 */
	public Date getDeviceTime() throws Exception {
		Object[] odt = ReadTags(new int[] { 0, 0 }, new int[] { 0x401, 0x400 });
		
		String sDate = odt[0].toString();
		String sTime = odt[1].toString();
		
		// 14-07-14
		int day = Integer.parseInt( sDate.substring( 0, 2 ) );
		int mon = Integer.parseInt( sDate.substring( 3, 5 ) );
		int year = 2000 + Integer.parseInt( sDate.substring( 6, 8 ) );

		// 13:44:29
		int hour = Integer.parseInt( sTime.substring( 0, 2 ) );
		int min = Integer.parseInt( sTime.substring( 3, 5 ) );
		int sec = Integer.parseInt( sTime.substring( 6, 8 ) );

		Calendar ct = Calendar.getInstance();
		ct.set(year, mon - 1, day, hour, min, sec);

		return ct.getTime();
	}


}
