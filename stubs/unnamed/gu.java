// Stand-in for the chat-head library's bitmap holder used while building a head icon.
package unnamed;

import android.graphics.Bitmap;

public class gu {
    public Bitmap a;
}
