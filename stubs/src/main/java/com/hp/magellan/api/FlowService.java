// Stand-in for the SDN controller's platform API (served by no registry): sends flow mods to switches.
package com.hp.magellan.api;

import com.hp.magellan.ha.message.FlowModMsg;

import java.util.concurrent.Future;

public interface FlowService {

    /**
     * Sends the flow mod to the message's datapath, or to every switch when it names none. The future's get()
     * throws FlowServiceException when a switch refuses it.
     */
    Future<Object> sendFlowMod(FlowModMsg message, boolean localOnly);
}
