/*
 * Host set-up: Robolectric's UsbManager does not answer a permission request, which the system does on a
 * device. This shadow (registered in ticketpos's robolectric.properties) answers it as the system does for a
 * device the user has already permitted: it sends the request's PendingIntent with the device and
 * EXTRA_PERMISSION_GRANTED. Devices that are not permitted get no answer, as a dialog left open would give.
 */
package host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbShadow extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
        if (hasPermission(device)) {
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
    }
}
