/*
 * Shows the licence text with a button that records acceptance in default shared preferences and
 * then opens NsdLoginActivity. isEulaSigned reads back the same "eulaSigned" key, letting
 * NsdLoginActivity decide at start-up whether to show this screen.
 */
package com.brileno.netplaymobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class EulaActivity extends Activity {

    /**
     * Stores the acceptance time in milliseconds, the value 1 under "eulaSigned" and productFlag
     * under "isVRX040"; the only caller passes false.
     */
    private void saveAcceptance(boolean productFlag) {
        long timeAccepted = System.currentTimeMillis();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putLong("eulaDate", timeAccepted);
        editor.putInt("eulaSigned", 1);
        editor.putBoolean("isVRX040",productFlag);

        // apply updates the in-memory preferences at once, so isEulaSigned sees the change even
        // before the write to disk finishes.
        editor.apply();

        //Record that the EULA has been signed on this device, then move on to the login screen.
        Intent intent = new Intent(getApplicationContext(), NsdLoginActivity.class);
        startActivity(intent);

    }

    /**
     * Any stored value above 0 counts as signed; a missing key defaults to 0 and returns false.
     */
    public static boolean isEulaSigned(Context applicationContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);

        int eulaSigned = sharedPreferences.getInt("eulaSigned", 0);

        if (eulaSigned > 0)
            return true;
        else
            return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eulaactivity);
        TextView terms;
        TextView compat;
        Button signit;

        compat = findViewById(R.id.compat);
        terms = findViewById(R.id.terms);
        signit = findViewById(R.id.sign);

        // Lets the long licence text scroll inside its TextView.
        terms.setMovementMethod(new ScrollingMovementMethod());

        terms.setText(R.string.eula);


        compat.setText("Device is compatible with NetPlay Mobile");

        signit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAcceptance(false);
            }
        });

        signit.setEnabled(true);

    }

}
