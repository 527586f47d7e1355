// Stand-in for the SDN controller's OpenFlow library (served by no registry): the message types that the app builds.
package com.hp.of.lib.msg;

public enum MessageType {
    FLOW_MOD
}
