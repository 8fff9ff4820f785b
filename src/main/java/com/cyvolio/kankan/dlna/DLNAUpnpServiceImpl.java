package com.cyvolio.kankan.dlna;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;

/**
 * 应用内的 UPnP 服务，由 UpnpServiceProxy 绑定；其 binder 即 AndroidUpnpService
 */
public class DLNAUpnpServiceImpl extends AndroidUpnpServiceImpl
{
}
