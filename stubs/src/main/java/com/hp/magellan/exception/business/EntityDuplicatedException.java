// Stand-in for the SDN controller's platform API (served by no registry): the entity exists already.
package com.hp.magellan.exception.business;

public class EntityDuplicatedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntityDuplicatedException() {
        super("Entity already exists");
    }
}
