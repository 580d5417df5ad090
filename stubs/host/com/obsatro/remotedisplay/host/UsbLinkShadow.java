package com.obsatro.remotedisplay.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Host's part of the USB accessory link (stand-in for the phone's USB service): openAccessory
 * hands out the plugged head unit's end of the link, or null when none is plugged, and
 * requestPermission keeps the request until the user's answer is given with answerPermission.
 */
@Implements(UsbManager.class)
public class UsbLinkShadow extends ShadowUsbManager {
    private static HeadUnit headUnit;
    private static PendingIntent permissionRequest;
    private static UsbAccessory permissionAccessory;

    /** Plugs the head unit in (or out, with null); the app hears of it through its intents. */
    public static void plug(HeadUnit unit) {
        headUnit = unit;
    }

    public static boolean permissionRequested() {
        return permissionRequest != null;
    }

    @Resetter
    public static void reset() {
        headUnit = null;
        permissionRequest = null;
        permissionAccessory = null;
    }

    /**
     * Ignores its accessory argument and checks no permission, unlike UsbManager, which opens the
     * accessory given only once permission is held.
     */
    @Implementation
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        HeadUnit unit = headUnit;
        return unit != null ? unit.openAppEnd() : null;
    }

    @Implementation
    protected void requestPermission(UsbAccessory accessory, PendingIntent pendingIntent) {
        permissionRequest = pendingIntent;
        permissionAccessory = accessory;
    }

    /** The user's answer to the pending permission request, sent as UsbManager would send it. */
    public static void answerPermission(boolean granted) throws PendingIntent.CanceledException {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (granted) {
            org.robolectric.Shadows.shadowOf(usbManager).grantPermission(permissionAccessory);
        }
        PendingIntent request = permissionRequest;
        permissionRequest = null;
        request.send(context, 0, new Intent()
                .putExtra(UsbManager.EXTRA_ACCESSORY, permissionAccessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }
}
