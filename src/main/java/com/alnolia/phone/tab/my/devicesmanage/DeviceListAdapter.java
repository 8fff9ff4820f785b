/*
 * Feeds a ListView of devices where each row shows a device name and a checkbox, ticked only on
 * the row equal to checkedPosition. Rows are inflated once and reused through a ViewHolder kept in
 * the view's tag. The owning screen passes the list with setDevices and turns edit mode on or off
 * with setEditMode; neither redraws, so a following setCheckedPosition or notifyDataSetChanged
 * call is what refreshes the rows.
 */
package com.alnolia.phone.tab.my.devicesmanage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.data.remote.Device;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseListAdapter {

    private Context context;
    private ListView listView;
    /**
     * Index of the row whose checkbox is ticked; starts at the first row and changes through
     * setCheckedPosition, which also redraws.
     */
    private int checkedPosition = 0;
    private List<Device> devices;
    private boolean editMode;

    class ViewHolder {
        TextView nameView;
        CheckBox checkBox;
    }

    @Override
    public Object getItem(final int position) {
        return getDevice(position);
    }

    public DeviceListAdapter(final Context context, final ListView listView) {
        this.context = context;
        this.listView = listView;
        devices = new ArrayList<Device>();
    }

    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
        notifyDataSetChanged();
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    /**
     * Reads the footer count from the ListView given at construction, so getCount depends on
     * footers already added to that list.
     */
    private int getFooterCount() {
        return listView.getFooterViewsCount();
    }

    @Override
    public int getCount() {
        // With no devices the count equals the footer count (one footer gives 1), otherwise it is
        // the device count; getView hides the extra row at position 0.
        return devices.size() == 0 ? devices.size() + getFooterCount() : devices.size();
    }

    public Device getDevice(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.devices_manage_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.device_name);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.device_check);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // GONE removes the placeholder row and its space when there are no devices.
        if (devices.size() == 0 && position == 0) {
            convertView.setVisibility(View.GONE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }
        if (devices != null && devices.size() > 0) {
            Device device = devices.get(position);
            viewHolder.nameView.setText(device.name);
        }

        if (position == checkedPosition) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }

        // INVISIBLE rather than GONE keeps the checkbox's space, so the row layout does not shift
        // when edit mode shows it.
        if (editMode) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
}
