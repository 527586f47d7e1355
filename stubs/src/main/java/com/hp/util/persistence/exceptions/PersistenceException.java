// Stand-in for the SDN controller's persistence library (served by no registry): its checked store failure.
package com.hp.util.persistence.exceptions;

public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
