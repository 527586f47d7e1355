// Stand-in for the SDN controller's IP library (served by no registry): an IPv4 network and its mask.
package com.hp.util.ip;

public final class Subnet {

    private final IpAddress network;
    private final IpAddress mask;

    private Subnet(IpAddress network, IpAddress mask) {
        this.network = network;
        this.mask = mask;
    }

    /** The network of the address under the mask, for example 10.0.1.7 and 255.255.255.0 give 10.0.1.0. */
    public static Subnet valueOf(IpAddress address, IpAddress mask) {
        return new Subnet(IpAddress.valueOf(address.toInt() & mask.toInt()), mask);
    }

    /** False for a null address. */
    public boolean contains(IpAddress address) {
        return address != null && (address.toInt() & mask.toInt()) == network.toInt();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Subnet && ((Subnet) o).network.equals(network) && ((Subnet) o).mask.equals(mask);
    }

    @Override
    public int hashCode() {
        return 31 * network.hashCode() + mask.hashCode();
    }

    @Override
    public String toString() {
        return network + "/" + mask;
    }
}
