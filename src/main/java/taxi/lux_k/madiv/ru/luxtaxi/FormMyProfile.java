/*
 * Shows and edits the client profile kept in the default SharedPreferences: first, last and middle
 * name fields, email, phone with a country prefix, an email notification flag, birthday and photo.
 * onCreate loads the phone code list from the flags.json asset, fills the fields from preferences,
 * and wires the photo buttons, the flag icon (which opens a country list dialog) and the Close
 * button. A picked, shot or cropped photo is rotated, scaled and saved as a JPEG in the cache dir,
 * and its path is kept in pendingImagePath. submitProfile uploads that image first; the reply
 * handler stores the returned URL and calls submitProfile again, which then sends the profile
 * JSON. A successful profile reply stores the tariff JSON, sets result 2 and finishes the
 * activity.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * pendingImagePath and profileImageUrl form the state shared between onActivityResult,
 * submitProfile and resultHandler. A non-empty pendingImagePath makes the next submit upload the
 * image instead of the profile data.
 */
public class FormMyProfile extends AppCompatActivity  {
    /**
     * Id of the country list dialog, used by showDialog, onCreateDialog and removeDialog.
     */
    private final int countryDialogId = 0;
    /**
     * Request codes compared in onActivityResult; the gallery and camera branches there run only
     * for results that carry these codes.
     */
    public final int galleryRequestCode=3;
    public final int cameraRequestCode=4;
    public final int cropRequestCode=5;
    /**
     * Filled by loadFlags. Each entry holds the flag drawable name in code, the country name in
     * label and the dialing prefix in description. amount starts as the asset's is_default value,
     * and fillProfileFields reuses it as a marker for the selected entry.
     */
    ArrayList<ServiceInfo> phoneCodes=new ArrayList<ServiceInfo>();
    /**
     * Created only by the prepare*Picker methods on a button tap. onActivityResult and
     * onRequestPermissionsResult call into it, so those paths rely on a tap having happened first.
     */
    private PhotoPicker imagePicker =null;

