/*
 * Frames, sends and receives meter packets over the channel, with retries and optional
 * reconnection. SelectDeviceAndChannel wakes the device and does the handshake, then ChangeIOBaud
 * may raise the serial speed. ExchangePackets sends each request in short framing with an additive
 * checksum, or in extended framing with the CRC-16 from Bus, and reads the replies through
 * RecvPacket. reconnect replays that start-up using the shared currentChannel, speedIsUp and
 * baud-rate fields.
 */
package priraLin.bus;

import java.io.IOException;
import java.util.Arrays;

import priraLin.comms.CommChannel;
import priraLin.comms.SerialChannel;
import priraLin.meters.Meter4.Meter4;
import priraLin.meters.Meter4.SPT941_20;
import priraLin.meters.Meter4.SPT944;

public class Bus4 extends Bus {

	public static final int SPEED_DOWN_TIME = 14000;

	/**
	 * Data bytes expected in each ReadFlash reply; a request for N pages gets N such replies.
	 */
	public static final int PAGE_SIZE = 64;
	public static final int MAX_PAGE_BLOCK = 32;

	public class Opcode {
		public static final byte ReadTags = 0x72;
		public static final byte ReadRam = 0x52;
		public static final byte ReadFlash = 0x45;
		public static final byte WriteTags = 0x77;
		public static final byte ReadArchive = 0x61;
		public static final byte WriteParam = 0x44;
		public static final byte Error = 0x21;
		public static final byte Handshake = 0x3F;
		public static final byte ChangeSpeed = 0x42;
		/**
		 * Kept as the signed byte value, so it equals the sign-extended function byte that
		 * RecvPacket stores in an int.
		 */
		public static final byte ExtendedProtoID = (byte)0x90;
	}

	static final byte FRAME_START = 0x10;
	static final byte FRAME_END = 0x16;

	public Bus4(CommChannel connection, Bus.ErrorHandler onError) {
		super(connection, onError);
	}

	/**
	 * Writes sixteen 0xFF bytes, optionally 20 ms apart and followed by a 1.2 s pause. It then
	 * drops whatever arrived meanwhile, so those bytes are not parsed as a reply.
	 */
	private void SendAttention(boolean StrictIntervals) throws Exception
	{
		//Копируем байт ff в буфер
		byte[] b = { (byte)0xFF };
		//посылаем 16 ff
		for (int i = 0; i < 16; i++) {

			this.mConnection.Write(b);
			if (StrictIntervals)
				Thread.sleep(20, 0);          //пауза 20 милисекунд между байтами
		}
		if (StrictIntervals) {
			Thread.sleep(1200, 0); //пауза 1.2 секунды
		}
		//чистим входной буфер
		this.mConnection.PurgeComms(true, false);
	}

	public void FailIfErrorPacket(Packet4 p)
			throws IOException
	{
	}



	/**
	 * Starts at startValue and subtracts each byte with 8-bit wraparound. For example, from 0xFF
	 * over FF 3F 01 00 00 00 it gives 0xC0. Passing a previous result as startValue continues the
	 * sum.
	 */
	public static byte CheckSum(byte[] buf, int start, int length, byte startValue)
	{
		byte cs = startValue;
		for (int i = 0; i < length; i++)
			cs -= buf[start + i];
		return cs;
	}


	/**
	 * Both stay -1 until the caller sets them; reconnect tries a higher speed only when
	 * highBaudRate exceeds defaultBaudRate.
	 */
	public int defaultBaudRate = -1;
	public int highBaudRate = -1;
	public Meter4 meter;
	int currentChannel;

	/**
	 * Both buffers are purged before the wake-up so stale bytes cannot be read as the handshake
	 * reply. The channel goes in the first data byte and is kept for reconnect.
	 */
	public Packet4 SelectDeviceAndChannel(boolean needPauseBetweenFFs,
										  byte nt,
										  int channel)
			throws Exception
	{
		this.mConnection.PurgeComms(true, true);
		this.SendAttention(needPauseBetweenFFs);
		Packet4 pkt = this.ExchangePackets(nt, 0, Opcode.Handshake, new byte[] { (byte) channel, 0, 0, 0 }, false)[0];
		currentChannel = channel;
		return pkt;
	}

	boolean speedIsUp = false;

