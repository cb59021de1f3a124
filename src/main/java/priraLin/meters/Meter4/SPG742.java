/*
 * Configures Meter4M for a single-channel device without compression or a control archive.
 * Identity comes from tag 0x1D, and speed-up goes up to 57600.
 */
package priraLin.meters.Meter4;

import java.util.concurrent.atomic.AtomicInteger;

public class SPG742 extends Meter4M
{
	public static final int Ident = 18218;

	@Override
	public String getName() {
		return "СПГ742";
	}

	@Override
	protected void getIdentOrds(int[] outOrds) {
		outOrds[0] = 0x1D;
	}

	@Override
	public boolean supportsSpeedUp(AtomicInteger refMaxSpeed) {
		refMaxSpeed.set(57600);
		return true;
	}


	@Override
	protected TagBlock[] getADSTagBlocks() {
		return new TagBlock[] {
				new TagBlock(0, 0, 0, 0x40),
				new TagBlock(1, 1, 0, 0x40),
				new TagBlock(2, 2, 0, 0x40),
				new TagBlock(3, new String[] { "8224", "1024", "1025", "1032", "1033", "1034",
												"0.2048", "0.2049", "0.2050",
												"1.1029", "1.1030", "1.2048", "1.2049",
												"2.1029", "2.1030", "2.2048", "2.2049"})
				};
	}

	protected int getArchiveCapacity( int ArType )
	{
		switch ( ArType )
		{
		case ARCHIVE_HOUR: return 1200;
		case ARCHIVE_DAY: return 400;
		case ARCHIVE_MONTH: return 100;
		case ARCHIVE_IZM: return 750;
		case ARCHIVE_NS: return 750;
		}
		
		// The control archive falls through to 0. It contributes nothing to ReadADSFile's progress
		// total and is skipped by hasControlArchive.
		return 0;
	}
	
	@Override
	protected boolean hasControlArchive() {
		return false;
	}

	@Override
	protected int getTVCount() {
		return 1;
	}
	
	@Override
	protected boolean supportsCompression() {
		return false;
	}

}
