// Stand-in for the SDN controller's platform API (served by no registry): the base of an application's health monitor.
package com.hp.magellan.hm;

import com.hp.magellan.ha.DistributedService;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthService;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractHealthMonitorable implements HealthService {

    @Autowired
    protected DistributedService distributedService;

    @Autowired
    protected AppService sdnAppService;

    private volatile boolean started;

    protected void startComponent() {
        started = true;
    }

    protected void stopComponent() {
        started = false;
    }

    /** True while the component is started: only then is its health worth probing. */
    protected boolean checkHealth() {
        return started;
    }

    protected abstract DistributedService getDistributedService();

    protected abstract AppService getAppService();
}
