/*
 * Reports the health of the application identified by AclManager.APP_ID by probing the firewall
 * rule database, and ties its lifecycle to the container: startComponent runs after dependency
 * injection and stopComponent before the bean is destroyed. The distributed service and app
 * service it returns are fields inherited from the base class.
 */
package com.hp.fw.hm;

import com.hp.fw.business.FirewallRuleManager;
import com.hp.fw.configuration.AclManager;
import com.hp.magellan.ha.DistributedService;
import com.hp.magellan.hm.AbstractHealthMonitorable;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Health;

import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HealthMonitorableImpl extends AbstractHealthMonitorable {

    private static final Logger log = LoggerFactory.getLogger(HealthMonitorableImpl.class);

    @Autowired
    private FirewallRuleManager firewallRuleManager;

    @PostConstruct
    public void start() {
        log.debug(HealthService.class.getSimpleName() + " implementation for ACL Manager.");
        super.startComponent();
    }

    @PreDestroy
    public void stop() {
        super.stopComponent();
    }

    @Override
    public String id() {
        return AclManager.APP_ID;
    }

    @Override
    public Health health() {
        // When checkHealth reports false, the database probe is skipped and the method falls
        // through to a healthy result.
        if (checkHealth()) {
            // Make a call to ensure DB is available
            try {
                // Looks up a freshly generated random id, so a match is not expected and the
                // result is ignored; only whether the query throws decides the verdict.
                firewallRuleManager.findById(UUID.randomUUID());
            } catch (Exception e) {
                return Health.critical("Error accessing application database.");
            }
        }
        return Health.healthy();
    }

    @Override
    protected DistributedService getDistributedService() {
        return super.distributedService;
    }

    @Override
    protected AppService getAppService() {
        return super.sdnAppService;
    }
}
