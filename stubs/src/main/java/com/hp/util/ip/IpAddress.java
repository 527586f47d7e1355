// Stand-in for the SDN controller's IP library (served by no registry): an IPv4 address, compared by value.
package com.hp.util.ip;

/**
 * Packs a dotted IPv4 address into one int and compares by that value; other forms, such as IPv6,
 * throw IllegalArgumentException or NumberFormatException.
 */
public final class IpAddress {

    private final int bits;

    private IpAddress(int bits) {
        this.bits = bits;
    }

    /** Parses the dotted form, "10.0.0.1". */
    public static IpAddress valueOf(String text) {
        String[] parts = text.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + text);
        }
        int bits = 0;
        for (String part : parts) {
            int octet = Integer.parseInt(part);
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + text);
            }
            bits = (bits << 8) | octet;
        }
        return new IpAddress(bits);
    }

    static IpAddress valueOf(int bits) {
        return new IpAddress(bits);
    }

    int toInt() {
        return bits;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && ((IpAddress) o).bits == bits;
    }

    @Override
    public int hashCode() {
        return bits;
    }

    @Override
    public String toString() {
        return (bits >>> 24) + "." + ((bits >>> 16) & 0xff) + "." + ((bits >>> 8) & 0xff) + "." + (bits & 0xff);
    }
}
