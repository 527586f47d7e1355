// Stand-in for the SDN controller's API (served by no registry): the id of a network device; a switch's is its datapath id.
package com.hp.sdn.model;

import com.hp.of.lib.dt.DataPathId;

public final class DeviceId {

    private final String id;

    private DeviceId(String id) {
        this.id = id;
    }

    public static DeviceId valueOf(DataPathId dpid) {
        return new DeviceId(dpid.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceId && ((DeviceId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
