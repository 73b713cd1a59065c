/*
 * Turns touch actions into calls on the style: a down starts a stroke, a move draws onto the
 * shared canvas only while a stroke is open, and an up closes it. The paint is kept here and
 * handed to every style that is set, so setStyle must come before the first touch or draw.
 */
package com.selrolor.selrolor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * Hands the touches, already in bitmap coordinates, to the style, which strokes onto the canvas.
 */
public class Controller {
    private final Canvas mCanvas;
    private Style mStyle;
    private Paint mPaint = new Paint();
    private boolean mStroking = false;

    public Controller(Canvas canvas) {
        this.mCanvas = canvas;
    }

    /**
     * Always returns true, whatever the action; any action other than down, move or up changes
     * nothing.
     */
    public boolean onTouch(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mStyle.strokeStart(x, y);
                mStroking = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mStroking) {
                    mStyle.stroke(mCanvas, x, y);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                mStroking = false;
                break;
            }
        }
        return true;
    }

    public void draw() {
        mStyle.draw(mCanvas);
    }

    public void setStyle(Style style) {
        this.mStyle = style;
        this.mStyle.setPaint(mPaint);
    }

    public void setPaint(Paint paint) {
        this.mPaint = paint;
        if (mStyle != null) {
            mStyle.setPaint(paint);
        }
    }

    public Paint getPaint() {
        return this.mPaint;
    }

    /**
     * Only drops the open stroke, so a move after clear draws nothing until the next down, and the
     * canvas is left as it is.
     */
    public void clear() {
        mStroking = false;
    }
}
