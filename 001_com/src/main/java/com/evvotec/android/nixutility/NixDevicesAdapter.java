/*
 * Lists Bluetooth devices found by a scan, each held as a pair of device and Integer. A row's
 * label comes from the device's advertised name, or failing that from the adapter's one scan
 * record, and is mapped to a NixDeviceCommon device type whose fullName is shown. The signal image
 * made visible is chosen by the row's position in the list, not by the pair's Integer.
 */
package com.evvotec.android.nixutility;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetra.nixsensor_lib.NixDeviceCommon;
import com.zenvetra.nixsensor_lib.NixDeviceScanner;
import com.evvotec.android.R;
import com.evvotec.android.utils.MutablePair;

import java.util.ArrayList;

public class NixDevicesAdapter extends BaseAdapter {

    /**
     * A single record shared by all rows; it is parsed for a name for any device whose getName
     * returns null.
     */
    byte[] scanRecord;

    /**
     * Held by reference, not copied, so getCount and getView always read the list as it currently
     * stands.
     */
    ArrayList<MutablePair<BluetoothDevice, Integer>> mDevices;

    public NixDevicesAdapter(ArrayList<MutablePair<BluetoothDevice, Integer>> list,
                             byte[] scanRecord) {
        mDevices = list;
        this.scanRecord = scanRecord;
    }

    @Override public int getCount() {
        return mDevices.size();
    }

    @Override public MutablePair<BluetoothDevice, Integer> getItem(int position) {
        return mDevices.get(position);
    }

    @Override public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflates a row only when there is no view to recycle and caches its child views in a
        // ViewHolder stored as the tag, so reused rows skip findViewById.
        if (convertView == null) {
            convertView =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.nixdevice_item, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            holder.signalStrength_0 = (ImageView) convertView.findViewById(R.id.signalStrength_0);
            holder.signalStrength_1 = (ImageView) convertView.findViewById(R.id.signalStrength_1);
            holder.signalStrength_2 = (ImageView) convertView.findViewById(R.id.signalStrength_2);
            holder.signalStrength_3 = (ImageView) convertView.findViewById(R.id.signalStrength_3);
            holder.signalStrength_4 = (ImageView) convertView.findViewById(R.id.signalStrength_4);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String device_advertising_name = mDevices.get(position).first.getName();
        // Falls back to the scan record only when the device gives no name and a record was
        // supplied; otherwise a null name is passed to findByAdvertisingName.
        if (device_advertising_name == null && scanRecord !=null) {
            device_advertising_name = NixDeviceScanner.parseAdvertisementDataToName(scanRecord);
        }
        NixDeviceCommon.DeviceType deviceType = NixDeviceCommon.DeviceType.findByAdvertisingName(device_advertising_name);
        holder.textView.setText(deviceType.fullName);

        // Position picks one image: 0 shows signalStrength_4, 1 shows _3, 2 shows _2, 3 shows _1,
        // and any position from 4 up shows _0. All five are hidden first so a recycled row shows
        // only this position's image.
        holder.signalStrength_0.setVisibility(View.GONE);
        holder.signalStrength_1.setVisibility(View.GONE);
        holder.signalStrength_2.setVisibility(View.GONE);
        holder.signalStrength_3.setVisibility(View.GONE);
        holder.signalStrength_4.setVisibility(View.GONE);
        if (position == 0) {
            holder.signalStrength_4.setVisibility(View.VISIBLE);
        }

        if (position == 1) {
            holder.signalStrength_3.setVisibility(View.VISIBLE);
        }

        if (position == 2) {
            holder.signalStrength_2.setVisibility(View.VISIBLE);
        }

        if (position == 3) {
            holder.signalStrength_1.setVisibility(View.VISIBLE);
        }

        if (position > 3) {
            holder.signalStrength_0.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView textView;
        ImageView signalStrength_0;
        ImageView signalStrength_1;
        ImageView signalStrength_2;
        ImageView signalStrength_3;
        ImageView signalStrength_4;
    }
}
