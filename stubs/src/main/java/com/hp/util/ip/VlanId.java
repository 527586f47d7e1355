// Stand-in for the SDN controller's IP library (served by no registry): a VLAN id, compared by value.
package com.hp.util.ip;

public final class VlanId {

    private final int id;

    private VlanId(int id) {
        this.id = id;
    }

    public static VlanId valueOf(int id) {
        return new VlanId(id);
    }

    public int toInt() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VlanId && ((VlanId) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
