// Stand-in for the TI CC3200 smart-config library, which sends the Wi-Fi credentials on the radio.
// It keeps the settings and sends nothing.
package com.integrity_project.smartconfiglib;

public class SmartConfig {
    private SmartConfigListener listener;
    private byte[] bssid;
    private String password;
    private byte[] freeData;
    private String gatewayIp;
    private String ssid;
    private byte paddingByte;
    private String devicePassword;
    private boolean transmitting;

    public SmartConfig(SmartConfigListener listener, byte[] bssid, String password, byte[] freeData,
                       String gatewayIp, String ssid, byte paddingByte, String devicePassword) {
        this.listener = listener;
        this.bssid = bssid;
        this.password = password;
        this.freeData = freeData;
        this.gatewayIp = gatewayIp;
        this.ssid = ssid;
        this.paddingByte = paddingByte;
        this.devicePassword = devicePassword;
    }

    public void transmitSettings() {
        transmitting = true;
    }

    public void stopTransmitting() {
        transmitting = false;
    }
}
