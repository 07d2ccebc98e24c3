/*
 * Hosts the podcast settings screen. onCreate inflates the layout, places a
 * PodcastPreferencesFragment in the content container, and shows the toolbar as an action bar with
 * an up arrow and title. The static getPlayMode reads the saved default play mode for any caller.
 */
package com.mivorio.dev137436.app216071;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	public static PlayerMode getPlayMode(Context context)
	{
		PlayerMode result = PlayerMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			// The stored string must name a PlayerMode constant, since valueOf throws on any other
			// value. A missing key falls back to STREAM.
			result = PlayerMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name()));
		}
		return result;
	}
	
	protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.podcast_preferences_layout);
        
        getSupportFragmentManager()
        	.beginTransaction()
        	.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
        	.commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar may be absent from the layout; the action bar set-up below still runs on
        // whatever getSupportActionBar returns.
        if (toolbar != null)
        {
        	setSupportActionBar(toolbar);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.show();
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }    
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The up arrow closes this screen rather than navigating to a parent activity.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
        AdManager.release(this);
	}
	
}
