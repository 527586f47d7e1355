// Stand-in for the SDN controller's API (served by no registry): a host that the controller has seen: its address, segment and the switch it is on.
package com.hp.sdn.model;

import com.hp.util.ip.IpAddress;

import java.util.Objects;

public final class Node {

    /** Where a node is attached: the element id of its switch. */
    public static final class Location {

        private final DeviceId elementId;

        Location(DeviceId elementId) {
            this.elementId = elementId;
        }

        public DeviceId elementId() {
            return elementId;
        }
    }

    private final IpAddress ip;
    private final SegmentId segmentId;
    private final Location location;

    public Node(IpAddress ip, SegmentId segmentId, DeviceId elementId) {
        this.ip = ip;
        this.segmentId = segmentId;
        this.location = new Location(elementId);
    }

    public IpAddress ip() {
        return ip;
    }

    /** Null for a node outside any VLAN. */
    public SegmentId segmentId() {
        return segmentId;
    }

    public Location location() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Node)) {
            return false;
        }
        Node other = (Node) o;
        return Objects.equals(ip, other.ip) && Objects.equals(segmentId, other.segmentId)
                && location.elementId.equals(other.location.elementId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, segmentId, location.elementId);
    }

    @Override
    public String toString() {
        return ip + " (" + segmentId + ") on " + location.elementId;
    }
}
