package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;

import itaxi.felix.az.R;

public class FormSplashScreen extends AppCompatActivity {

   @Override
   protected void attachBaseContext(Context base) {
      super.attachBaseContext(LocaleContextWrapper.wrap(base));
   }

   /**
    * The Back key and the timer both end up here. This marks the app ready and opens MainActivity
    * with TypeGetPhone set to "restore".
    */
   @Override
   public void onBackPressed() {
      ((TMainClassApp) this.getApplication()).ready=true;
      Intent intClient=new Intent(FormSplashScreen.this, MainActivity.class);
      intClient.putExtra("TypeGetPhone" , "restore");
      startActivity(intClient);
      finish();
   }

   /**
    * Waits 1.5 seconds on a background thread and then leaves through onBackPressed, unless Back
    * has already left. An interrupt only cuts the wait short. The running flag is never read.
    */
   Thread splashTimer = new Thread() {
      public boolean running = true;
      @Override
      public void run() {
         try {
            sleep(1500);
         } catch  (InterruptedException e) {}
         try {
            if (!isFinishing()) onBackPressed();
         } catch (Exception ex) {
            Log.e("iTaxi",ex.getMessage());
         }
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE );


       setContentView(R.layout.form_splash);
       splashTimer.start();
   }
}
