// Stand-in for the Cling UPnP library: a search target header.
package org.fourthline.cling.model.message.header;

public abstract class UpnpHeader {
    public abstract String getString();
}
