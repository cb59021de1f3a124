/*
 * 961 class for lower-case ".1v" or ".2v" models, with second-circuit reads.
 */
package priraLin.meters.Meter6;

public class SPT961_1 extends Meter6N{

	@Override
	public String getName() {
		return "СПТ961";
	}	
}
