// Stand-in for the SDN controller's platform API (served by no registry): the controller's cluster, handed to health monitors.
package com.hp.magellan.ha;

public interface DistributedService {
}
