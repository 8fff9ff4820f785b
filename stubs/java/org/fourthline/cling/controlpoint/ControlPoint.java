// Stand-in for the Cling UPnP library: the control point; the stand-in has no network, so a search finds nothing (devices reach the registry only through Registry.addDevice) and an action runs on the caller's thread.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.message.header.UpnpHeader;

public class ControlPoint {

    public void search(UpnpHeader searchType) {
    }

    public void execute(ActionCallback callback) {
        callback.run();
    }
}
