// Stand-in for the Pikolo library's HSLColorPicker view: a horizontal hue strip; touching it picks that hue.
package com.madrapps.pikolo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.k10;

public class HSLColorPicker extends View {

    private final Paint strip = new Paint();
    private final Paint marker = new Paint();
    private int color = Color.RED;
    private k10 listener;

    public HSLColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(6);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setColorSelectionListener(k10 listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int[] hues = new int[7];
        for (int i = 0; i < 7; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
        strip.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), strip);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float x = hsv[0] / 360f * getWidth();
        canvas.drawRect(x - 6, 3, x + 6, getHeight() - 3, marker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float hue = Math.max(0f, Math.min(1f, event.getX() / getWidth())) * 360f;
        setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
        if (listener != null) {
            listener.a(color);
        }
        return true;
    }
}
