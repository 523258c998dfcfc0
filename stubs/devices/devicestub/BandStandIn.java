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

    /** Moves each fibre sensor sample (raw = v*65535/(15000+v)) by the level's distance from 15000. */
    @Override
    protected void notify(int id, byte[] value) {
        for (int i = 0; id == 0x8002 && i < value.length; i += 2) {
            int r = value[i] & 0xFF | (value[i + 1] & 0xFF) << 8;
            double v = Math.max(0, r * 15000.0 / (65535 - r) + level - 15000);
            int raw = (int) Math.round(v * 65535 / (15000 + v));
            value[i] = (byte) raw;
            value[i + 1] = (byte) (raw >> 8);
        }
        super.notify(id, value);
    }
}
