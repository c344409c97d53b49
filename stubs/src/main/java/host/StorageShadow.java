/*
 * Host set-up: Robolectric serves no volume list, so this shadow of StorageManager (registered in
 * ticketpos's robolectric.properties) lists the SD card and the USB stick that the apps find through the
 * hidden getVolumes(): a public volume on an SD disk at the folder that the system property sd.dir names,
 * and one on a USB disk at the folder that usb.dir names, each only while its property is set.
 */
package host;

import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class StorageShadow extends ShadowStorageManager {
    @Implementation
    protected List<VolumeInfo> getVolumes() {
        // Android's getVolumes also lists the internal and emulated volumes; here only these
        // public volumes appear, and the list is empty when neither property is set.
        List<VolumeInfo> volumes = new ArrayList<>();
        add(volumes, "sd.dir", "disk:179,0", DiskInfo.FLAG_SD);
        add(volumes, "usb.dir", "disk:8,0", DiskInfo.FLAG_USB);
        return volumes;
    }

    private static void add(List<VolumeInfo> volumes, String property, String diskId, int flags) {
        String path = System.getProperty(property);
        if (path != null) {
            VolumeInfo volume = new VolumeInfo("public:" + diskId.substring(5), VolumeInfo.TYPE_PUBLIC,
                    new DiskInfo(diskId, flags), null);
            volume.path = path;
            volumes.add(volume);
        }
    }
}
