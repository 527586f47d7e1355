/*
 * Weak-mode rules take their priority from FwWeakPriority, and all of them share the single
 * FW_COOKIE value.
 */
package com.hp.fw.business.firewallmode;

import com.hp.fw.model.FirewallRule;

public class FirewallWeakMode extends FirewallMode {

    @Override
    protected int getPriority(FirewallRule firewallRule) {
        return FwWeakPriority.getFwPriority(firewallRule).getPriority();
    }

    @Override
    protected long getCookie(FirewallRule firewallRule) {
        return FW_COOKIE;
    }

}
