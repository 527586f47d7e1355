// Stand-in for the SDN controller's API (served by no registry): an event about hosts.
package com.hp.sdn.node;

import com.hp.sdn.model.Node;

import java.util.Collections;
import java.util.List;

public final class NodeEvent {

    public enum Type {
        NODE_ADDED, NODE_MOVED, NODE_REMOVED, NODE_UPDATED
    }

    private final Type type;
    private final List<Node> nodes;

    public NodeEvent(Type type, List<Node> nodes) {
        this.type = type;
        this.nodes = Collections.unmodifiableList(nodes);
    }

    public Type type() {
        return type;
    }

    public List<Node> nodes() {
        return nodes;
    }
}
