// Stand-in for the SDN controller's platform API (served by no registry): required fields left out.
package com.hp.magellan.exception.business;

public class RequiredParameterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RequiredParameterException(java.util.List<String> fields) {
        super("Required parameters: " + fields);
    }
}
