// Stand-in for the SDN controller's platform API (served by no registry): a flow mod that switches refused, with one cause a switch.
package com.hp.magellan.ha.exceptions;

import com.hp.device.DeviceException;

import java.util.List;

public class FlowServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final List<DeviceException> causes;

    public FlowServiceException(List<DeviceException> causes) {
        super("Flow mod refused by " + causes.size() + " device(s)");
        this.causes = causes;
    }

    public List<DeviceException> getCauses() {
        return causes;
    }
}
