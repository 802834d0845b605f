// Stand-in for the chat-head library's view adapter: the icon and chat view of each head key.
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public interface xt<T> {
    void a(T key, ot head, ViewGroup container); // chat view closing

    void b(T key, ot head, ViewGroup container); // head removed

    View c(T key, ot head, ViewGroup container); // builds the chat view and adds it to container

    Drawable a(T key); // head icon
}
