/*
 * Gives meters access to a Bus4, and provides a factory that turns an identification packet into a
 * concrete meter class, chosen by the device id and, for some ids, by the firmware version byte.
 */
package priraLin.meters.Meter4;

import java.util.concurrent.atomic.AtomicInteger;

import priraLin.bus.Bus;
import priraLin.bus.Bus4;
import priraLin.bus.Packet4;
import priraLin.meters.Meter;

public abstract class Meter4 extends Meter {
    Bus4 bus4;

    @Override
    public void attachBus(Bus bus) {
        super.attachBus(bus);
        // The cast throws ClassCastException if the bus is not a Bus4; Meter4L sends all of its
        // exchanges through this field.
        bus4 = (Bus4) mBus;
    }

    public abstract boolean supportsSpeedUp(AtomicInteger maxSpeed);

    /**
     * Picks the meter class from the device identification response
     * (two bytes of device id followed by the firmware version byte).
     */
    public static Meter4 fromDeviceResponse(Packet4 deviceResponse) throws Exception {
        int devId = (deviceResponse.Data[0] << 8) | deviceResponse.Data[1];
        int fwVer = deviceResponse.Data[2] & 0xff;

        switch (devId) {
            case SPT940.Ident: return new SPT940();
            case SPT941_10.Ident: return fwVer < 128 ? new SPT941_10() : new SPT941_20();
            case SPG741.Ident: return new SPG741();
            case SPG742.Ident: return new SPG742();
            case SPT941.Ident: return new SPT941();
            case SPT942.Ident: return new SPT942();
            // With firmware 0x05 this gives SPT943 and with 0x1F SPT943M; with 0x20 the break
            // falls through to the exception, which lists the three identification bytes in hex.
            case SPT943.Ident:
                if (fwVer < 0x0A) return new SPT943();
                if (fwVer <= 0x1F) return new SPT943M();
                break;
            case SPT944.Ident: return new SPT944();
            default:
                break;
        }
        throw new Exception(String.format(
                        "Прибор не поддерживается. Идентификатор %02X %02X %02X",
                        deviceResponse.Data[0],
                        deviceResponse.Data[1],
                        deviceResponse.Data[2]
        ));
    }
}
