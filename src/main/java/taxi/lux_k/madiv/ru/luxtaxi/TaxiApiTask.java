package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import itaxi.felix.az.R;

/**
 * Sends params[0] (the action) with the rest as its parameters P1..Pn to {apiSite}/api_m/{action}/
 * as a form POST, and answers the handler (may be null) with arg1=3, Bundle "ActionName" = the action
 * and "MessageText": arg2=10 and the body, or arg2=0 and a readable error text. Nothing here
 * touches a view, so tasks may be created on Timer threads.
 */
public class TaxiApiTask extends AsyncTask<String, Void, Void> {

    private Context context;
    private Handler handler;

    public TaxiApiTask(Context context, Handler handler) {
        super();
        this.context = context;
        this.handler = handler;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Override
    protected Void doInBackground(String... params) {
        String action = params[0];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // name, value, name, value, ...
        ArrayList<String> form = new ArrayList<String>();
        Collections.addAll(form, "APPID", AppConfig.appId, "UUID_Client", prefs.getString("UUID_Client", ""));
        if (action.equals("ActivateClientPIN")) Collections.addAll(form, "UUID_Tmp", prefs.getString("UUID_Tmp", ""));
        // The action's own parameters go as P1..Pn, in the order the caller passes them.
        for (int i = 1; i < params.length; i++) Collections.addAll(form, "P" + i, params[i]);

        boolean ok = false;
        String text;
        try {
            byte[] body;
            String contentType;
            if (action.equals("ApplyImage")) {
                // multipart/form-data: the form fields, then the photo file params[2] as "file".
                String boundary = "iTaxi" + System.currentTimeMillis();
                contentType = "multipart/form-data; boundary=" + boundary;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < form.size(); i += 2) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + form.get(i)
                            + "\"\r\n\r\n" + form.get(i + 1) + "\r\n").getBytes("UTF-8"));
                }
                File file = new File(params[2]);
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                out.write(readAll(new FileInputStream(file)));
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                body = out.toByteArray();
            } else {
                contentType = "application/x-www-form-urlencoded";
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < form.size(); i += 2) {
                    s.append(i == 0 ? "" : "&").append(form.get(i)).append('=').append(URLEncoder.encode(form.get(i + 1), "UTF-8"));
                }
                body = s.toString().getBytes("UTF-8");
            }
            HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.apiSite + "/api_m/" + action + "/").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setDoInput(true);
            c.setRequestProperty("Content-Type", contentType);
            c.setRequestProperty("Accept", "application/json");
            c.setFixedLengthStreamingMode(body.length);
            OutputStream os = c.getOutputStream();
            os.write(body);
            os.close();
            int code = c.getResponseCode();
            if (code == 200) {
                text = new String(readAll(c.getInputStream()), "UTF-8");
                ok = true;
            } else {
                text = context.getString(R.string.ErrorConnectServer) + " (HTTP " + code + ")";
            }
            c.disconnect();
        } catch (Exception e) {
            text = context.getString(R.string.ErrorConnectServer) + " (" + e + ")";
        }
        Log.d("iTaxi", action + (ok ? " <= " : " failed: ") + text);

        if (handler != null) {
            Message msg = new Message();
            msg.what = 2;
            msg.arg1 = 3;
            msg.arg2 = ok ? 10 : 0;
            Bundle bundle = new Bundle();
            bundle.putString("MessageText", text);
            bundle.putString("ActionName", action);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
        return null;
    }
}
