// Stand-in for the SDN controller's OpenFlow library (served by no registry): the reserved ports that the app outputs to.
package com.hp.of.lib.msg;

public enum Port {
    /** The switch's own forwarding pipeline. */
    NORMAL
}
