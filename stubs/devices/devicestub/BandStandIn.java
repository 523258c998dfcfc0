package devicestub;

/**
 * Stand-in for the smart band (type "BAN", name "SmartBand"): all it does is in DeviceStandIn
 * (advertising, GATT, samples, the step pipe). Version 0 answers day totals without seconds and
 * without sections, like the older firmware. setSensorLevel moves the fibre sensor's level (15000,
 * the middle of the breathing swing): a thicker waist stretches the fibre and raises it.
 * <pre>
 *   BandStandIn band = new BandStandIn("C6:B1:47:E4:D4:40");
 *   band.setStepsPerDay(6000, 1200);  band.attach();  band.tick(3);
 *   band.setSensorLevel(15600);       // the waist grew: later samples lie 600 higher
 * </pre>
 */
public class BandStandIn extends DeviceStandIn {
    private double level = 15000;

    public BandStandIn(String mac) {
        super(mac, "BAN", "SmartBand");
    }

    public void setSensorLevel(double level) { this.level = level; }

    @Override
    protected double sensorLevel() {
        return level;
    }
}
