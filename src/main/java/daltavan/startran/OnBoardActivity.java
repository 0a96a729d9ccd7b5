/*
 * Shows the onboarding slides through SliderAdapter in a ViewPager, and the finish button records
 * in the default SharedPreferences that onboarding is done before closing the screen. HelpActivity
 * inherits all of this, so finishing the help slides writes the same value.
 */
package daltavan.startran;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows the onboarding slides of SliderAdapter. Finishing it clears "first_time", so the map
 * screen starts its work.
 */
public class OnBoardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_board);
        ((ViewPager) findViewById(R.id.slideViewPager)).setAdapter(new SliderAdapter(this));
        findViewById(R.id.finishButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply keeps the new value in memory at once and writes to disk in the
                // background, so finish can follow right away and code in the same process already
                // reads false.
                PreferenceManager.getDefaultSharedPreferences(OnBoardActivity.this).edit()
                        .putBoolean("first_time", false).apply();
                finish();
            }
        });
    }
}
