// Stand-in for the SDN controller's OpenFlow library (served by no registry): the protocol versions that the app builds for.
package com.hp.of.lib;

public enum ProtocolVersion {
    V_1_3
}
