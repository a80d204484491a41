package com.seltero.facebookat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The About screen: the app's name and what it is.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
