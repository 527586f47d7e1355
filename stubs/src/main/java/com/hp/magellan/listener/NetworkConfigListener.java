// Stand-in for the SDN controller's platform API (served by no registry): what hears about switches.
package com.hp.magellan.listener;

import com.hp.of.lib.dt.DataPathId;

public interface NetworkConfigListener {

    void datapathAdded(DataPathId dpid);

    void datapathRemoved(DataPathId dpid);
}
