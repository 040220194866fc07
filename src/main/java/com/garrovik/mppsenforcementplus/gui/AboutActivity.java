/*
 * Shows the about screen from its layout and makes its text view scroll on its own.
 */
package com.garrovik.mppsenforcementplus.gui;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.garrovik.mppsenforcementplus.R;

public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initControls();
    }

    private void initControls() {
        setContentView(R.layout.about_layout);

        TextView txtView = (TextView) findViewById(R.id.content_txtv);
        // Lets the text view scroll long content by touch without being wrapped in a ScrollView.
        txtView.setMovementMethod(new ScrollingMovementMethod());
    }
}
