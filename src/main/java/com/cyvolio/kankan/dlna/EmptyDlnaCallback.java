/*
 * Implements every DlnaCallback method with an empty body, so a subclass can override only the
 * events it needs and ignore the rest. Each method takes its arguments and returns without
 * changing any state.
 */
package com.cyvolio.kankan.dlna;

import java.util.ArrayList;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.TransportInfo;

/**
 * DlnaCallback的空实现
 */
public class EmptyDlnaCallback implements DlnaCallback
{
    /**
     * Iterates the list without acting on any device; a null list throws NullPointerException
     * here.
     */
    @Override
    public void onDevicesChanged(ArrayList<Device> devices)
    {
        for (Device device : devices)
        {
        }
    }
    
    @Override
    public void onConnectionChanged(boolean connected)
    {
    }
    
    @Override
    public void onLoadingChanged(boolean loading)
    {
    }
    
    @Override
    public void onPlayingChanged(boolean playing)
    {
    }
    
    @Override
    public void onSearchingChanged(boolean searching)
    {
    }
    
    @Override
    public void onBusyChanged(boolean busy)
    {
    }
    
    @Override
    public void onPositionChanged(boolean isValid, PositionInfo positionInfo)
    {
    }
    
    @Override
    public void onMediaInfoChanged(boolean isValid, MediaInfo mediaInfo)
    {
    }
    
    @Override
    public void onTransportChanged(boolean isValid, TransportInfo transportInfo)
    {
    }
    
}
