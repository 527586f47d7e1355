// Stand-in for the SDN controller's platform API (served by no registry): no entity has this id.
package com.hp.magellan.exception;

public class EntityNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntityNotFoundException(String id) {
        super("Entity not found: " + id);
    }
}