	public boolean ChangeIOBaud(int newBaudRate)
			throws Exception
	{
		if (!(getConnection() instanceof SerialChannel))
			return false;
		SerialChannel serialConn = (SerialChannel) getConnection();
		Integer [] speeds = { 2400, 4800, 9600, 19200, 38400, 57600, 115200 };
		// The speed code sent is the index in this list, so 19200 becomes 3; a rate not in the
		// list returns false without sending anything.
		int spCode = (Arrays.asList(speeds)).indexOf(newBaudRate);
		if (spCode < 0)
			return false;
		try {
			this.errorHandler.OnInfo("запрос повышения скорости до "+newBaudRate+ " bps");
			Packet4 p = this.ExchangePackets(
					0xFF,
					0,
					Opcode.ChangeSpeed,
					new byte[] { (byte) spCode, 0, 0, 0 }, false)[0];
			if (p.FunctionCode == Opcode.ChangeSpeed) {
				serialConn.SetParameters(newBaudRate, 8, 'N', 2);
				Thread.sleep(500, 0);
				serialConn.PurgeComms(true, true);
				this.errorHandler.OnInfo("установлена скорость "+newBaudRate+ " bps");
				return true;
			}
		}
		catch (Exception e) {
			// Any failure, a reply timeout included, sets the port back to defaultBaudRate and
			// waits SPEED_DOWN_TIME before purging. The method then returns false instead of
			// rethrowing.
			serialConn.SetParameters(defaultBaudRate, 8, 'N', 2);
			this.errorHandler.OnInfo("установлена прежняя скорость обмена "+this.defaultBaudRate+ " bps");
			Thread.sleep(SPEED_DOWN_TIME, 0);
			serialConn.PurgeComms(true, true);
		}
		return false;
	}



	/**
	 * Short frame: start, NT, opcode, data, checksum seeded with 0xFF over NT through data, then
	 * end; four data bytes make a 9-byte frame.
	 */
	void SendPacket(byte nt, int opcode, byte[] data) throws Exception {
		byte[] pBuf = new byte[3+data.length+2];
		pBuf[0] = FRAME_START;
		pBuf[1] = nt;
		pBuf[2] = (byte)opcode;
		System.arraycopy(data, 0, pBuf, 3, data.length);
		pBuf[data.length+3] = CheckSum(pBuf, 1, data.length+2, (byte)0xFF);
		pBuf[data.length+4] = FRAME_END;
		this.mConnection.Write(pBuf);
	}

	public void SendPacketM4(byte NT, byte ID, int opcode, byte[] data) throws Exception {
		byte[] buf = new byte[8+data.length+2];
		buf[0] = FRAME_START;
		buf[1] = NT;
		buf[2] = Opcode.ExtendedProtoID;
		buf[3] = ID;
		buf[4] = 0; //attributes;

		// The two-byte little-endian length counts the function code, so four data bytes give 5,
		// sent as 05 00.
		short payload_len = (short)(data.length+1); //+1 for function code

		buf[5] = (byte)(payload_len & 0xFF);  //length l
		buf[6] = (byte)(payload_len >> 8);    //length h
		buf[7] = (byte)opcode;
		System.arraycopy(data, 0, buf, 8, data.length);

		// The CRC spans buf[1] (NT) through the last data byte and is written high byte first,
		// with no end marker after it; RecvPacket checks the same span.
		short check = updateCrc16((short)0, buf, 1, data.length + 7);  //считать от NT по тела включительно, поэтому + 7

		buf[data.length+8  ] = (byte)( check >> 8);
		buf[data.length+8+1] = (byte)(check & 0xFF);
		this.mConnection.Write(buf);
	}

	/**
	 * ExpectedDataLength sizes the data of a short frame only; an extended frame takes its size
	 * from its own length field.
	 */
	public Packet4 RecvPacket(int ExpectedDataLength) throws Exception {
		byte[] buf = new byte[8];
		byte[] check = new byte[2];

		//ожидание первого байта
		long ReadStart;
		long Elapsed;
		ReadStart = System.currentTimeMillis();
		// Bytes before FRAME_START are discarded, and the elapsed time is checked against the
		// channel timeout after each discarded byte.
		for (;;) {
			this.mConnection.Read(buf, 0, 1);
			if (buf[0] == FRAME_START)
				break;
			Elapsed = System.currentTimeMillis() - ReadStart;
			if (Elapsed > this.mConnection.getTimeout())
				throw new TimeoutException();
		}


			//читаем NT и код функции
			this.mConnection.Read(buf, 1, 2);
			Packet4 p = new Packet4();
			p.NT =  buf[1];

			p.FunctionCode = buf[2];
			if (p.FunctionCode == Opcode.ExtendedProtoID) {
				p.Extended = true;
				this.mConnection.Read(buf, 3, 5);
				p.ID = buf[3];
				p.Attributes = buf[4];
				int payload_len = ((buf[6] & 0xFF) << 8) | (buf[5] & 0xFF);
				// The extended length includes the function code, hence minus one; a zero length
				// (line noise) reads no data and is left to the CRC check.
				p.Data = new byte[Math.max(payload_len - 1, 0)];
				p.FunctionCode = buf[7];

			} else {
				p.Extended = false;
				// An error reply carries a single data byte, whatever length was expected.
				if (p.FunctionCode == Opcode.Error ) {
					p.Data = new byte[1];
				}
				else
					p.Data = new byte[ExpectedDataLength];
			}
			this.mConnection.Read(p.Data, 0, p.Data.length);
			this.mConnection.Read(check, 0, 2);
			short calculatedCheck = 0;
			short receivedCheck = 0;
			if (p.Extended) {

				receivedCheck = (short)(((check[0] & 0xFF) << 8) | (check[1] & 0xFF));
				p.Checksum = receivedCheck;
				calculatedCheck = updateCrc16(calculatedCheck, buf, 1, 7);
				calculatedCheck = updateCrc16(calculatedCheck, p.Data, 0, p.Data.length);
			}
			else {
				// Short frames compare only the first trailing byte; the second, where the frame
				// end sits, is consumed. Both values are sign-extended from a byte, so they still
				// match above 0x7F.
				receivedCheck = check[0];
				p.Checksum = receivedCheck;
				calculatedCheck = CheckSum(buf, 1, 2, (byte) 0xFF);
				calculatedCheck = CheckSum(p.Data, 0, p.Data.length, (byte) calculatedCheck);
			}
			if (receivedCheck != calculatedCheck) {
				throw new CrcException();
			}

			return p;
	}

