package com.cyvolio.kankan.dlna;

import java.util.ArrayList;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.TransportInfo;

/**
 * dlna各种回调接口
 */
public interface DlnaCallback
{
    /**
     * dlna中的设备改变时的回调
     * 
     * @param devices
     *            最近的一次变更设备
     */
    public void onDevicesChanged(ArrayList<Device> devices);
    
    /**
     * dlna连接状态变更回调
     * 
     * @param connected
     *            true if connected, false otherwise
     */
    public void onConnectionChanged(boolean connected);
    
    /**
     * 加载状态变更回调
     * 
     * @param isLoading
     *            true if loading, false otherwise
     */
    public void onLoadingChanged(boolean isLoading);
    
    /**
     * 播放状态变更回调
     * 
     * @param isPlaying
     *            true if playing, false otherwise
     */
    public void onPlayingChanged(boolean isPlaying);
    
    /**
     * 设备搜索状态变更回调
     * 
     * @param isSearching
     *            true if searching, false otherwise
     */
    public void onSearchingChanged(boolean isSearching);
    
    /**
     * 设备的繁忙状态变更回调
     * 
     * @param isGotBusy
     *            true if busy, false otherwise
     */
    public void onBusyChanged(boolean isGotBusy);
    
    /**
     * 设备所播放的POSITION信息变更回调
     * 
     * @param isValid
     *            信息是否有效
     * @param positionInfo
     *            POSITION信息
     */
    public void onPositionChanged(boolean isValid, PositionInfo positionInfo);
    
    /**
     * 设备所播放的MEDIA信息变更回调
     * 
     * @param isValid
     *            信息是否有效
     * @param mediaInfo
     *            MEDIA信息
     */
    public void onMediaInfoChanged(boolean isValid, MediaInfo mediaInfo);
    
    /**
     * 设备所播放的TRANSPORT信息变更回调
     * 
     * @param isValid
     *            信息是否有效
     * @param transportInfo
     *            TRANSPORT信息
     */
    public void onTransportChanged(boolean isValid, TransportInfo transportInfo);
    
}
