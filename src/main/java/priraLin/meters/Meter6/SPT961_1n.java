/*
 * 961 class for upper-case ".1V" or ".2V" models, with second-circuit reads.
 */
package priraLin.meters.Meter6;

public class SPT961_1n extends Meter6N{
	
	@Override
	public String getName() {
		return "СПТ961";
	}
}
