// Stand-in for the SDN controller's OpenFlow library (served by no registry): a switch buffer id.
package com.hp.of.lib.dt;

public enum BufferId {
    /** The flow mod carries no buffered packet. */
    NO_BUFFER
}
