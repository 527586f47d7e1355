// Stand-in for the SDN controller's API (served by no registry): what hears about hosts.
package com.hp.sdn.node;

public interface NodeListener {

    void event(NodeEvent event);
}
