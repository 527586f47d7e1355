// Stand-in for the SDN controller's OpenFlow library (served by no registry): the flow-mod flags that the app sets.
package com.hp.of.lib.msg;

public enum FlowModFlag {
    SEND_FLOW_REM
}
