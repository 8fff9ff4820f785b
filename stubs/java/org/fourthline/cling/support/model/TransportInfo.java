// Stand-in for the Cling UPnP library's AVTransport TransportInfo (a value type the app passes along).
package org.fourthline.cling.support.model;

/**
 * Empty here, unlike Cling's TransportInfo, which carries transport state.
 */
public class TransportInfo {
}
