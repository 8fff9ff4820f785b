// Stand-in for the Cling UPnP library: a device's service; an AVTransport keeps the renderer's current URI and transport state.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceType;

public class Service {
    private final ServiceType serviceType;
    /**
     * Cling's Service keeps no URI or transport state; this stub keeps both here for actions to
     * change.
     */
    private volatile String currentURI;
    private volatile String transportState = "NO_MEDIA_PRESENT";

    public Service(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    /** The URI the renderer was last given (SetAVTransportURI), null before any. */
    public String getCurrentURI() {
        return currentURI;
    }

    /** NO_MEDIA_PRESENT, STOPPED or PLAYING, as the renderer's AVTransport reports it. */
    public String getTransportState() {
        return transportState;
    }

    public void setCurrentURI(String uri) {
        currentURI = uri;
        transportState = "STOPPED";
    }

    public void setTransportState(String state) {
        transportState = state;
    }
}
