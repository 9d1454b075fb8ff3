/*
 * Shows the about screen: the AboutTaxi string resource is rendered as HTML into one text view and
 * a second text view is cleared, under an action bar titled Help whose up arrow closes the
 * activity.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import itaxi.felix.az.R;

public class AboutProgram extends android.support.v7.app.AppCompatActivity {
    public AboutProgram() {
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here applies the chosen locale before any resource is read, so
        // the strings loaded in onCreate follow it.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }
    public void setupActionBar() {
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);

        ab.setDisplayShowTitleEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.Help);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form_about_program);
        setTitle(R.string.AboutProgram);

        String text = getResources().getString(R.string.AboutTaxi);
        TextView about_into =  ((TextView)findViewById(R.id.about_into1));
        about_into.setText(Html.fromHtml(text));
        // Html.fromHtml of an empty string gives empty text, so about_into3 ends up blank.
        text = "";
        about_into =  ((TextView)findViewById(R.id.about_into3));
        about_into.setText(Html.fromHtml(text));
}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar is set up when the options menu is first built, not in onCreate.
        // Returning true with no items inflated still shows the menu.
        setupActionBar();
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int menuItemId = menuItem.getItemId();
        if (menuItemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
