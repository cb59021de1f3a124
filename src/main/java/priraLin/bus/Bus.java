/*
 * Holds what every bus shares: the channel, a retry count, an error and info callback, a CRC-16
 * routine, and three IOException types for timeouts, bad checksums and device rejections.
 */
package priraLin.bus;

import java.io.IOException;

import priraLin.comms.CommChannel;

public class Bus {
	public static final int MAX_READ_TRIES = 3;
    public boolean showCommErrors = true;
	public int readTryCount = MAX_READ_TRIES;

	CommChannel mConnection;
	public ErrorHandler errorHandler;

	public Bus(CommChannel connection, ErrorHandler onError) {
		mConnection = connection;
		errorHandler = onError;
	}

	public CommChannel getConnection(){ return mConnection; }

	/**
	 * Bitwise CRC-16 with polynomial 0x1021, most significant bit first: each byte is XORed into
	 * the high byte, then shifted eight times. Pass a previous result as crc to continue a running
	 * value.
	 */
	public static short updateCrc16(short crc, byte[] buf, int pos, int count)
	{
		while (count-- > 0)
		{
			crc = (short) (crc ^ (buf[pos++] << 8));
			for (int j = 0; j < 8; j++)
				if ((crc & 0x8000) != 0)
					crc = (short) ((crc << 1) ^ 0x1021);
				else
					crc <<= 1;
		}
		return crc;
	}

	public interface ErrorHandler {
		void OnError(String msg);
		void OnInfo(String msg);
	}

	public static class TimeoutException extends IOException {
		public TimeoutException() {
			super("таймаут");
		}
	}

	public static class CrcException extends IOException {
		public CrcException() {
			super("ошибка контрольной суммы");
		}
	}

	public static class NackException extends IOException {
		public NackException() {
			super("запрос отвергнут прибором");
		}
	}

}
