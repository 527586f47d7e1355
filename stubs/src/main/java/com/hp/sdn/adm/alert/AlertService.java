// Stand-in for the SDN controller's API (served by no registry): the controller's alerts.
package com.hp.sdn.adm.alert;

import com.hp.sdn.Severity;

public interface AlertService {

    /** Null when no topic has this id. */
    AlertTopic getTopic(String id);

    AlertTopic registerTopic(String id, String origin, String description);

    void post(Severity severity, AlertTopic topic, String origin, String data);
}
