/*
 * Stand-in for the UVC camera library's USBMonitor (com.serenegiant.usb), which no registry
 * serves: it watches Android's UsbManager for attached devices that pass the filters (all, when
 * none are set), asks the user's permission and hands a control block of a permitted device on.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock controlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock controlBlock);

        void onCancel(UsbDevice device);
    }

    /**
     * An opened, permitted device.
     */
    public static final class UsbControlBlock {
        private final UsbDevice mDevice;

        /**
         * Keeps only the device and opens no UsbDeviceConnection, unlike the library's control
         * block, which opens the device when it is made.
         */
        private UsbControlBlock(UsbDevice device) {
            mDevice = device;
        }
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final List<DeviceFilter> mDeviceFilters = new ArrayList<>();
    private final Map<String, UsbControlBlock> mControlBlocks = new HashMap<>();
    private boolean mIsRegistered = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (matches(device)) mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock controlBlock = mControlBlocks.remove(device.getDeviceName());
                if (controlBlock != null) mListener.onDisconnect(device, controlBlock);
                mListener.onDetach(device);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    mListener.onCancel(device);
                }
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    public void setDeviceFilter(List<DeviceFilter> filters) {
        mDeviceFilters.clear();
        mDeviceFilters.addAll(filters);
    }

    /**
     * Starts watching; each device already attached is reported as attached.
     */
    public synchronized void register() {
        if (mIsRegistered) return;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        mIsRegistered = true;
        for (UsbDevice device : getDevices()) mListener.onAttach(device);
    }

    public synchronized boolean isRegistered() {
        return mIsRegistered;
    }

    public int getDeviceCount() {
        return getDevices().size();
    }

    /**
     * A permitted device connects at once; otherwise the system asks the user, and the answer
     * connects it or reports onCancel.
     */
    public void requestPermission(UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            connect(device);
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, flags));
    }

    public synchronized void destroy() {
        if (mIsRegistered) mContext.unregisterReceiver(mReceiver);
        mIsRegistered = false;
        mControlBlocks.clear();
    }

    private void connect(UsbDevice device) {
        boolean createNew = !mControlBlocks.containsKey(device.getDeviceName());
        if (createNew) mControlBlocks.put(device.getDeviceName(), new UsbControlBlock(device));
        mListener.onConnect(device, mControlBlocks.get(device.getDeviceName()), createNew);
    }

    private List<UsbDevice> getDevices() {
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (matches(device)) devices.add(device);
        }
        return devices;
    }

    private boolean matches(UsbDevice device) {
        if (mDeviceFilters.isEmpty()) return true;
        for (DeviceFilter filter : mDeviceFilters) {
            if (filter.matches(device)) return true;
        }
        return false;
    }
}
