/*
 * Shows a native ad and lets the user pick a chat color with an HSL picker. The picker starts at
 * the color saved in ColorPreferences. Each pick is turned into a "#RRGGBB" string, which both
 * tints the preview image and is saved back. Reopening the screen shows the last saved color.
 */
package com.welnono.chatheadsforwhatsapp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.ads.NativeAdLayout;
import com.madrapps.pikolo.HSLColorPicker;

import unnamed.ColorPreferences;
import androidx.appcompat.app.AppCompatActivity;
import unnamed.k10;

public class ChatSettingsActivity extends AppCompatActivity {

    //Initialize the tools

    private ImageView previewView;
    private ColorPreferences colorPrefs;
    private LinearLayout themeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set content view to the chatSettings
        setContentView(R.layout.activity_chat_settings);
        //Show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NativeAdLayout nativeAdLayout = findViewById(R.id.native_ad_container);
        MyAppl.adManager.showNativeAd(nativeAdLayout);

        //initialize colorPrefs
        colorPrefs = ColorPreferences.getInstance(this);

        previewView = findViewById(R.id.imageView);
        themeButton = findViewById(R.id.btnChangeTheme);


        //Sets the HSLPicker and listener
        HSLColorPicker picker = findViewById(R.id.colorPicker);
        // The saved string goes through Color.parseColor, so it must be a valid color string such
        // as "#3366CC"; anything else throws IllegalArgumentException here.
        picker.setColor(Color.parseColor(colorPrefs.getColor()));
        picker.setColorSelectionListener(new k10() {

            @Override
            public void a(int color) {
                // The mask drops the alpha byte so the format always yields six hex digits, e.g.
                // 0xFF3366CC becomes 0x3366CC and then "#3366CC".
                String colorHexString = String.format("#%06X", 0xFFFFFF & color);
                previewView.setBackgroundColor(Color.parseColor(colorHexString));
                colorPrefs.saveColor(colorHexString);
            }
        });

        //Display the last saved color
        previewView.setBackgroundColor(Color.parseColor(colorPrefs.getColor()));

        themeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as a back press, and the call still falls through to the superclass
        // handler.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
