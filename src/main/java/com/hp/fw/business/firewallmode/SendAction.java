/*
 * Two constants that tell whether a rule is being created or updated.
 */
package com.hp.fw.business.firewallmode;

public enum SendAction {
    CREATE, UPDATE;
}
