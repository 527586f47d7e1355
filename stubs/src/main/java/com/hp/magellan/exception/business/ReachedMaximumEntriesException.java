// Stand-in for the SDN controller's platform API (served by no registry): a limit on stored entries.
package com.hp.magellan.exception.business;

public class ReachedMaximumEntriesException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ReachedMaximumEntriesException(String entries) {
        super("Reached the maximum number of " + entries);
    }
}