	public void reconnect() throws Exception {
		//переподключение
		SerialChannel sc = null;
		if (this.getConnection() instanceof SerialChannel)
			sc = (SerialChannel) this.getConnection();
		// When the speed was raised, it waits 10 s before setting the local port back to
		// defaultBaudRate.
		if (this.speedIsUp) {
			Thread.sleep(10000);
			if (sc != null)
				sc.SetParameters(this.defaultBaudRate, 8, 'N', 2);
			this.errorHandler.OnInfo("восстановлена стандартная скорость обмена: "+this.defaultBaudRate+ " bps");
		}
		this.mConnection.PurgeComms(true, true);
		// Cleared before the handshake, so if the handshake throws, the state still shows the
		// default speed.
		this.speedIsUp = false;
		this.SelectDeviceAndChannel(
				false,
				(byte) 0xFF,
				this.currentChannel);

		if (sc != null && this.highBaudRate > this.defaultBaudRate) {
			boolean changed = this.ChangeIOBaud(this.highBaudRate);
			if (!changed) {
				// For these two meter types a refused rate falls back to 38400, which also
				// overwrites highBaudRate for later reconnects.
				if (this.meter instanceof SPT944 || this.meter instanceof SPT941_20) {
					this.highBaudRate = 38400;
					changed = this.ChangeIOBaud(this.highBaudRate);
				}
			}
			this.speedIsUp = changed;
		}
	}


	public Packet4[] ExchangePackets(int NT, int packetID, int opcode, byte[] data, boolean reconnectOnError) throws Exception
	{
		Packet4[] rslt;
		// Only ReadTags and ReadArchive use extended framing; their replies carry their own
		// length, so expLen stays 0 for them.
		boolean extProto = (opcode == Opcode.ReadTags || opcode == Opcode.ReadArchive);
		Exception lastException = new Exception("?");
		retry:
		for (int nTry = 0; nTry < this.readTryCount; nTry++) {
			//посылаю, получаю
			//если ошибка, то переподключаюсь
			//нужно повторить запрос
			//вернуть результат
			int expLen = 0;
			if (extProto) {
				this.SendPacketM4((byte) NT, (byte) packetID, opcode, data);
			}
			else {
				switch (opcode) {
					case Opcode.Handshake:
						expLen = 3;
						break;
					case Opcode.ChangeSpeed:
						expLen = 0;
						break;
					case Opcode.ReadFlash:
						expLen = PAGE_SIZE;
						break;
					default:
						// Any other short-frame opcode fails at once, outside the retry handling.
						throw new Exception("unsupported packet function");
				}

				this.SendPacket((byte) NT, opcode, data);
			}
			// ReadFlash gets data[2] replies of PAGE_SIZE bytes each, so data[2] = 4 yields four
			// packets; every other opcode gets one.
			int nPackets = (opcode != Opcode.ReadFlash ? 1 : data[2]);
			rslt = new Packet4[nPackets];
			for (int i = 0; i < nPackets; ) {


				try {
					rslt[i] = this.RecvPacket(expLen);
					//если ошибка, то выходим
					if (rslt[i].FunctionCode == Opcode.Error) {
						// A nonzero error code fails without a retry; code 0 becomes a
						// NackException, which is retried.
						int errCode = rslt[i].Data[0];
						if (errCode != 0)
							throw new IOException(String.format("Прибор вернул код ошибки 0x%02X", rslt[i].Data[0]));
						else
							throw new NackException();
					}

					// A reply for another NT or opcode is also fatal rather than retried.
					if ( rslt[i].NT != (byte) NT || rslt[i].FunctionCode != opcode) {
						throw new IOException("принят некорректный пакет");
					}
					i++;
				}
				catch (Exception e) {
                    // Timeouts, checksum errors and NACKs restart the whole request from sending
                    // and discard partial replies. On the final attempt the report and reconnect
                    // are skipped.
                    if (  e instanceof TimeoutException
							|| e instanceof CrcException
							|| e instanceof NackException) {
						lastException = e;
						if (nTry < this.readTryCount-1) {
                            if (this.showCommErrors)
							this.errorHandler.OnError(e.getMessage());
							if (reconnectOnError)
								this.reconnect();
						}
						continue retry;
					} else
						throw e;
				}
			}
			return rslt;
		}
		// Reached after readTryCount retriable failures, rethrowing the last of them; with
		// readTryCount at 0 nothing is sent and the initial Exception is thrown.
		throw lastException;
	}

}
