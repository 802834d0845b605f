// Stand-in for the alert-dialog library's builder (obfuscated name kept), on android.app.AlertDialog.
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

public class v40 {

    private final Activity activity;
    private String title, message, positive, negative;
    private int titleColor, textColor, buttonColor;
    private boolean cancelable = true;
    private w40 onPositive, onNegative;

    public v40(Activity activity) {
        this.activity = activity;
    }

    public void d(String title) {
        this.title = title;
    }

    public void a(String message) {
        this.message = message;
    }

    // Title colour.
    public void b(int colour) {
        titleColor = colour;
    }

    // Button text colour.
    public void c(int colour) {
        textColor = colour;
    }

    // Button background colour.
    public void a(int colour) {
        buttonColor = colour;
    }

    public void c(String text) {
        positive = text;
    }

    public void b(String text) {
        negative = text;
    }

    public void a(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void b(w40 listener) {
        onPositive = listener;
    }

    public void a(w40 listener) {
        onNegative = listener;
    }

    public void a() {
        SpannableString coloured = new SpannableString(title);
        coloured.setSpan(new ForegroundColorSpan(titleColor), 0, title.length(), 0);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(coloured)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, (d, w) -> onPositive.a())
                .setNegativeButton(negative, (d, w) -> onNegative.a())
                .show();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button b = dialog.getButton(which);
            b.setTextColor(textColor);
            b.setBackgroundColor(buttonColor);
        }
    }
}
