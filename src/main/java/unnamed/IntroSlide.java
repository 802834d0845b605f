/*
 * Inflates the intro layout as an onboarding page; attachToRoot is false because the fragment
 * manager adds the returned view itself.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welnono.chatheadsforwhatsapp.R;

/** First onboarding slide. */
public class IntroSlide extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.slide_intro, container, false);
    }
}
