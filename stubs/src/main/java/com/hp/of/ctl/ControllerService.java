// Stand-in for the SDN controller's OpenFlow core (served by no registry): the service that the app is given.
package com.hp.of.ctl;

public interface ControllerService {
}