    /**
     * Reads the ORIENTATION column of the first row MediaStore returns for the URI. Returns -1
     * when the query gives no cursor or an empty one.
     */
    public static int getImageOrientation(Context context,Uri photoUri) {

        String[] filePath = {MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = context.getContentResolver().query(photoUri,
                filePath, null, null, null);
        int orientation = -1;
        if(cursor != null)
        {
            if(cursor.moveToFirst()) {
                orientation = cursor.getInt(0);
            }
            cursor.close();
        }
        return orientation;
    }

    /**
     * Draws the whole source bitmap through a rotation matrix with filtering into a new bitmap. A
     * quarter turn swaps the sides, so an 800x600 source rotated by 90 comes back 600x800.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rotationAngleDegree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(rotationAngleDegree);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * The answer arrives in onRequestPermissionsResult carrying permissionsRequestId as its
     * request code.
     */
    private void requestPermission(String permission, final int permissionsRequestId){
        ActivityCompat.requestPermissions(this, new String[]{permission},permissionsRequestId);
    }

    private void savePreference(String key, String value){
        SharedPreferences.Editor optEdit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        optEdit.putString(key, value);
        // commit writes synchronously, so the value is stored before this method returns.
        optEdit.commit();
    }

    /**
     * The dialog has only an OK button, and it requests the same permission again under the same
     * code. A new denial therefore comes back through onRequestPermissionsResult and can show this
     * dialog again.
     */
    private void showPermissionDialog(String title,String rationale,final String permission,final int requestCode){
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(rationale).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission(permission,requestCode);
            }
        });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Downloads one image off the main thread in doInBackground, then onPostExecute sets it on
     * imageView on the UI thread. A failed load yields null, and the view keeps its current image.
     */
    private class ImageLoadTask extends  AsyncTask{
        ImageView imageView;
        public ImageLoadTask(ImageView imageView, Context context) {
            this.imageView=imageView;
        }
        protected Bitmap loadBitmap(String...url) {
            Bitmap bitmap=null;
            String surl=url[0];
            // Only a string containing neither "http:" nor "https:" counts as relative. Both tests
            // are needed because "https:" does not contain "http:". For example, "img/a.jpg"
            // becomes photoSite + "//img/a.jpg".
            if ((surl.indexOf("http:")==-1))
            {
                if (surl.indexOf("https:")==-1) {
                    surl=AppConfig.photoSite+"//"+surl;
                }
            }

            try {
                // Only spaces are escaped, so "my photo.jpg" is opened as "my%20photo.jpg".
                surl=surl.replace(" ","%20");
                Log.d("iTaxi","StartLoad: "+surl);
                InputStream in;
                in = new URL(surl).openStream();
                // decodeStream returns null for data it cannot decode. The null is returned as is
                // and only logged.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap!=null) {
                    Log.d("iTaxi","FinishLoad: "+surl);
                } else Log.d("iTaxi","FinishLoad ERROR ");
            }
            catch (Exception e) {
                // Any network or decode error ends here, and the method returns the null it
                // started with.
                Log.e("iTaxi",e.getMessage());
            }
            return bitmap;
        }

        protected void showBitmap (Bitmap bitmap) {
            if (bitmap!=null) {
                try {
                    imageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.e("iTaxi", e.getMessage());
                }
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            // fillProfileFields passes one String[] to execute, and the raw varargs receive that
            // array itself, so the cast to String[] holds.
            return loadBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute (Object o) {
            Bitmap b=(Bitmap) o;
            showBitmap(b);
        }
    }


    /**
     * Absolute path of a cached JPEG that is waiting to be uploaded; empty means there is nothing
     * to upload. onActivityResult sets it, and a successful ApplyImage reply clears it.
     */
    String pendingImagePath="";
    /**
     * Loaded from the "url_client" preference, replaced after an upload and sent in the profile
     * JSON.
     */
    String profileImageUrl="";

    /**
     * Read by the camera branch of onActivityResult, which parses it as a URI and opens its path
     * as a file.
     */
    public String cameraImageUri="";


    /**
     * Receives TaxiApiTask replies. arg1 3 marks a service reply, ActionName in the bundle picks
     * the branch, arg2 10 is treated as success, and MessageText carries either the payload or the
     * error text.
     */
    private final Handler resultHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {

            Bundle data=null;
            if (msg.arg1==3) { // ответ с сервиса
                data=msg.getData();
                if (data==null) return;
                // The button and progress bar are restored before the outcome is checked, so the
                // user can submit again after an error.
                if (data.getString("ActionName").equals("ApplyUserInfo")) {
                    ((Button) findViewById(R.id.CloseButton)).setEnabled(true);
                    ((ProgressBar) findViewById(R.id.progressBar_apply)).setVisibility(View.INVISIBLE);
                    if (msg.arg2 == 10) {
                        // On success MessageText holds the tariff JSON. It is stored under
                        // tariff_json before the application's loadTariffs is called with
                        // "not_reload".
                        savePreference("tariff_json",data.getString("MessageText") );
                        ((TMainClassApp) getApplication()).loadTariffs("not_reload");

                        // Refills the fields from preferences, then returns result code 2 with
                        // empty extras to the caller and closes the activity.
                        fillProfileFields();
                        Intent resultIntent = new Intent();
                        Bundle b = new Bundle();
                        resultIntent.putExtras(b);
                        setResult(2, resultIntent);
                        finish();
                    }
                    else {
                        showSnackbar( msg.getData().getString("MessageText") );
                    }

                }
                // Image upload reply: MessageText is JSON with result, err_txt and url.
                // Backslashes in url become forward slashes before it is appended to photoSite. A
                // missing key throws JSONException, which ends handling with the reply shown as is.
                if (data.getString("ActionName").equals("ApplyImage")) {
                    ((Button) findViewById(R.id.CloseButton)).setEnabled(true);
                    ((ProgressBar) findViewById(R.id.progressBar_apply)).setVisibility(View.INVISIBLE);
                    if (msg.arg2 == 10) {
                        try {
                            JSONObject j = new JSONObject(msg.getData().getString("MessageText"));
                            String result=(String) j.get("result");
                            String err_txt=(String) j.get("err_txt");
                            // Example: url "photos\\a.jpg" becomes photoSite + "/photos/a.jpg".
                            // pendingImagePath is cleared before submitProfile is called, so that
                            // second call skips the upload and sends the profile with the new URL.
                            if ( result.equals("done")) {
                                String url =((String) j.get("url")).replace("\\","/");
                                profileImageUrl=AppConfig.photoSite+"/"+url;
                                SharedPreferences.Editor optEdit = PreferenceManager.getDefaultSharedPreferences(FormMyProfile.this).edit();
                                optEdit.putString("url_client",profileImageUrl );
                                optEdit.apply();
                                optEdit.commit();
                                pendingImagePath="";
                                submitProfile();
                            }
                            else {
                                // Any result other than "done" shows the server's err_txt, and
                                // pendingImagePath stays set for the next attempt.
                                showSnackbar(err_txt);
                            }

                        } catch (JSONException e) {

                            Log.d("iTaxi", "JSON :" + e.getMessage());
                            showSnackbar(msg.getData().getString("MessageText"));
                            return;
                        }
                    }
                    else {
                        showSnackbar(msg.getData().getString("MessageText"));
                    }

                }

            }
        }
    };
    /**
     * Compile-time constant used as a case label in onRequestPermissionsResult. Both the read and
     * the write storage requests use it, so their answers share one case there.
     */
    private final int storagePermissionCode = 1;


    /**
     * Returns true when read permission is already held. Otherwise it requests the permission
     * under storagePermissionCode, unless a rationale is due, and usually returns false.
     */
    public boolean checkReadStoragePermission()
    {
        String permissionResquested = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permissionResquested) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, nothing is requested. On M and above the inner test returns
            // true only if the permission is granted, which the outer test has just found false,
            // so this path ends in false. Below M it returns true.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,permissionResquested)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) ==
                                    PackageManager.PERMISSION_GRANTED) {
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                // No explanation needed, we can request the permission.
                requestPermission(permissionResquested, storagePermissionCode);
            }
        }
        else {

            return true;
        }
        return false;
    }
    /**
     * If either CAMERA or WRITE_EXTERNAL_STORAGE is missing, both are requested together under
     * code 123.
     */
    public void requestCameraPermission()
    {

        String cameraPermissionResquested = Manifest.permission.CAMERA;
        if (ContextCompat.checkSelfPermission(this, cameraPermissionResquested) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, cameraPermissionResquested}, 123);
        }
    }


    /**
     * Requests write access under storagePermissionCode only when it is not granted and no
     * rationale is due. A denial then reaches the storagePermissionCode case, which shows the
     * permission dialog.
     */
    public void requestWriteStoragePermission(){
        String storagePermissionResquested = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, storagePermissionResquested) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermissionResquested)) {
                requestPermission(storagePermissionResquested, storagePermissionCode);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
            }
        }

    }


    private void hideKeyboard() {
    // Hide soft keyboard
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token covers the whole window, so the keyboard closes whichever field
        // has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
   }



    /**
     * Only entries already in phoneCodes can be matched against the stored prefix, so loadFlags
     * must run first.
     */
    private void fillProfileFields() {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        String client_phone_prefix = sPref.getString("client_phone_prefix", "");
        ((EditText) findViewById(R.id.edit_i)).setText(sPref.getString("client_i", ""));
        ((EditText) findViewById(R.id.edit_f)).setText(sPref.getString("client_f", ""));
        ((EditText) findViewById(R.id.edit_o)).setText(sPref.getString("client_o", ""));
        ((EditText) findViewById(R.id.edit_email)).setText(sPref.getString("email", ""));
        ((EditText) findViewById(R.id.edit_enter_phone)).setText(sPref.getString("client_phone", ""));
        ((TextView) findViewById(R.id.phone_prefix)).setText(client_phone_prefix);
        // Only the exact value "0", or a missing key, leaves the box unchecked; any other stored
        // value checks it.
        if (sPref.getString("allow_email_notif", "0").equals("0")) {
            ((CheckBox) findViewById(R.id.SendFinishOrderEmail)).setChecked(false);
        } else {
            ((CheckBox) findViewById(R.id.SendFinishOrderEmail)).setChecked(true);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss",Locale.ENGLISH);
        Date myDate=null;
        try {
            String d1 =sPref.getString("birthday", "");
            // A stored value with a space before the time is made to fit the pattern. For example,
            // "05.03.1990 00:00:00" becomes "05.03.1990T00:00:00" and parses as 5 March 1990. An
            // empty or differently shaped value throws ParseException, and myDate stays null.
            d1= d1.replace(" ", "T");
            myDate = sdf.parse(d1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Calendar.MONTH and DatePicker both count months from 0, so the value is passed on
        // unchanged. The picker gets no change listener.
        Calendar c=new GregorianCalendar();
        // Without a stored birthday the picker starts at the current date
        if (myDate != null) {
            c.setTime(myDate);
        }
        ((DatePicker) findViewById(R.id.birthday)).init(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),null);

        profileImageUrl=sPref.getString("url_client","");
        // The photo loads asynchronously, so the view keeps its layout image until the download
        // ends.
        if (!profileImageUrl.equals("")) {
            new ImageLoadTask((ImageView) findViewById(R.id.profile_image), this).execute(new String[]{profileImageUrl});
        }


        EditText editpphone = ((EditText) findViewById(R.id.edit_enter_phone));
        Boolean    prefixMatched=false;
        // Every amount is reset to 0, and only the first entry whose prefix equals the stored one
        // is set to 1 and selected. With no match, every entry stays 0 and the flag icon is left
        // as it was.
        for (int i=0;i<phoneCodes.size();i++) {
            phoneCodes.get(i).amount=0;
            if (phoneCodes.get(i).description.equals(client_phone_prefix)) {
                if (!prefixMatched) {
                    prefixMatched = true;
                    phoneCodes.get(i).amount=1;
                    selectPhoneCode(phoneCodes.get(i));
                }
            }
        }
    }

    public void showSnackbar( String mes) {
        Snackbar snackbar = Snackbar
                .make(findViewById(android.R.id.content),mes, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.RED);
        // setDuration replaces the LENGTH_LONG given to make, so the bar stays for 4000 ms.
        snackbar.setDuration(4000);
        View sb = snackbar.getView();
        sb.setBackgroundColor(Color.DKGRAY);
        // snackbar_text is the message view id inside the design library's Snackbar layout, used
        // here to restyle the text.
        TextView textView = (TextView) sb.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        textView.setTextSize(12);
        snackbar.show();
    }



    /**
     * phoneCode.code is a drawable resource name. getIdentifier returns 0 for an unknown name, which
     * clears the right-hand icon. The touch listener then finds no drawable at index 2, and the
     * flag list cannot be opened by tapping.
     */
    public void selectPhoneCode(ServiceInfo phoneCode ) {
        (  (TextView)findViewById(R.id.phone_prefix) ).setText(phoneCode.description);

        int flagResId = getResources().getIdentifier(phoneCode.code,
                "drawable", getPackageName());
        (  (EditText)findViewById(R.id.edit_enter_phone) ).setCompoundDrawablesWithIntrinsicBounds(0, 0, flagResId, 0);

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before super attaches it, so resources this activity loads
        // are resolved through the wrapped context.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }


    /**
     * The button stays disabled and the progress bar visible until resultHandler handles the
     * reply. A pending image is sent first as ApplyImage with the file path, and this method
     * returns early. The handler calls it again once the upload succeeds.
     */
    public void submitProfile()
    {
        ((Button)findViewById(R.id.CloseButton)).setEnabled(false);
        ((ProgressBar)findViewById(R.id.progressBar_apply)).setVisibility(View.VISIBLE);

        if (!pendingImagePath.equals("")) {
            new TaxiApiTask(FormMyProfile.this, resultHandler).execute(new String[]{"ApplyImage", "", pendingImagePath});
            return;
        }


        // The JSON is built by hand. Text fields go through JSONObject.quote, which adds the
        // quotes and escapes.
        String data = "";
        data = data + "{";

        data = data + "\"i\":" + JSONObject.quote((  (EditText)findViewById(R.id.edit_i) ).getText().toString()) + ",";
        data = data + "\"f\":" + JSONObject.quote((  (EditText)findViewById(R.id.edit_f) ).getText().toString()) + ",";
        data = data + "\"o\":" + JSONObject.quote((  (EditText)findViewById(R.id.edit_o) ).getText().toString()) + ",";
        data = data + "\"email\":" + JSONObject.quote((  (EditText)findViewById(R.id.edit_email) ).getText().toString()) + ",";
        // Written as bare true or false, while the preference read in fillProfileFields compares
        // against "0".
        data = data + "\"allow_email_notif\":" +Boolean.toString((  (CheckBox)findViewById(R.id.SendFinishOrderEmail) ).isChecked())+ ",";

        String s = "";
        s = (  (TextView)findViewById(R.id.phone_prefix) ).getText().toString();
        // The prefix comes from the label that selectPhoneCode last set, so a country picked in
        // the dialog takes effect here.
        data = data + "\"phone_prefix\":\"" + s + "\",";
        data = data + "\"phone\":" + JSONObject.quote((  (EditText)findViewById(R.id.edit_enter_phone) ).getText().toString()) + ",";
        data = data + "\"url_client\":\""+profileImageUrl+"\",";


        String datestring="";

        DatePicker tp= (  (DatePicker)findViewById(R.id.birthday) );
        // Days and months are padded to two digits, and the month is shifted from 0-based. Day 5
        // with month index 2 in 1990 gives "05.03.1990T00:00:00". fillProfileFields reads back
        // either this T form or a space form.
        datestring+=(tp.getDayOfMonth()<=9?"0":"")+tp.getDayOfMonth()+".";
        datestring+=((tp.getMonth()+1)<=9?"0":"")+(tp.getMonth()+1)+".";
        datestring+=tp.getYear();
        datestring+="T00:00:00";

        data = data + "\"birthday\":\"" +datestring + "\"";
        data = data + "}";

        // The finished JSON goes as the second array element, after the action name.
        new TaxiApiTask(FormMyProfile.this, resultHandler).execute(new String[]{"ApplyUserInfo",data});
    }


    /**
     * Reads the whole asset with a single read sized by available(), decodes it as UTF-8 and
     * parses a JSON array. Each object must have icon, name, prefix and is_default. A missing key
     * throws JSONException and ends the loop, keeping the entries added so far. Errors are only
     * printed.
     */
    public void loadFlags() {
        InputStream input= null;
        String text=null;
        try {
            input = getAssets().open("flags.json");
            int size = 0;
            size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();
            text = new String(buffer, "UTF-8");
            JSONArray jr = new JSONArray(text);
            JSONObject js;
            for (int i=0;i<jr.length();i++) {
                js=jr.getJSONObject(i);
                ServiceInfo ss=new ServiceInfo();
                ss.code=js.getString("icon");
                ss.label=js.getString ("name");
                ss.description=js.getString("prefix");
                ss.amount=js.getInt("is_default");
                phoneCodes.add(ss);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Called from onCreateOptionsMenu. The Up arrow it enables reaches onOptionsItemSelected as
     * android.R.id.home.
     */
    public void setupActionBar () {
        ActionBar aB = getSupportActionBar();
        aB.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        aB.setDisplayShowTitleEnabled(true);
        aB.setHomeButtonEnabled(true);
        aB.setDisplayHomeAsUpEnabled(true);
        aB.setTitle(R.string.InfoMessage27);
    }

    /**
     * Both this method and prepareCameraPicker build the same PhotoPicker over this activity and
     * open nothing. onRequestPermissionsResult calls openPicker once PhotoPicker's permission is
     * granted.
     */
    public void prepareGalleryPicker() {
        imagePicker=new PhotoPicker(FormMyProfile.this);
    }
    public void prepareCameraPicker() {
        imagePicker=new PhotoPicker(FormMyProfile.this);
    }
    /**
     * Handles four kinds of result: PhotoPicker's pick and crop codes, and this class's gallery
     * and camera codes. Each image path ends by writing a JPEG to the cache dir and setting
     * pendingImagePath. Any exception is logged, and the earlier pendingImagePath is kept.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("iTaxi","MAIN:onActivityResult requestCode:"+requestCode
                +" resultCode:"+resultCode);

        try {
            if (resultCode==RESULT_OK) {
                if (requestCode==PhotoPicker.REQUEST_PICK) {
                    // A pick result without data is taken as a camera capture and handled through
                    // the picker's capture URI. One with data is taken as a gallery choice.
                    if ((data==null)||(data.getData()==null)) {
                        imagePicker.handleCameraResult(imagePicker.getCaptureUri());
                    } else {
                        imagePicker.handleGalleryResult(data);

                    }
                }
                else {
                    if (requestCode == PhotoPicker.REQUEST_CROP) {
                        ((RoundedImageView) findViewById(R.id.profile_image)).setImageURI(imagePicker.getCropUri());

                        // The cropped image is decoded and recompressed at JPEG quality 90 without
                        // rotating or scaling.
                        Uri photoUri = imagePicker.getCropUri();
                        InputStream in = getContentResolver().openInputStream(photoUri);
                        Bitmap thumbnail = BitmapFactory.decodeStream(in);
                        in.close();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        thumbnail.compress(Bitmap.CompressFormat.JPEG,90, bytes);
                        // A random UUID name keeps each saved file distinct in the cache dir.
                        // Earlier files are not deleted here.
                        String imageGUID = UUID.randomUUID().toString();
                        String filepath = getCacheDir().getAbsoluteFile() + "/" + imageGUID + ".jpeg";

                        FileOutputStream fo;
                        fo = new FileOutputStream(filepath);
                        bytes.writeTo(fo);
                        fo.flush();
                        fo.close();
                        pendingImagePath = filepath;

                    }
                }
            }

            if (requestCode == galleryRequestCode && resultCode == RESULT_OK) {

                Uri selectedImageUri = data.getData();
                InputStream in=getContentResolver().openInputStream(selectedImageUri);
                Bitmap thumbnail=BitmapFactory.decodeStream(in);
                in.close();

                // The MediaStore orientation for the chosen URI picks the rotation below.
                int rotation = getImageOrientation(this,selectedImageUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds=true;
                int w=options.outWidth;
                int h=options.outHeight;
                options.inJustDecodeBounds=false;
                options.inSampleSize=1;
                options.inPurgeable=true;

                Bitmap rotateBitmap=thumbnail;
                // Codes 3, 6 and 8 turn the image by 180, 90 and 270 degrees; any other value, -1
                // included, leaves it unrotated.
                switch (rotation){
                    case 3:
                        rotateBitmap=rotateBitmap(rotateBitmap,180f);
                        break;
                    case 6:
                        rotateBitmap=rotateBitmap(rotateBitmap,90f);
                        break;
                    case 8:
                        rotateBitmap=rotateBitmap(rotateBitmap,270f);
                        break;
                }

                // The result is forced to a fixed size without keeping the aspect ratio. For
                // example, 4000x3000 becomes 800x600, 3000x4000 becomes 600x800, and a square
                // 1000x1000 takes the else branch and becomes 600x800.
                if (rotateBitmap.getWidth()>rotateBitmap.getHeight())
                    rotateBitmap=Bitmap.createScaledBitmap(rotateBitmap,800,600,false);
                else  rotateBitmap=Bitmap.createScaledBitmap(rotateBitmap,600,800,false);
                ((RoundedImageView) findViewById(R.id.profile_image)).setImageBitmap(rotateBitmap);

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                rotateBitmap.compress(Bitmap.CompressFormat.JPEG,90, bytes);
                String imageGUID = UUID.randomUUID().toString();
                String filepath = getCacheDir().getAbsoluteFile() + "/" + imageGUID + ".jpeg";

                FileOutputStream fo;
                fo = new FileOutputStream(filepath);
                bytes.writeTo(fo);
                fo.flush();
                fo.close();
                pendingImagePath = filepath;
            }
            if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
                // The stored string is parsed as a URI, and its path is used as the file path for
                // both the EXIF read and the decode.
                String filePath=cameraImageUri;
                Uri selectedImageUri = Uri.parse(filePath);
                File imageFile = new File(selectedImageUri.getPath());

                ExifInterface exif = new ExifInterface( selectedImageUri.getPath() );
                // A file without an orientation tag yields ORIENTATION_UNDEFINED, which matches no
                // case below, so the image is not rotated.
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);


                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds=true;
                int w=options.outWidth;
                int h=options.outHeight;
                options.inJustDecodeBounds=false;
                options.inSampleSize=1;
                options.inPurgeable=true;
                // inSampleSize 1 decodes the photo at full resolution before it is rotated and
                // scaled down.
                Bitmap thumbnail = BitmapFactory.decodeFile(selectedImageUri.getPath(), options);

                Bitmap rotateBitmap=thumbnail;
                switch (orientation){
                    case 3:
                        rotateBitmap=rotateBitmap(rotateBitmap,180f);
                        break;
                    case 6:
                        rotateBitmap=rotateBitmap(rotateBitmap,90f);
                        break;
                    case 8:
                        rotateBitmap=rotateBitmap(rotateBitmap,270f);
                        break;
                }

                // Same fixed-size scaling as the gallery branch: landscape becomes 800x600;
                // portrait or square becomes 600x800.
                if (rotateBitmap.getWidth()>rotateBitmap.getHeight())
                    rotateBitmap=Bitmap.createScaledBitmap(rotateBitmap,800,600,false);
                else  rotateBitmap=Bitmap.createScaledBitmap(rotateBitmap,600,800,false);

                ((RoundedImageView) findViewById(R.id.profile_image)).setImageBitmap(rotateBitmap);

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                rotateBitmap.compress(Bitmap.CompressFormat.JPEG,90, bytes);
                String imageGUID = UUID.randomUUID().toString();
                String filepath = getCacheDir().getAbsoluteFile() + "/" + imageGUID + ".jpeg";

                FileOutputStream fo;
                fo = new FileOutputStream(filepath);
                bytes.writeTo(fo);
                fo.flush();
                fo.close();
                pendingImagePath = filepath;
               }
            }
        catch (Exception e) {
            Log.e("iTaxi",e.getMessage());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_profile);
        setTitle(getString(R.string.InfoMessage27));

        // The flag list must be loaded before fillProfileFields, which matches the stored prefix
        // against it.
        loadFlags();

        fillProfileFields();

        ImageButton pers_photo=(ImageButton)findViewById(R.id.pers_photo);
        ImageButton pers_image = (ImageButton)findViewById(R.id.pers_image);
        pers_photo.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               requestCameraPermission();
                prepareCameraPicker();
           }
       });
        pers_image.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                requestWriteStoragePermission();
                prepareGalleryPicker();
            }
        });
        // Focus moves to the photo button and the keyboard is hidden, so no text field starts in
        // edit mode.
        pers_photo.requestFocus();
        hideKeyboard();

        EditText edtxt=(EditText)findViewById(R.id.edit_enter_phone);
        // A default flag drawable is set first. The loop then reselects the entry
        // fillProfileFields marked with amount 1, so with a prefix match the matching flag
        // replaces the default.
        edtxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_flag_russia, 0);

        int i=0;
        for (i=0;i<phoneCodes.size();i++)
            if (phoneCodes.get(i).amount==1) {
                selectPhoneCode(phoneCodes.get(i));
                break;
            }


       edtxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText et=(EditText) v;
                // getCompoundDrawables returns left, top, right and bottom, so index 2 is the
                // right-hand icon.
                final int DRAWABLE_RIGHT = 2;
                try {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        Drawable draw=et.getCompoundDrawables()[DRAWABLE_RIGHT];
                        // With no right-hand drawable this throws, the empty catch swallows it,
                        // and the touch falls through to normal handling.
                        int w=et.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width();

                        // A touch on the flag icon opens the country code list
                        if (event.getRawX() >= (et.getRight() - w)) {
                            Log.i("sdf", "one");
                            // The dialog is built by onCreateDialog on first show and reused until
                            // removeDialog drops it.
                            showDialog(countryDialogId);
                            return true;
                        }
                    }
                    et.invalidate();
                } catch (Exception e) {
                }

                // Returning false lets the EditText handle the touch itself, so the user can still
                // place the cursor and type.
                return false;
             }

        });

        Button b = (Button)findViewById(R.id.CloseButton);
        b.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProfile();
            }
        });

        // May start a storage request whose answer comes back under storagePermissionCode.
        checkReadStoragePermission ();

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle savedInstanceState) {
        // The country list shows phoneCodes in list order through CountryCodeAdapter. The Close
        // button only cancels, so the cached dialog is reused on the next show.
        if (id==countryDialogId) {
            LayoutInflater layoutInflater = getLayoutInflater	();
            View view=layoutInflater.inflate(R.layout.dialog_main_menu,(ViewGroup)findViewById(R.id.main_menu_listView));
            ListView listView = (ListView) view.findViewById(R.id.main_menu_listView);
            AlertDialog.Builder b= new AlertDialog.Builder(this);
            b.setView(view);
            CountryCodeAdapter a = new CountryCodeAdapter(this,phoneCodes);
            listView.setAdapter(a);
            listView.setOnItemClickListener(countryClickListener);
            b.setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = b.create();
            return alert;
        }
        return null;
    }

    /**
     * position indexes phoneCodes directly, which matches because the adapter is built over that
     * same list. Removing the dialog makes the next show build a fresh one. Errors are swallowed.
     */
    AdapterView.OnItemClickListener countryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                removeDialog(countryDialogId);
                // The choice changes only the prefix label and the flag icon; amount values are
                // left as they were.
                selectPhoneCode(phoneCodes.get(position));
            }
            catch (Exception e) {

            }

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; the call only sets up the action bar, and returning true makes the
        // menu be shown.
        setupActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
        }
        // After finish, the item still goes to the superclass handler.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the picker only for PhotoPicker's own request code and only when its first
        // permission was granted.
        if (requestCode == PhotoPicker.REQUEST_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            imagePicker.openPicker();
        }
        switch(requestCode){
            case storagePermissionCode:
                // An empty result array, which comes back when the request is interrupted, is
                // handled like a denial. The dialog then asks for write storage, even when the
                // request under this code was for read access.
                if(grantResults.length <= 0 || grantResults[0]!=PackageManager.PERMISSION_GRANTED){
                    showPermissionDialog("Permission Needed",
                            "Rationale",
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            storagePermissionCode);
                }
                break;


        }
    }

}
