package ads;

/**
 * Identifies an adapter by USB vendor and product ID only. IDs are stored as shorts, so values
 * above 0x7FFF become negative but still compare equal to themselves.
 */
public class adapterIdent {
	public adapterIdent(int vendorId, int productId) {
		vid = (short)vendorId;
		pid = (short)productId;
	}
	public short vid;
	public short pid;

	/**
	 * hashCode agrees with equals, which lets List.contains and hashed collections match by ID
	 * pair.
	 */
	@Override
	public int hashCode() {
		//assuming that vendor and product IDs are 16-bit long
		return vid << 16 | pid;
	}

	/**
	 * Compares by vid and pid identificators, not UsbDevice instances
	 */
	@Override
	public boolean equals(Object object)
    {
        boolean result = false;
        if (object != null && object instanceof adapterIdent)
        {
			adapterIdent other = (adapterIdent) object;
            result = (vid == other.vid && pid == other.pid);
        }else
			return false;

        return result;
    }
}
