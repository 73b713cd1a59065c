/*
 * Maps between view and bitmap coordinates for panning and zooming. The state is mZoom plus a pan
 * centre, with mPanX and mPanY as fractions of the bitmap, 0.5 being its centre. updateView turns
 * this state into mRectSrc, the bitmap region shown, and mRectDst, where it lands in the view.
 * Surface's draw thread passes both rects to drawBitmap, and translateX and translateY undo the
 * mapping for touches. initBitmap must run once the view has its size, since it divides by the
 * view's dimensions, and it resets the view through view100.
 */
package com.selrolor.selrolor.surface;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public final class PanZoomHelper {
    /**
     * These limits apply only in zoom(); view100 and fitToWindow set mZoom directly.
     */
    private static float ZOOM_MIN = 0.5f;
    private static float ZOOM_MAX = 10.0f;

    final Rect mRectSrc = new Rect();
    final Rect mRectDst = new Rect();
    final Point mBitmapSize = new Point();

    private final View mView;
    /**
     * The bitmap's width-to-height ratio divided by the view's ratio; above 1 means the bitmap is
     * relatively wider than the view.
     */
    private float mAspectRatio;
    /**
     * Pan centre as a fraction of bitmap width and height.
     */
    private float mPanX;
    private float mPanY;
    private float mZoom;

    PanZoomHelper(View view) {
        this.mView = view;
    }

    public float getZoom() {
        return this.mZoom;
    }

    private void updateView() {
        int viewWidth = this.mView.getWidth();
        int viewHeight = this.mView.getHeight();
        int bw = this.mBitmapSize.x;
        int bh = this.mBitmapSize.y;
        // zx and zy are view pixels per bitmap pixel on each axis.
        float zx = (getZoomX() * viewWidth) / bw;
        float zy = (getZoomY() * viewHeight) / bh;
        // The source rect is centred on the pan point and spans viewWidth/zx bitmap pixels across.
        this.mRectSrc.left = (int) (this.mPanX * bw - viewWidth / (zx * 2.0f));
        this.mRectSrc.top = (int) (this.mPanY * bh - viewHeight / (zy * 2.0f));
        this.mRectSrc.right = (int) (this.mRectSrc.left + viewWidth / zx);
        this.mRectSrc.bottom = (int) (this.mRectSrc.top + viewHeight / zy);
        this.mRectDst.left = 0;
        this.mRectDst.top = 0;
        this.mRectDst.right = viewWidth;
        this.mRectDst.bottom = viewHeight;
        // Parts of the source outside the bitmap are cut off, and the destination shrinks by the
        // same amount in view pixels, e.g. a 2000x1000 bitmap in a 1000x1000 view at zoom 1 gives
        // source top -500 and bottom 1500, so it is drawn into view rows 250 to 750.
        if (this.mRectSrc.left < 0) {
            this.mRectDst.left = (int) (this.mRectDst.left - this.mRectSrc.left * zx);
            this.mRectSrc.left = 0;
        }
        if (this.mRectSrc.right > bw) {
            this.mRectDst.right = (int) (this.mRectDst.right - (this.mRectSrc.right - bw) * zx);
            this.mRectSrc.right = bw;
        }
        if (this.mRectSrc.top < 0) {
            this.mRectDst.top = (int) (this.mRectDst.top - this.mRectSrc.top * zy);
            this.mRectSrc.top = 0;
        }
        if (this.mRectSrc.bottom > bh) {
            this.mRectDst.bottom = (int) (this.mRectDst.bottom - (this.mRectSrc.bottom - bh) * zy);
            this.mRectSrc.bottom = bh;
        }
    }

    private float getZoomY() {
        // min scales down the axis that would overflow, so at zoom 1 the whole bitmap fits; with
        // aspect 2, zoomX is 1 and zoomY is 0.5.
        return Math.min(this.mZoom, this.mZoom / this.mAspectRatio);
    }

    private float getZoomX() {
        return Math.min(this.mZoom, this.mZoom * this.mAspectRatio);
    }

    void initBitmap(Bitmap bitmap) {
        this.mBitmapSize.x = bitmap.getWidth();
        this.mBitmapSize.y = bitmap.getHeight();
        // Uses the view's size at call time and needs nonzero heights on both sides.
        this.mAspectRatio = ((float) this.mBitmapSize.x / this.mBitmapSize.y) / ((float) this.mView.getWidth() / this.mView.getHeight());
        view100();
    }

    public void zoom(float zoom, float offsetX, float offsetY) {
        float oldzX = getZoomX();
        float oldzY = getZoomY();
        this.mZoom = Math.min(ZOOM_MAX, Math.max(ZOOM_MIN, zoom));
        float newzX = getZoomX();
        float newzY = getZoomY();
        // Keeps the point under the offset fixed; e.g. when zoomX goes from 1 to 2 at offset 1,
        // mPanX moves from 0.5 to 0.75, so the visible span becomes 0.5 to 1.0 and the right edge
        // stays put.
        this.mPanX += (offsetX - 0.5f) * ((1.0f / oldzX) - (1.0f / newzX));
        this.mPanY += (offsetY - 0.5f) * ((1.0f / oldzY) - (1.0f / newzY));
        limitPan();
        updateView();
    }

    public void pan(float dx, float dy) {
        // Drag deltas are divided by zoom, so the same finger movement pans less when zoomed in.
        this.mPanX += dx / getZoomX();
        this.mPanY += dy / getZoomY();
        limitPan();
        updateView();
    }

    private void limitPan() {
        float zx = getZoomX();
        float zy = getZoomY();
        // At zoom 2 the limit is 0.5*(1/2)=0.25, so pan stays within 0.25 to 0.75; at zoom 1 or
        // lower it is 0 and pan stays at 0.5.
        float dx = getMaxPanDelta(zx);
        float dy = getMaxPanDelta(zy);
        float minx = 0.5f - dx;
        float maxx = 0.5f + dx;
        float miny = 0.5f - dy;
        float maxy = 0.5f + dy;
        this.mPanX = Math.min(maxx, Math.max(minx, this.mPanX));
        this.mPanY = Math.min(maxy, Math.max(miny, this.mPanY));
    }

    private float getMaxPanDelta(float zoom) {
        return Math.max(0.0f, 0.5f * ((zoom - 1.0f) / zoom));
    }

    float translateX(float x) {
        // The inverse of the draw mapping: dividing by zoomX and the view width and multiplying by
        // the bitmap width equals dividing by zx.
        return (x - this.mRectDst.left) / getZoomX() / this.mView.getWidth() * this.mBitmapSize.x + this.mRectSrc.left;
    }

    float translateY(float y) {
        return (y - this.mRectDst.top) / getZoomY() / this.mView.getHeight() * this.mBitmapSize.y + this.mRectSrc.top;
    }

    public void fitToWindow() {
        // Zoom 1 and a centred pan show the whole bitmap, through the min in getZoomX and
        // getZoomY.
        this.mPanY = 0.5f;
        this.mPanX = 0.5f;
        this.mZoom = 1.0f;
        updateView();
    }

    public void view100() {
        this.mPanX = 0.5f;
        this.mPanY = 0.5f;
        // The larger of the bitmap-to-view ratios per side, e.g. 2000x1000 in 1000x1000 gives 2, so
        // zx = 2*1000/2000 = 1 and zy = 1*1000/1000 = 1, one bitmap pixel per view pixel.
        this.mZoom = Math.max((float) this.mBitmapSize.x / this.mView.getWidth(), (float) this.mBitmapSize.y / this.mView.getHeight());
        updateView();
    }
}
