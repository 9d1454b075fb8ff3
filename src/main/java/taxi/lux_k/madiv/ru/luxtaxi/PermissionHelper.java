package taxi.lux_k.madiv.ru.luxtaxi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions for PhotoPicker. From Android 13 on, reading pictures needs
 * READ_MEDIA_IMAGES instead of the external storage permissions.
 */
public class PermissionHelper {

    public boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * True only when every permission in the list is granted.
     */
    public boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The camera together with the storage permissions, because PhotoPicker requests this list
     * when either is missing.
     */
    public String[] getCameraPermissions() {
        String[] storage = getStoragePermissions();
        String[] permissions = new String[storage.length + 1];
        permissions[0] = Manifest.permission.CAMERA;
        System.arraycopy(storage, 0, permissions, 1, storage.length);
        return permissions;
    }

    public String[] getStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
