package com.jallarex.tdown;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The drawer's about screen; its back control returns to the main screen.
 */
public class developerinfo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developerinfo);
        findViewById(R.id.back).setOnClickListener(v -> finish());
    }
}
