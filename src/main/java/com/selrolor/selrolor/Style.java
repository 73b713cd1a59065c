/*
 * A style gets strokeStart once, then stroke calls that draw onto the canvas, and it can write its
 * state into a HistoryState and read it back.
 */
package com.selrolor.selrolor;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.selrolor.selrolor.surface.HistoryState;

import java.util.Random;

/**
 * A way of putting strokes on the canvas. RAND is shared by all styles.
 */
public interface Style {
    Random RAND = new Random();

    void strokeStart(float x, float y);

    void stroke(Canvas canvas, float x, float y);

    void saveState(HistoryState hs);

    void restoreState(HistoryState hs);

    void draw(Canvas canvas);

    void setPaint(Paint paint);

    void setPaintEraserPaint(Paint eraserPaint);
}
