package daltavan.startran;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings of res/xml/pref_general; MapsActivity applies each change.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
    }
}
