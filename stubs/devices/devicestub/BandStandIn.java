package devicestub;

/**
 * Stand-in for the smart band (type "BAN", name "SmartBand"): all it does is in DeviceStandIn
 * (advertising, GATT, samples, the step pipe). Version 0 answers day totals without seconds and
 * without sections, like the older firmware.
 * <pre>
 *   BandStandIn band = new BandStandIn("C6:B1:47:E4:D4:40");
 *   band.setStepsPerDay(6000, 1200);  band.attach();  band.tick(3);
 * </pre>
 */
public class BandStandIn extends DeviceStandIn {
    public BandStandIn(String mac) {
        super(mac, "BAN", "SmartBand");
    }
}
