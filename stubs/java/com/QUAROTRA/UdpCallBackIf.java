// Stand-in for the Murata smart-config helper's callback (missing from the tree).
package com.QUAROTRA;

public interface UdpCallBackIf {
    void udp_appConfigAck(int recv_state);
}
