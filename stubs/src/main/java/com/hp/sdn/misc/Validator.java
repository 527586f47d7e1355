// Stand-in for the SDN controller's API (served by no registry): a check of a configured value.
package com.hp.sdn.misc;

public interface Validator<T> {

    boolean isValid(T value);
}
