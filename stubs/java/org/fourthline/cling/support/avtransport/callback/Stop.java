// Stand-in for the Cling UPnP library: the AVTransport action that stops the renderer.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class Stop extends ActionCallback {
    protected Stop(Service service) {
        super(new ActionInvocation(service, "Stop"));
    }

    @Override
    protected void invoke(ActionInvocation invocation) {
        // Only sets the stub service's state to STOPPED; Cling's Stop sends the action to the
        // renderer.
        invocation.getService().setTransportState("STOPPED");
    }
}
