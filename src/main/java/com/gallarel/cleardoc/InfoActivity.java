/*
 * Shows a static information screen by inflating activity_info; it holds no other logic.
 */
package com.gallarel.cleardoc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Show Information About Capture Application.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }
}
