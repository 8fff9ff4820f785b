// Stand-in for the Cling UPnP library: the AVTransport action that starts the renderer playing.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class Play extends ActionCallback {
    protected Play(Service service) {
        super(new ActionInvocation(service, "Play"));
    }

    @Override
    protected void invoke(ActionInvocation invocation) {
        // Only sets the stub service's state to PLAYING; Cling's Play sends the action to the
        // renderer.
        invocation.getService().setTransportState("PLAYING");
    }
}
