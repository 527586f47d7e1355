// Stand-in for the SDN controller's platform API (served by no registry): a flow mod on its way to a datapath (none: every switch) for an application.
package com.hp.magellan.ha.message;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;

public final class FlowModMsg {

    private final OfmFlowMod flowMod;
    private final DataPathId dataPathId;
    private final String appId;
    private final boolean persistent;

    public FlowModMsg(OfmFlowMod flowMod, DataPathId dataPathId, String appId, boolean persistent) {
        this.flowMod = flowMod;
        this.dataPathId = dataPathId;
        this.appId = appId;
        this.persistent = persistent;
    }

    public OfmFlowMod getFlowMod() {
        return flowMod;
    }

    public DataPathId getDataPathId() {
        return dataPathId;
    }

    @Override
    public String toString() {
        return appId + (persistent ? " (kept) " : " ") + flowMod;
    }
}
