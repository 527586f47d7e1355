/*
 * An OSGi component that reads two configuration properties into static fields, both when it is
 * activated and on each change. Static getters such as getHardTimeOut, which FirewallMode uses,
 * then see the latest values. The refresh time is configured in minutes and served in seconds.
 */
package com.hp.fw.configuration;

import com.hp.fw.util.Validators;
import com.hp.sdn.misc.ConfigUtils;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;

@Component(metatype = true, immediate = true)
public class AclManager {
    private static final int DEFAULT_HARD_TIMEOUT = 5;
    private static final int MINUTE_IN_SECOND = 60;
    public static final int MAX_STATIC_RULES = 200;
    private static final boolean DEFAULT_SWITCH_SELECTION_PROPERTY = false;
    public static final String APP_ID = "com.hp.sdn.app.aclmanager";
    /**
     * Keeps the last accepted value in minutes to use as the default on the next read, because
     * HARD_TIMEOUT itself is converted to seconds.
     */
    private static int LAST_HARD_TIMEOUT_IN_MINUTES = DEFAULT_HARD_TIMEOUT; //minutes
    private static int HARD_TIMEOUT = LAST_HARD_TIMEOUT_IN_MINUTES;
    private static boolean DISABLE_SWITCH_SELECTION = DEFAULT_SWITCH_SELECTION_PROPERTY;

    @Property(intValue = DEFAULT_HARD_TIMEOUT, description = "Time (in minutes) for rule refresh in switch. Min: 3. (Requires app restart)")
    public static final String REFRESH_RULE_TIME_PROPERTY = "acl.refreshrule.time";
    @Property(boolValue = false, description = "Disable the switch selection when sending policies, every policies will be sent to all switch")
    public static final String SWITCH_SELECTION_PROPERTY = "acl.switch.selection";

    @Activate
    protected void activate(Map<String, Object> config) {
        // Activation reads the configuration as a change does.
        modified(config);
    }

    @Modified
    protected void modified(Map<String, Object> config) {
        // For example, a configured 5 is validated, stored as 5 minutes and turned into a hard
        // timeout of 300 seconds. The last accepted value in minutes is passed as the fallback.
        HARD_TIMEOUT = ConfigUtils.readInt(config, REFRESH_RULE_TIME_PROPERTY, new Validators.MinValueHardTimeoutValidator(), LAST_HARD_TIMEOUT_IN_MINUTES);
        LAST_HARD_TIMEOUT_IN_MINUTES = HARD_TIMEOUT;
        HARD_TIMEOUT *= MINUTE_IN_SECOND;

        setSwitchSelection(config);
    }

    private void setSwitchSelection(Map<String, Object> config) {
        // The current value is passed as the default, so the previous setting is the fallback for
        // this read.
        DISABLE_SWITCH_SELECTION = ConfigUtils.readBoolean(config, SWITCH_SELECTION_PROPERTY, DISABLE_SWITCH_SELECTION);
    }

    public static boolean isDisabledSwitchSelection() {
        return DISABLE_SWITCH_SELECTION;
    }

    public static int getHardTimeOut() {
        return HARD_TIMEOUT;
    }
}
