// Stand-in for the SDN controller's API (served by no registry): what an application reports its health through.
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Health;

public interface HealthService {

    String id();

    Health health();
}
