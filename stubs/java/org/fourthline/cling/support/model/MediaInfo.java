// Stand-in for the Cling UPnP library's AVTransport MediaInfo (a value type the app passes along).
package org.fourthline.cling.support.model;

/**
 * Empty here, unlike Cling's MediaInfo, which carries URI fields.
 */
public class MediaInfo {
}
