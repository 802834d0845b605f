// Stand-in for the chat-head library's head icon: round photo or letter, border ring and badge.
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class hu extends Drawable {
    public Bitmap photo;
    public nu letter;
    public pu badge;
    public int borderColour, borderWidth;
    int alpha = 255;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void a(Bitmap photo) {
        this.photo = photo;
    }

    public void a(Object[] parts) {
        letter = (nu) parts[0];
    }

    public void a(pu badge) {
        this.badge = badge;
    }

    public void a(int borderColour, int borderWidth) {
        this.borderColour = borderColour;
        this.borderWidth = borderWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float r = Math.min(b.width(), b.height()) / 2f, x = b.exactCenterX(), y = b.exactCenterY();
        int save = canvas.saveLayerAlpha(new RectF(b), alpha);
        if (photo != null) {
            // Scales the photo to cover the circle, centred.
            float s = 2 * r / Math.min(photo.getWidth(), photo.getHeight());
            Matrix m = new Matrix();
            m.setScale(s, s);
            m.postTranslate(x - photo.getWidth() * s / 2, y - photo.getHeight() * s / 2);
            BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(m);
            paint.setShader(shader);
        } else {
            paint.setColor(letter == null ? Color.GRAY : letter.colour);
        }
        canvas.drawCircle(x, y, r, paint);
        paint.setShader(null);
        if (photo == null && letter != null) {
            text(canvas, letter.text, x, y, r, Color.WHITE);
        }
        if (borderWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColour);
            canvas.drawCircle(x, y, r - borderWidth / 2f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (badge != null) {
            float br = b.width() * badge.size / 1000f, bx = x + r - br, by = y - r + br;
            paint.setColor(badge.backgroundColour);
            canvas.drawCircle(bx, by, br, paint);
            text(canvas, badge.text, bx, by, br * 1.2f, badge.textColour);
        }
        canvas.restoreToCount(save);
    }

    void text(Canvas canvas, String s, float x, float y, float size, int colour) {
        paint.setColor(colour);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(s, x, y - (paint.descent() + paint.ascent()) / 2, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return 150;
    }

    @Override
    public int getIntrinsicHeight() {
        return 150;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
