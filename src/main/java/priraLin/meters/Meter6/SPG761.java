/*
 * Legacy 761 class with a decade archive, so ReadADSFile dumps it.
 */
package priraLin.meters.Meter6;

public class SPG761 extends Meter6{
	@Override
	public String getName() {
		return "СПГ761";
	}

	@Override
	protected boolean hasDecadeArchive() {
		return true;
	}
}
