/*
 * Holds one frame decoded by Bus4.RecvPacket; getDump rebuilds its bytes. Extended frames get a
 * length that counts the function code and a CRC written high byte first, with no end marker.
 * Short frames get one checksum byte, then FRAME_END.
 */
package priraLin.bus;

import java.io.ByteArrayOutputStream;

public class Packet4 {
	public byte NT;
	public int FunctionCode;
	public byte[] Data;
	public boolean Extended;
	public short Checksum;
	public byte Attributes;
	public byte ID;

	public byte[] getDump() throws Exception {
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		ba.write(Bus4.FRAME_START);
		ba.write(NT);
		if (Extended) {
			ba.write(Bus4.Opcode.ExtendedProtoID);
			ba.write(ID);
			ba.write(Attributes);
			int payload_len = Data.length + 1; //+1 byte for function code
			ba.write(payload_len & 0xFF);
			ba.write(payload_len >> 8);
			ba.write(this.FunctionCode);
			ba.write(Data);
			ba.write(Checksum >> 8);
			ba.write(Checksum & 0xFF);
		}
		else {
			ba.write(FunctionCode);
			ba.write(Data);
			ba.write(Checksum);
			ba.write(Bus4.FRAME_END);
		}
		return ba.toByteArray();
	}
}
