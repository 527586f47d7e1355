// Stand-in for the SDN controller's IP library (served by no registry): the transports that carry ports.
package com.hp.util.ip;

public enum IpProtocol {
    TCP, UDP
}
