// Stand-in for the Cling UPnP library: an action sent to a service; the stand-in has no network, so the action acts on the service object itself.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

public abstract class ActionCallback implements Runnable {
    protected final ActionInvocation actionInvocation;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    @Override
    public void run() {
        if (actionInvocation.getService() == null) {
            failure(actionInvocation, new UpnpResponse(404, "Not Found"), "No such service on the device");
        } else {
            invoke(actionInvocation);
            success(actionInvocation);
        }
    }

    /** What the action does to the service. */
    protected abstract void invoke(ActionInvocation invocation);

    /**
     * An empty default here; in Cling, success is abstract and every callback must implement it.
     */
    public void success(ActionInvocation invocation) {
    }

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
