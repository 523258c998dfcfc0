// Stand-in for the MXCHIP EasyLink library's listener interface.
package com.mxchip.easylink;

public interface FTCListener {
    void onFTCfinished(String ip, String info);

    void isSmallMTU(int mtu);
}
