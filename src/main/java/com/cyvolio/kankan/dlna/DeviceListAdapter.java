/*
 * Backs a list or dialog with DLNA devices. setDevices copies the given collection into a private
 * list and triggers a redraw. getCount, getItem, getDevice, getItemId and getView all read that
 * list by position, and indexOfDevice maps a UDN back to a row.
 */
package com.cyvolio.kankan.dlna;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvolio.kankan.dlna.device.DlnaUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.fourthline.cling.model.meta.Device;

/**
 * 设备列表的Adapter
 */
public class DeviceListAdapter extends BaseAdapter
{
    /**
     * 设备集合
     */
    private ArrayList<Device> devices = new ArrayList<Device>();
    
    @Override
    public Object getItem(int position)
    {
        return getDevice(position);
    }
    
    /**
     * 设置设备集合
     * 
     * @param devices
     *            设备集合
     */
    public void setDevices(Collection<Device> devices)
    {
        // The copy means later changes to the caller's collection don't reach the adapter until
        // setDevices is called again; an empty collection gives zero rows.
        this.devices = new ArrayList<Device>(devices);
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount()
    {
        return devices.size();
    }
    
    /**
     * 取得position位置的设备
     * 
     * @param position
     *            位置
     * @return position位置的设备
     */
    public Device getDevice(int position)
    {
        return devices.get(position);
    }
    
    /**
     * 取得udn的设备index
     * 
     * @param udn
     *            设备udn
     * @return -1 if not found
     */
    public int indexOfDevice(String udn)
    {
        if (udn != null)
        {
            for (int i = 0; i < devices.size(); ++i)
            {
                // Matches by UDN string equality, and the first match wins, so a duplicated UDN
                // returns the lower index; a null udn returns -1 without scanning.
                if (DlnaUtils.getDeviceUdn(devices.get(i)).equals(udn))
                    return i;
            }
        }
        return -1;
    }
    
    @Override
    public long getItemId(int position)
    {
        // The id is the device's hashCode, not its position.
        return devices.get(position).hashCode();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        if (v == null)
        {
            // The cast below relies on the root of this platform single-choice row being a
            // TextView; a recycled view is reused and only its text is reset.
            v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.select_dialog_singlechoice, null);
        }
        ((TextView) v).setText(DlnaUtils.getDeviceName(devices.get(position)));
        
        return v;
    }
}
