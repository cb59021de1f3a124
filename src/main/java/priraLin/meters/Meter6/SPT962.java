/*
 * Built for device code 962 with an empty model, and reads the second circuit.
 */
package priraLin.meters.Meter6;

public class SPT962 extends Meter6N{
	@Override
	public String getName() {
		return "СПТ962";
	}
}
