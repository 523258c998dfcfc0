package devicestub;

/**
 * Stand-in for the posture monitor (type "MAN", name "SMan"): all it does is in DeviceStandIn
 * (advertising, GATT, samples of the posture set with setPosture, the pipe).
 * <pre>
 *   ManStandIn man = new ManStandIn("C4:56:99:F4:3C:C8");
 *   man.setPosture(DeviceStandIn.UP);  man.attach();  man.tick(3);
 * </pre>
 */
public class ManStandIn extends DeviceStandIn {
    public ManStandIn(String mac) {
        super(mac, "MAN", "SMan");
    }
}
