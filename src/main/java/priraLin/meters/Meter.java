/*
 * Base class for metering devices: a Bus is attached, Identify fills in the identity, and the name
 * helpers build display and file names from getName and the optional model.
 */
package priraLin.meters;

import java.io.OutputStream;

import priraLin.ReadProgressIntf;
import priraLin.Transliterator;
import priraLin.bus.Bus;

public abstract class Meter {
    protected String mID;
    /**
     * Starts as 0xff; Meter4L passes it as the first argument of each flash-read exchange.
     */
    protected byte mNT = (byte)0xff;
    protected String mModel;
    protected Bus mBus;

    public void attachBus(Bus bus) {
        mBus = bus;
    }

    public abstract void Identify() throws Exception;

    public String getID() {
        return mID;
    }

    public String getModel() {
        return mModel;
    }

    public String getNameForFilesystem() {
        String dev = Transliterator.transliterate(getName());
        if (mModel != null && mModel.length() > 0) {
            dev += ("-" + mModel);
        }
        return dev;
    }

    public String getAdsFilename() {
        // built from the third character and the fifth and sixth characters of the lower-cased class name

        String dev = getClass().getSimpleName().toLowerCase();

        // For a class named SPT941 the lower-cased name is spt941, giving t plus 41, so t41; a
        // name shorter than six characters throws.
        String mid =  dev.substring(2, 3);
        String ver = dev.substring(4, 6);

        return mid + ver;
    }

    public abstract String getName();

    public String getFullName() {
        String fullName = getName();

        if (mModel != null && mModel.length() > 0) {
            fullName += ("." + mModel);
        }

        return  fullName;
    }

    public abstract void ReadADSFile(OutputStream outStream, boolean include_ARCH0, ReadProgressIntf progressListener) throws Exception;
}
