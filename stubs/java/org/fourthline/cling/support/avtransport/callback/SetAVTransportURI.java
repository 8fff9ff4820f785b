// Stand-in for the Cling UPnP library: the AVTransport action that gives the renderer the URI to play.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class SetAVTransportURI extends ActionCallback {
    private final String uri;

    protected SetAVTransportURI(Service service, String uri) {
        super(new ActionInvocation(service, "SetAVTransportURI"));
        this.uri = uri;
    }

    @Override
    protected void invoke(ActionInvocation invocation) {
        // Only stores the URI on the stub service; Cling's SetAVTransportURI sends it to the
        // renderer.
        invocation.getService().setCurrentURI(uri);
    }
}
