// Stand-in for the SDN controller's device API (served by no registry): a device that failed or could not be reached.
package com.hp.device;

public class DeviceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeviceException(String message) {
        super(message);
    }
}
