// Stand-in for the Cling UPnP library: the search target "all devices".
package org.fourthline.cling.model.message.header;

public class STAllHeader extends UpnpHeader {
    @Override
    public String getString() {
        return "ssdp:all";
    }
}
