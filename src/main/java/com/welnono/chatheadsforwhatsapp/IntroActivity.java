/*
 * Sends the user straight to MainActivity when PermissionChecker reports the permission as
 * granted. Otherwise it builds an AppIntro2 flow of an intro slide and a permission slide, with no
 * skip button. Pressing done opens MainActivity.
 */
package com.welnono.chatheadsforwhatsapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;

import unnamed.IntroSlide;
import unnamed.IntroState;
import unnamed.PermissionChecker;
import unnamed.PermissionSlide;

public class IntroActivity extends AppIntro2 {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This is set only after the superclass has handled the back press, and it is recorded in
        // a static field that other screens can read.
        IntroState.backPressed = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PermissionChecker permissionChecker = new PermissionChecker(this);
        if (permissionChecker.isGranted()) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing keeps the intro off the back stack, so pressing back in MainActivity does
            // not return here.
            finish();
        } else {
            setFadeAnimation();
            setGoBackLock(false);
            showSkipButton(false);

            addSlide(new IntroSlide());

            if (!permissionChecker.isGranted()) {
                addSlide(new PermissionSlide());
            }

        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        startActivity(new Intent(this, MainActivity.class));
        // Finishing here also keeps the finished intro off the back stack.
        finish();
    }
}
