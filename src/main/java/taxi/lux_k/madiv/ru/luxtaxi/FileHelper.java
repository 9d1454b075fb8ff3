/*
 * Supplies image files and paths for photo capture and picking. createImageUri makes an empty file
 * through createImageFile and wraps it in a uri the camera app can write to. getPath goes the
 * other way, turning a returned or picked uri into a file system path where one can be found. The
 * singleton keeps only the application context, so holding it does not pin an activity; getPath is
 * static and uses the context it is passed.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Image files for PhotoPicker: new files for the camera and the crop, and file paths for picked
 * content uris.
 */
public class FileHelper {
    /**
     * Created on the first getInstance call; the context passed on any later call is ignored.
     */
    private static FileHelper instance = null;
    private Context context;

    private FileHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FileHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FileHelper(context);
        }
        return instance;
    }

    /**
     * A new empty file in the app's own Pictures directory for the camera to write to. From API 24
     * on it is handed out through the FileProvider (authority package name + ".provider"), before
     * that as a file uri. Returns null when the file cannot be created.
     */
    public Uri createImageUri() {
        try {
            // getExternalFilesDir can return null when shared storage is unavailable.
            // createImageFile then passes null to createTempFile, which falls back to the default
            // temporary directory.
            File file = createImageFile(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // provider's configured paths; the catch below turns that into null.
                return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            }
            return Uri.fromFile(file);
        } catch (IOException | IllegalArgumentException e) {
            Log.e("iTaxi", "createImageUri: " + e.getMessage());
            return null;
        }
    }

    /**
     * Creates a new empty "IMG_<time>_*.jpg" file in dir, creating dir if needed.
     */
    public File createImageFile(File dir) throws IOException {
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Locale.US keeps the digits ASCII whatever the device language.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // createTempFile puts a random number between prefix and suffix, so two calls within the
        // same second still get different files.
        return File.createTempFile("IMG_" + timeStamp + "_", ".jpg", dir);
    }

    /**
     * The file path behind a uri: a file uri's own path, a primary external storage document, or
     * the MediaStore "_data" column of a content or media document uri. Returns null when no
     * path can be found.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        // Schemes other than file and content carry no path.
        if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
        Uri contentUri = uri;
        // For a plain content uri these stay null, and the uri itself is queried for its "_data"
        // column.
        String selection = null;
        String[] selectionArgs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids look like "primary:Pictures/a.jpg" or "image:42".
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if (split.length < 2) return null;
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if ("primary".equalsIgnoreCase(split[0])) {
                    // Only the primary volume is mapped; documents on other storage volumes return
                    // null.
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && "image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                selection = MediaStore.Images.Media._ID + "=?";
                selectionArgs = new String[]{split[1]};
            } else {
                return null;
            }
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // A missing column gives index -1, and the method falls through to null.
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception e) {
            // Providers that do not know "_data" (FileProvider among them) may refuse the query.
            Log.e("iTaxi", "getPath: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }
}
