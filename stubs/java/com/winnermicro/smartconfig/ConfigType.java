// Stand-in for the WinnerMicro smart-config library's transport types.
package com.winnermicro.smartconfig;

public enum ConfigType {
    UDP
}
