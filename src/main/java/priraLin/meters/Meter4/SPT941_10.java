/*
 * Describes a Meter4L device with speed-up to 19200 and model-dependent identification.
 */
package priraLin.meters.Meter4;

import java.util.concurrent.atomic.AtomicInteger;

public class SPT941_10 extends Meter4L
{
	public static final int Ident = -28119;
	

	static final FlashRun[] alBlocks = { new FlashRun(0,4607), new FlashRun(16384, 92287) };
	static final FlashRun[] mhBlocks = { new FlashRun(0,4607), new FlashRun(16384, 26559), new FlashRun(74048, 92287) };
	@Override
	public String getName() {
		return "СПТ941";
	}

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
		// model (1 byte)
		byte[] mb = ReadFlashPages(0, 1);
		this.mModel = "1" + new String( mb, 0x30, 1, "ASCII" );
		if ( mModel.equals("10") || mModel.equals("11") )
		{
			byte[] idb = ReadFlashPages(0x11, 0x1);
			this.mID = getStringParameter(idb, 0);
		}
		else
		{
			throw new Exception("СПТ941." + mModel + " не поддерживается");
		}
	}
	
}
