package com.hp.fw.model;

/**
 * What a rule does with the traffic it matches.
 */
public enum FirewallAction {
    ALLOW, BLOCK, WHITELIST;
}
