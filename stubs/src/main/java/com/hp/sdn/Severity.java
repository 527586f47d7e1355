// Stand-in for the SDN controller's API (served by no registry): the severity of an alert.
package com.hp.sdn;

public enum Severity {
    CRITICAL
}
