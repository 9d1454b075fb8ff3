/*
 * Shows a help screen that pages through four drawable images in a ViewPager. A TabLayout
 * indicator is tied to the pager, and a floating button closes the screen.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import itaxi.felix.az.R;

public class FormHelp extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleContextWrapper.wrap before attaching it, as the other
        // screens do, so this activity's resources come from the wrapped context.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * Run when the options menu is built, so the title and the up arrow appear together with the
     * menu.
     */
    public void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.MainMenu6);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_main_form);
        ViewPager viewPager = (ViewPager) findViewById(R.id.photos_viewpager);
        // Pages appear in this order, as passed to HelpPagerAdapter.
        int ids[] = new int[]{R.drawable.help1, R.drawable.help2, R.drawable.help3,R.drawable.help4};
        viewPager.setAdapter(new HelpPagerAdapter(this, ids));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // With true as the second argument, the tabs are rebuilt when the pager's adapter reports
        // a change in its data.
        tabLayout.setupWithViewPager(viewPager, true);
        FloatingActionButton closeButton = (FloatingActionButton) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button and the up arrow both just finish the activity.
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
