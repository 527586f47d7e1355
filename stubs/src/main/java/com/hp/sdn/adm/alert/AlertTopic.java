// Stand-in for the SDN controller's API (served by no registry): a topic that alerts are posted under.
package com.hp.sdn.adm.alert;

public final class AlertTopic {

    private final String id;
    private final String origin;
    private final String description;

    public AlertTopic(String id, String origin, String description) {
        this.id = id;
        this.origin = origin;
        this.description = description;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return id + " (" + origin + ": " + description + ")";
    }
}
