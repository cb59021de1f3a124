/*
 * Describes the 942 device on the Meter4L base: Identify reads the model digit and the ID from
 * flash pages, and the model then picks the full or the lite flash-run tables.
 */
package priraLin.meters.Meter4;

import java.util.concurrent.atomic.AtomicInteger;

public class SPT942 extends Meter4L{
	public static final int Ident = 0x542A;

	@Override
	public String getName() {
		return "СПТ942";
	}

	static final FlashRun[] alBlocks_full = new FlashRun[]{
		new FlashRun(0,174079)
	};
	static final FlashRun[] mhBlocks_full = new FlashRun[]{
		new FlashRun(0,29439),
		new FlashRun(86464,105727),
		new FlashRun(161856,174079)
	};
	/**
	 * The lite tables stop at 105727 and leave out the last MH run of the full set.
	 */
	static final FlashRun[] alBlocks_lite = new FlashRun[]{
		new FlashRun(0,105727)
	};
	static final FlashRun[] mhBlocks_lite = new FlashRun[]{
		new FlashRun(0,29439),
		new FlashRun(86464,105727)
	};
	
	/**
	 * Reads mModel, so the flash-run getters depend on Identify having set it. For example, model
	 * "6" selects the lite tables and model "2" the full ones.
	 */
	boolean isLite() {
		return mModel.equals("4")||mModel.equals("6");
	}
	@Override
	public FlashRun[] getFlashRunsAL() {
		return isLite()? alBlocks_lite : alBlocks_full;
	}
	@Override
	public FlashRun[] getFlashRunsMH() {
		return isLite()? mhBlocks_lite : mhBlocks_full;
	}
	@Override
	public boolean supportsSpeedUp(AtomicInteger refMaxSpeed) {
		refMaxSpeed.set(9600);
		return true;
	}
	@Override
	public void Identify() throws Exception {
		byte[] mb = ReadFlashPages(0x0, 1);
		mModel = new String(mb, 0x30, 1, "ASCII");
		if(mModel.charAt(0)<'1'||mModel.charAt(0)>'6') {
			throw new Exception("СПТ942."+mModel+" не поддерживается");
		}
		mID = getStringParameter(ReadFlashPages(10,1), 32);
	}

	
}
