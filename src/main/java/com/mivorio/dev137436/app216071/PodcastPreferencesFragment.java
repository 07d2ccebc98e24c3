/*
 * Shows the podcast preferences from an XML resource and keeps each list preference's summary
 * equal to its chosen entry. The change listener is registered in onResume and removed in onPause,
 * so summaries update only while the fragment is resumed.
 */
package com.mivorio.dev137436.app216071;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		
		addPreferencesFromResource(R.xml.podcast_preferences);
		
		// Kept so onResume can set the initial summary, which the change listener does not cover.
		playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null)
		{
			sp.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		playModePreference.setSummary(playModePreference.getEntry().toString());
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null)
		{
			sp.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Preference pref = findPreference(key);
		// Changes to keys without a ListPreference on this screen leave every summary as it is.
		if (pref instanceof ListPreference)
		{
			ListPreference lp = (ListPreference) pref;
			pref.setSummary(lp.getEntry());
		}
	}

}
