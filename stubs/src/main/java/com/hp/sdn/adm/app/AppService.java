// Stand-in for the SDN controller's API (served by no registry): the controller's application administration, handed to health monitors.
package com.hp.sdn.adm.app;

public interface AppService {
}
