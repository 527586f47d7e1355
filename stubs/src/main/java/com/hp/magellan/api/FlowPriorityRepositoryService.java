// Stand-in for the SDN controller's platform API (served by no registry): where applications register their flow priorities.
package com.hp.magellan.api;

public interface FlowPriorityRepositoryService {

    void registerAppPriority(String appId, Integer priority);
}
