// Stand-in for the SDN controller's API (served by no registry): a network segment, here a VLAN.
package com.hp.sdn.model;

import com.hp.util.ip.VlanId;

public final class SegmentId {

    private final VlanId vlan;

    private SegmentId(VlanId vlan) {
        this.vlan = vlan;
    }

    public static SegmentId valueOf(VlanId vlan) {
        return new SegmentId(vlan);
    }

    /** The VLAN number. */
    public int value() {
        return vlan.toInt();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SegmentId && ((SegmentId) o).vlan.equals(vlan);
    }

    @Override
    public int hashCode() {
        return vlan.hashCode();
    }

    @Override
    public String toString() {
        return "vlan " + vlan;
    }
}
