// Stand-in for the SDN controller's IP library (served by no registry): a TCP or UDP port, compared by value.
package com.hp.util.ip;

public final class PortNumber {

    private final int number;

    private PortNumber(int number) {
        this.number = number;
    }

    public static PortNumber valueOf(int number) {
        return new PortNumber(number);
    }

    /** Parses the form that toString gives, as stores read it back. */
    public static PortNumber valueOf(String text) {
        return new PortNumber(Integer.parseInt(text.trim()));
    }

    public int getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PortNumber && ((PortNumber) o).number == number;
    }

    @Override
    public int hashCode() {
        return number;
    }

    @Override
    public String toString() {
        return String.valueOf(number);
    }
}
