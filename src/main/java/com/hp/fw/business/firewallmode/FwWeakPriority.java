/*
 * Maps a rule's action, and whether it has an app id, to a weak-mode flow priority, from whitelist
 * at the top down to static block.
 */
package com.hp.fw.business.firewallmode;

import com.hp.fw.model.FirewallAction;
import com.hp.fw.model.FirewallRule;

public enum FwWeakPriority {
    WHITELIST(34250, FirewallAction.WHITELIST, false),
    DYNAMIC_ALLOW(34200, FirewallAction.ALLOW, true),
    DYNAMIC_BLOCK(34150, FirewallAction.BLOCK, true),
    STATIC_ALLOW(34100, FirewallAction.ALLOW, false),
    STATIC_BLOCK(34050, FirewallAction.BLOCK, false);

    private int priority;
    private FirewallAction action;
    private boolean appidNotNull;

    FwWeakPriority(int priority, FirewallAction action, boolean appidNotNull) {
        this.priority = priority;
        this.action = action;
        this.appidNotNull = appidNotNull;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Returns the first constant in declaration order that matches both the action and the app id
     * test. ALLOW with an app id gives 34200, and without one gives 34100. A null rule, a null
     * action, or WHITELIST with an app id gives null.
     */
    public static FwWeakPriority getFwPriority(FirewallRule rule) {
        for (FwWeakPriority fwWeakPriority : FwWeakPriority.values()) {
            if (rule != null && rule.getAction() != null && (rule.getAction().equals(fwWeakPriority.action))
                    && (rule.getAppId() != null) == fwWeakPriority.appidNotNull) {
                return fwWeakPriority;
            }
        }
        return null;
    }
}
