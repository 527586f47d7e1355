package com.hp.fw.util;

import com.hp.sdn.misc.Validator;

/**
 * Container for domain-specific {@link com.hp.sdn.misc.Validator} implementations.
 */
public class Validators {

    /**
     * Minimum valid hard timeout duration, in minutes.
     */
    public static final int MIN_VALUE_HARD_TIMEOUT_MINUTES = 3;

    /**
     * A simple validator to ensure that timeout values are not below
     * {@link #MIN_VALUE_HARD_TIMEOUT_MINUTES}.
     */
    public static class MinValueHardTimeoutValidator implements Validator<Integer> {
        @Override
        public boolean isValid(Integer value) {
            // The value is in minutes: 3 passes and 2 fails. A null value throws
            // NullPointerException on unboxing.
            return value >= MIN_VALUE_HARD_TIMEOUT_MINUTES;
        }
    }
}
