// Stand-in for the SDN controller's platform API (served by no registry): an internal failure.
package com.hp.magellan.exception;

public class InternalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InternalException(Throwable cause) {
        super(cause);
    }
}
