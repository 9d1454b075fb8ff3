/*
 * Picks a photo and crops it, using the context as an Activity throughout. The constructor checks
 * runtime permissions and, if they are granted, opens a chooser for the gallery or the camera; the
 * camera writes to captureUri. A gallery result then goes to handleGalleryResult and a capture to
 * handleCameraResult. Both make a new output file in the public Pictures directory and start a
 * crop with REQUEST_CROP, and getCropUri then tells where the crop is written.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PhotoPicker {
  /**
   * Request codes the hosting Activity uses to tell pick, crop and permission results apart.
   */
  public static int REQUEST_PICK = 101;
  public static int REQUEST_CROP = 102;
  public static int REQUEST_PERMISSION = 103;
  public static int sdkVersion = Build.VERSION.SDK_INT;
  private Context context;
  /**
   * Crop extras: a 1:1 aspect and a 300 by 300 output, scaled.
   */
  private int aspectX = 1;
  private int aspectY = 1;
  private int outputWidth = 300;
  private int outputHeight = 300;
  private boolean scale = true;

  private Uri cropOutputUri = null;
  private Uri captureUri =null;
  private Uri photoOutputUri;

  /**
   * Inserts the bitmap into MediaStore under the title Title and returns the content uri it gets
   * back.
   */
  public static Uri saveBitmap(Context context,Bitmap bitmap) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
    String path = MediaStore.Images.Media.insertImage(context.getContentResolver(),
            bitmap, "Title", null);
    return Uri.parse(path);
  }


  /**
   * Returns null when the uri has no authority or cannot be opened. Otherwise it copies the image
   * into MediaStore and returns the copy's file path, or null when that has none.
   */
  public static String uriToPath(Context context, Uri uri)
  {
    // A uri without an authority, such as a bare file uri, is rejected before any stream is
    // opened.
    if (uri.getAuthority() == null)return null;
    InputStream in = null;
    try
    {
      in = context.getContentResolver().openInputStream(uri);
      Bitmap bitmap = BitmapFactory.decodeStream(in);
      return FileHelper.getPath(context, PhotoPicker.saveBitmap(context,bitmap));

    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }finally {
      try {
        if (in != null) in.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  public PhotoPicker(Context context) {
    this.context = context;
    checkPermissions();
  }

  private void startCrop(Uri inputUri, Uri outputUri) {
    Intent intent = new Intent("com.android.camera.action.CROP");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    intent.setType("image/*");
    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
    int size = list.size();
    // When no crop activity is found, cropOutputUri points at the input, so getCropUri yields the
    // uncropped image.
    if (size == 0) {
      cropOutputUri = inputUri;
      intent.putExtra(MediaStore.EXTRA_OUTPUT, inputUri);
      ((Activity) context).startActivityForResult(intent, REQUEST_CROP);
      return;
    } else {
      intent.setDataAndType(inputUri, "image/*");
      intent.putExtra("aspectX", aspectX);
      intent.putExtra("aspectY", aspectY);
      intent.putExtra("outputY", outputHeight);
      intent.putExtra("outputX", outputWidth);
      intent.putExtra("scale", scale);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
      cropOutputUri = outputUri;
      if (size == 1) {
        Intent i = new Intent(intent);
        ResolveInfo res = list.get(0);
        i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
      } else {
        Intent i = new Intent(intent);
        i.putExtra(Intent.EXTRA_INITIAL_INTENTS, list.toArray(new Parcelable[list.size()]));
      }
      ((Activity) context).startActivityForResult(intent, REQUEST_CROP);
    }
  }

  private void checkPermissions() {
    PermissionHelper helper = new PermissionHelper();
    boolean openpicker = true;
    if (helper.needsRuntimePermission()) {
      // If either camera or storage permission is missing, a permission request is made and the
      // picker is skipped, so openPicker has to be called once the grant arrives; nothing here
      // retries.
      if (!helper.hasPermissions(context, helper.getCameraPermissions()) || !helper.hasPermissions(context, helper.getStoragePermissions())) {
        ActivityCompat.requestPermissions(((Activity) context), helper.getCameraPermissions(), REQUEST_PERMISSION);
        openpicker = false;
      }
    }
    if (openpicker) openPicker();
  }

  public void openPicker() {
    Intent galleryIntent = new Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    galleryIntent.setType("image/*");
    FileHelper helper = FileHelper.getInstance(context);
    // Each call creates a fresh capture uri that replaces the previous one.
    captureUri = helper.createImageUri();
    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    cameraIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
    Intent[] intentArray = {cameraIntent};
    Intent chooserIntent = Intent.createChooser(galleryIntent, "Выберете фото");
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
    ((Activity) context).startActivityForResult(chooserIntent, REQUEST_PICK);
  }

  public void handleGalleryResult(Intent result){
    try {
       // Created first so that every crop path below writes to this new file; if this throws, no
       // crop starts.
       photoOutputUri =  Uri.fromFile(FileHelper.getInstance(context).createImageFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)));

      String path = FileHelper.getPath(context,result.getData());

      if (path == null) {
        // If no file path resolves, the image is copied into MediaStore and the path of that copy
        // is used.
        path = PhotoPicker.uriToPath(context, result.getData());
      }
      File file = path == null ? null : new File(path);

      Uri inputUri;
      Uri outputUri;
      if(file != null && file.exists()) {
        // From API 24, a file uri handed to another app throws FileUriExposedException, so the
        // file is shared through the package's .provider FileProvider instead.
        if(sdkVersion > Build.VERSION_CODES.M) {
          inputUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
          outputUri = photoOutputUri;

        } else {
          inputUri = Uri.fromFile(file);
          outputUri = photoOutputUri;

        }
      } else {
        // With no existing file, the picker's own uri goes straight to the crop.
        inputUri = result.getData();
        outputUri = photoOutputUri;
      }
      startCrop(inputUri, outputUri);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Takes the uri the camera wrote to, as given by getCaptureUri, and makes a new output file on
   * each call.
   */
  public void handleCameraResult(Uri uri) {
    try {
      photoOutputUri =  Uri.fromFile(FileHelper.getInstance(context).createImageFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)));
      startCrop(uri, photoOutputUri);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public Uri getCaptureUri() {
    return captureUri;
  }

  public Uri getCropUri() {
    return cropOutputUri;
  }
}
