// Stand-in for the SDN controller's platform API (served by no registry): announces switches as they connect and leave.
package com.hp.magellan.api;

import com.hp.magellan.listener.NetworkConfigListener;

public interface NetworkConfigService {

    void addNetworkConfigListener(NetworkConfigListener listener);

    void removeNetworkConfigListener(NetworkConfigListener listener);
}
