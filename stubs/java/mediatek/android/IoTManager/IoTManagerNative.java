// Stand-in for the MTK smart-connection library (native IoTManagerNative), which sends Wi-Fi
// credentials on the radio. It keeps the settings it was given and sends nothing.
package mediatek.android.IoTManager;

public class IoTManagerNative {
    private String ssid;
    private String password;
    private byte authMode;
    private boolean running;

    public int StartSmartConnection(String ssid, String password, byte authMode) {
        this.ssid = ssid;
        this.password = password;
        this.authMode = authMode;
        running = true;
        return 0;
    }

    public int StopSmartConnection() {
        running = false;
        return 0;
    }

    public boolean isRunning() {
        return running;
    }
}
