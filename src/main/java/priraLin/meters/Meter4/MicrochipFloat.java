/*
 * Converts four little-endian bytes from a format with exponent in the top byte and sign at bit 23
 * into a Java float.
 */
package priraLin.meters.Meter4;

public class MicrochipFloat
{
	int raw;
	
	public MicrochipFloat( byte[] buf, int start )
	{
		raw = (buf[start] & 0xFF) | ((buf[start+1] & 0xFF)<<8) | ((buf[start+2] & 0xFF)<<16) | (buf[start+3]<<24);
	}
	
	public float toFloat()
	{
		int mcMan = 0x007FFFFF & raw;
		int mcExp = 0xFF000000 & raw;
		int mcSgn = 0x00800000 & raw;
		// The sign moves from bit 23 to bit 31 and the exponent byte down one bit, leaving the
		// mantissa in place.
		int rawPCFloat = /*PCsgn*/( (mcSgn<<8)) | /*PCexp*/(mcExp>>>1) | /*PCman*/mcMan;
		
		if ( ( rawPCFloat & 0x7F800000 ) == 0x7F800000 ) // inf/NaN exponent
			rawPCFloat &= 0xFF7FFFFF; // clear the lowest exponent bit
		
		return Float.intBitsToFloat( rawPCFloat );
	}
}
