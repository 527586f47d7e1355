// Stand-in for the SDN controller's API (served by no registry): the hosts that the controller knows.
package com.hp.sdn.node;

import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.SegmentId;
import com.hp.util.ip.IpAddress;

import java.util.Iterator;
import java.util.Set;

public interface NodeService {

    Set<Node> getNodes(IpAddress ip);

    Iterator<Node> getNodes(SegmentId segmentId);

    Set<Node> getNodes(DeviceId deviceId);

    /** Null when no host has this address on this segment. */
    Node getNode(IpAddress ip, SegmentId segmentId);

    void addListener(NodeListener listener);

    void removeListener(NodeListener listener);
}
