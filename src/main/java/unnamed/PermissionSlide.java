/*
 * Inflates the permission slide and wires its button to the system screen; the action string is
 * the value of Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS. The user comes back by themselves,
 * and nothing here checks the outcome; PermissionChecker.isGranted can confirm it afterwards.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welnono.chatheadsforwhatsapp.R;

/** Onboarding slide whose button opens the system's notification-access settings. */
public class PermissionSlide extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slide_permission, container, false);
        view.findViewById(R.id.btn_grant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            }
        });
        return view;
    }
}
