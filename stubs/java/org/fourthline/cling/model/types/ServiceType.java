// Stand-in for the Cling UPnP library: a service type such as urn:schemas-upnp-org:service:AVTransport:1.
package org.fourthline.cling.model.types;

public class ServiceType {
    private final String namespace;
    private final String type;
    private final int version;

    public ServiceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public String getType() {
        return type;
    }

    /**
     * Version is left out of equality and the hash here, unlike Cling, whose ServiceType also
     * compares version.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceType && namespace.equals(((ServiceType) o).namespace)
                && type.equals(((ServiceType) o).type);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + type.hashCode();
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }
}
