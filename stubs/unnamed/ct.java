// Stand-in for the chat-head library's config: where heads start and how big they are.
package unnamed;

import android.content.Context;

public class ct {
    public final int x, y, size;

    public ct(Context context, int x, int y) {
        this.x = x;
        this.y = y;
        size = Math.round(56 * context.getResources().getDisplayMetrics().density);
    }
}
