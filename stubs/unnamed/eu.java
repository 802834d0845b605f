// Stand-in for the chat-head library's manager: adds, finds, refreshes and removes heads in the overlay
// window and shows the chat view of one head at a time.
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class eu<T> {
    final Context context;
    final fu window;
    // Holds the open chat view, below its head where it fits; the adapter adds the view here.
    public final FrameLayout container;
    final List<ot> heads = new ArrayList<>();
    ct config;
    xt<T> adapter;
    ut listener;
    pt arrangement;
    ot open;

    public eu(Context context, fu window) {
        this.context = context;
        this.window = window;
        container = new FrameLayout(context);
        window.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void a(ct config) {
        this.config = config;
    }

    public void a(xt<T> adapter) {
        this.adapter = adapter;
    }

    public void a(ut listener) {
        this.listener = listener;
    }

    public void a(Class<? extends pt> type, Bundle extras) throws ReflectiveOperationException {
        pt old = arrangement;
        arrangement = type.getDeclaredConstructor().newInstance();
        for (int i = 0; i < heads.size(); i++) {
            arrangement.a(heads.get(i), i, config);
        }
        listener.a(old, arrangement);
    }

    public pt o() {
        return arrangement;
    }

    public ot a(T key, boolean sticky, boolean animated) {
        if (heads.isEmpty()) {
            window.show();
        }
        ot head = new ot(this, key, config.size);
        head.setImageDrawable(adapter.a(key));
        arrangement.a(head, heads.size(), config);
        heads.add(head);
        window.addView(head);
        return head;
    }

    public ot b(T key) {
        for (ot head : heads) {
            if (head.key.equals(key)) {
                return head;
            }
        }
        return null;
    }

    // Reloads the icon of the key's head.
    public void a(T key) {
        ot head = b(key);
        if (head != null) {
            head.setImageDrawable(adapter.a(key));
        }
    }

    public List<ot> d() {
        return heads;
    }

    // Closes the open chat view.
    public void c(boolean animated) {
        if (open == null) {
            return;
        }
        ot head = open;
        open = null;
        adapter.a((T) head.key, head, container);
        container.removeAllViews();
        window.open(false);
    }

    // Removes the key's head; the window leaves the screen with the last head.
    public void e(T key) {
        ot head = b(key);
        if (head == null) {
            return;
        }
        if (head == open) {
            c(false);
        }
        heads.remove(head);
        window.removeView(head);
        adapter.b(key, head, container);
        if (heads.isEmpty()) {
            window.hide();
        }
        listener.a(key, true);
    }

    // A tap on a head: closes its chat view if open, otherwise opens it (closing any other first).
    void toggle(ot head) {
        boolean wasOpen = head == open;
        c(false);
        if (wasOpen) {
            return;
        }
        open = head;
        window.open(true);
        adapter.c((T) head.key, head, container);
        // Just below the head, or higher where the view would run past the bottom of the window.
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        container.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) container.getLayoutParams();
        p.topMargin = Math.max(0, Math.min((int) head.spring.y + head.getLayoutParams().height,
                screen.heightPixels - container.getMeasuredHeight()));
        container.setLayoutParams(p);
        listener.a(head.key);
    }
}
