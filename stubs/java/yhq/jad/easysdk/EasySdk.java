// Stand-in for the RAK EasyConfig library, which sends the Wi-Fi credentials on the radio. It keeps
// the data it was given and sends nothing.
package yhq.jad.easysdk;

public class EasySdk {
    private byte[] data;

    public int Start(byte[] data, int len) {
        this.data = new byte[len];
        System.arraycopy(data, 0, this.data, 0, len);
        return 0;
    }

    public int Stop() {
        data = null;
        return 0;
    }
}
