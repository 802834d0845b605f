// Stand-in for the SuperNova emoji library's emoji keyboard (obfuscated name kept): the button toggles a row of emoji.
package unnamed;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class b30 {

    private static final String[] EMOJI = {"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE22",
            "\uD83D\uDC4D", "\u2764", "\uD83D\uDE4F"};

    private final View root;
    private final ImageView button;
    private final LinearLayout panel;

    public b30(Context context, View root, EmojiconEditText edit, ImageView button) {
        this.root = root;
        this.button = button;
        panel = new LinearLayout(context);
        panel.setTag("emoji_panel");
        panel.setBackgroundColor(0xFFEEEEEE);
        for (String e : EMOJI) {
            TextView t = new TextView(context);
            t.setText(e);
            t.setTag("emoji");
            t.setTextSize(24);
            t.setPadding(12, 8, 12, 8);
            t.setOnClickListener(v -> {
                Editable text = edit.getText();
                int start = Math.max(0, Math.min(edit.getSelectionStart(), edit.getSelectionEnd()));
                int end = Math.max(edit.getSelectionStart(), edit.getSelectionEnd());
                text.replace(start, Math.max(start, end), e);
                edit.setSelection(start + e.length());
            });
            panel.addView(t);
        }
    }

    // The panel goes below the input: at the end of root if it is a LinearLayout, else right after root in its parent.
    public void a() {
        button.setOnClickListener(v -> {
            ViewGroup box = (ViewGroup) (root instanceof LinearLayout ? root : root.getParent());
            if (panel.getParent() != null) {
                box.removeView(panel);
            } else {
                box.addView(panel, box == root ? -1 : box.indexOfChild(root) + 1,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        });
    }
}
