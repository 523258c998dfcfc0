package devicestub;

/**
 * Stand-in for the posture monitor (type "MAN", name "SMan"): all it does is in DeviceStandIn
 * (advertising, GATT, samples of the posture set with setPosture, the pipe), and while setErect
 * is on its fibre sensor reads twice its resting level.
 * <pre>
 *   ManStandIn man = new ManStandIn("C4:56:99:F4:3C:C8");
 *   man.setPosture(DeviceStandIn.UP);  man.attach();  man.tick(3);
 *   man.setErect(true);  man.tick(20);  man.setErect(false);   // a period of 20 s
 * </pre>
 */
public class ManStandIn extends DeviceStandIn {
    private boolean erect = false;

    public ManStandIn(String mac) {
        super(mac, "MAN", "SMan");
    }

    public void setErect(boolean erect) {
        this.erect = erect;
    }

    @Override
    protected double sensorLevel() {
        return erect ? 2 * super.sensorLevel() : super.sensorLevel();
    }
}
