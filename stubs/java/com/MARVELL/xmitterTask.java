// Stand-in for the Marvell EZConnect transmitter task, which encodes the Wi-Fi credentials in
// packet lengths on the radio. This task checks the fields it was given (CRCs over passphrase and
// ssid) and sends nothing.
package com.MARVELL;

import android.os.AsyncTask;

import java.util.zip.CRC32;

public class xmitterTask extends AsyncTask<String, Void, Boolean> {
    public int passCRC;
    public int passLen;
    public int ssidLen;
    public int ssidCRC;
    public byte[] passphrase;
    public String ssid;
    public char[] mac;
    public char[] preamble;
    private int state;

    public void resetStateMachine() {
        state = 0;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        CRC32 crc = new CRC32();
        crc.update(passphrase);
        boolean passOk = (int) crc.getValue() == passCRC && passphrase.length == passLen;
        crc.reset();
        crc.update(ssid.getBytes());
        boolean ssidOk = (int) crc.getValue() == ssidCRC && ssid.length() == ssidLen;
        state = 1;
        return passOk && ssidOk;
    }
}
