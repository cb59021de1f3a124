/*
 * Newer 763 class, built for ".1V" or ".2V" models, a Meter6N.
 */
package priraLin.meters.Meter6;

public class SPG763_1 extends Meter6N{
	@Override
	public String getName() {
		return "СПГ763";
	}
}
