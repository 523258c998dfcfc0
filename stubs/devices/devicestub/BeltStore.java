package devicestub;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Stand-in for the smart belt's offline storage, which cannot be had here: answers the store
 * commands on the pipe 0x808F (plugged into a BeltStandIn with setPipeExtension).
 * Command: [2, op, YY, MM, DD, hh, mm, ss, minutes s16 LE] with the phone's time; op 0x51 store on
 * (for the minutes given, -1 = unlimited), 0x52 store off, 0x53 clear the stored data, 0x54 query.
 * Answer: [2, op, storing, YY, MM, DD, hh, mm, ss of the storing begin (all 0 when nothing is
 * stored), minutes s16 LE, result] with result 0 done, 1 refused (store on with no valid minutes).
 * Storing ends by itself once the minutes have passed on the belt's clock (the time of the
 * commands).
 */
public class BeltStore implements DeviceStandIn.PipeExtension {
    public static final int ENABLE = 0x51, DISABLE = 0x52, CLEAR = 0x53, QUERY = 0x54;

    private boolean storing = false;
    private Calendar begin = null;
    private int minutes = 0;

    @Override
    public List<byte[]> answer(byte[] cmd) {
        if (cmd.length < 10 || cmd[0] != 2 || cmd[1] < ENABLE || cmd[1] > QUERY)
            return null;
        Calendar now = new GregorianCalendar(2000 + (cmd[2] & 0xFF), (cmd[3] & 0xFF) - 1, cmd[4] & 0xFF,
                cmd[5] & 0xFF, cmd[6] & 0xFF, cmd[7] & 0xFF);
        int arg = (short) ((cmd[8] & 0xFF) | (cmd[9] & 0xFF) << 8);
        if (storing && minutes > 0 && now.getTimeInMillis() - begin.getTimeInMillis() >= minutes * 60000L)
            storing = false;
        int result = 0;
        switch (cmd[1]) {
            case ENABLE:
                if (arg == -1 || arg > 0) {
                    storing = true;
                    begin = now;
                    minutes = arg;
                } else {
                    result = 1;
                }
                break;
            case DISABLE:
                storing = false;
                break;
            case CLEAR:
                begin = storing ? now : null;
                break;
            default:
                break;
        }
        byte[] a = new byte[12];
        a[0] = 2;
        a[1] = cmd[1];
        a[2] = (byte) (storing ? 1 : 0);
        if (begin != null) {
            a[3] = (byte) (begin.get(Calendar.YEAR) % 100);
            a[4] = (byte) (begin.get(Calendar.MONTH) + 1);
            a[5] = (byte) begin.get(Calendar.DAY_OF_MONTH);
            a[6] = (byte) begin.get(Calendar.HOUR_OF_DAY);
            a[7] = (byte) begin.get(Calendar.MINUTE);
            a[8] = (byte) begin.get(Calendar.SECOND);
        }
        a[9] = (byte) minutes;
        a[10] = (byte) (minutes >> 8);
        a[11] = (byte) result;
        return Collections.singletonList(a);
    }
}
