// Stand-in for the SDN controller's API (served by no registry): an application's health.
package com.hp.sdn.app;

/**
 * Pairs a status with a reason, which is null when healthy and which toString then leaves out.
 */
public final class Health {

    public enum Status {
        HEALTHY, CRITICAL
    }

    private final Status status;
    private final String reason;

    private Health(Status status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    public static Health healthy() {
        return new Health(Status.HEALTHY, null);
    }

    public static Health critical(String reason) {
        return new Health(Status.CRITICAL, reason);
    }

    public Status status() {
        return status;
    }

    public String reason() {
        return reason;
    }

    @Override
    public String toString() {
        return reason == null ? status.toString() : status + ": " + reason;
    }
}
