/*
 * Gives subclass activities a left navigation drawer filled from R.array.menu_array. A subclass
 * only calls setContentView with a layout holding drawer_layout and left_drawer; the override runs
 * setupDrawer, which wires the toggle and the list, and a row tap reaches openMenuItem with the
 * row's position. onPostCreate, onConfigurationChanged and onOptionsItemSelected all forward to
 * the toggle, so setContentView must run in onCreate before them.
 */
package com.brileno.netplaymobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

public class BaseDrawerActivity extends AppCompatActivity {


    public DrawerLayout drawerLayout;
    public ListView menuList;
    public String[] menuItems;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Positions follow the order of R.array.menu_array: 0 to 2 and 5 start app activities, 3 and 4
     * open a browser at a page on the host saved as VmmIP, and any other position does nothing.
     */
    private void openMenuItem(int position)
    {
        Intent intent;
        if(position == 0){
            intent = new Intent( getApplicationContext(), ControlActivity.class);
            startActivity(intent);
        }
        if(position == 1){
            intent = new Intent( getApplicationContext(), VideoActivity.class);
            startActivity(intent);
        }
        if(position == 2){
            intent = new Intent( getApplicationContext(), SyncActivity.class);
            startActivity(intent);
        }
        if(position == 3)
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            String uri = "http://" + sharedPref.getString("VmmIP","") + "/vm_index.php";

            Intent iinternet = new Intent(Intent.ACTION_VIEW);
            iinternet.setData(Uri.parse(uri));
            startActivity(iinternet);

        }
        if(position == 4)
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            String uri = "http://" + sharedPref.getString("VmmIP","") + "/license.php";

            Intent iinternet = new Intent(Intent.ACTION_VIEW);
            iinternet.setData(Uri.parse(uri));
            startActivity(iinternet);

        }
        if(position == 5) {
            intent = new Intent( getApplicationContext(), AboutActivity.class);
            startActivity(intent);
        }
    }

    protected void setupDrawer()
    {
        drawerLayout = findViewById( R.id.drawer_layout );
        // The action bar shows the menu title while the drawer is open and the app title once it
        // closes again.
        drawerToggle = new ActionBarDrawerToggle( this, drawerLayout, R.string.ic_drawer, R.string.ic_drawer )
        {
            public void onDrawerOpened(View drawerView) {
                BaseDrawerActivity.this.getSupportActionBar().setTitle(R.string.menu);
            }
            public void onDrawerClosed(View drawerView) {
                BaseDrawerActivity.this.getSupportActionBar().setTitle(R.string.app_title);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        menuItems = getResources().getStringArray(R.array.menu_array);
        menuList = findViewById( R.id.left_drawer );
        // Rows are built from menuItems in order, so a tapped row's position is its index in the
        // array, which is what openMenuItem expects.
        menuList.setAdapter( new ArrayAdapter( this, R.layout.drawer_list_item, android.R.id.text1, menuItems ) );
        menuList.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            public void onItemClick( AdapterView parent, View view, int position, long id )
            {
                openMenuItem( position );
            }
        } );
    }

    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
        drawerToggle.onConfigurationChanged( newConfig );
    }

    public boolean onOptionsItemSelected( MenuItem item )
    {
        // The toggle consumes the home button tap that opens or closes the drawer before default
        // handling runs.
        if ( drawerToggle.onOptionsItemSelected( item ) )
            return true;
        return super.onOptionsItemSelected( item );
    }

    protected void onPostCreate( Bundle savedInstanceState )
    {
        super.onPostCreate( savedInstanceState );
        drawerToggle.syncState();
    }

    /**
     * Each call builds a new toggle and adapter bound to the views of the layout just set.
     */
    @Override
    public void setContentView( int layoutResID )
    {
        super.setContentView( layoutResID );
        setupDrawer();
    }
}
