// Stand-in for the SDN controller's platform API (served by no registry): fields with invalid values.
package com.hp.magellan.exception.business;

public class IllegalParameterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IllegalParameterException(java.util.List<String> fields) {
        super("Illegal parameters: " + fields);
    }
}
