/*
 * Describes the 943 device on the Meter4L base with one fixed set of flash runs; Identify accepts
 * models "1" and "2" only.
 */
package priraLin.meters.Meter4;

import java.util.concurrent.atomic.AtomicInteger;

public class SPT943 extends Meter4L{
	public static final int Ident = 0x542B;

	@Override
	public String getName() {
		return "СПТ943";
	}

	static final FlashRun[] alBlocks = new FlashRun[]{
		new FlashRun(0,239999)
	};
	static final FlashRun[] mhBlocks = new FlashRun[]{
		new FlashRun(0,36031),
		new FlashRun(110272,138431),
		new FlashRun(211840,239999)
	};
	
	@Override
	public FlashRun[] getFlashRunsAL() {
		return alBlocks;
	}
	@Override
	public FlashRun[] getFlashRunsMH() {
		return mhBlocks;
	}
	@Override
	public boolean supportsSpeedUp(AtomicInteger refMaxSpeed) {
		refMaxSpeed.set(19200);
		return true;
	}
	@Override
	public void Identify() throws Exception {
		byte[] mb = ReadFlashPages(0x0, 1);
		// The model is the single byte at 0x30 of flash page 0. Unlike the 942, only "1" and "2"
		// pass, and the ID is then read from page 9.
		mModel = new String(mb, 0x30, 1, "ASCII");
		if(!mModel.equals("1")&&!mModel.equals("2")) {
			throw new Exception("СПТ943."+mModel+" не поддерживается");
		}
		byte[] idb = ReadFlashPages(9, 1);
		mID = getStringParameter(idb, 0x30);
	}

	
}
