// Stand-in for the letter-avatar library's drawable builder (obfuscated name kept): a coloured circle with a white letter.
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

public class zk {

    public static zk a() {
        return new zk();
    }

    public Drawable a(String letter, int colour) {
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        ShapeDrawable d = new ShapeDrawable(new OvalShape()) {
            @Override
            protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
                super.onDraw(shape, canvas, paint);
                // The canvas is already moved to the bounds' top left.
                float w = getBounds().width(), h = getBounds().height();
                text.setTextSize(h / 2);
                canvas.drawText(letter, w / 2, h / 2 - (text.descent() + text.ascent()) / 2, text);
            }
        };
        d.getPaint().setColor(colour);
        d.setIntrinsicWidth(96);
        d.setIntrinsicHeight(96);
        return d;
    }
}
