/*
 * Sprays an airbrush-like pattern: each stroke call scatters up to SPLAT_VECTORS one-pixel circles
 * around the touch point by projecting random direction vectors, tilted and rotated, onto a plane
 * at a depth derived from distance. setPaint must run before stroke supplies a Paint. The history
 * and draw hooks do nothing because dots go straight onto the canvas.
 */
package com.selrolor.selrolor.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.selrolor.selrolor.Style;
import com.selrolor.selrolor.surface.HistoryState;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

class PaintStyle implements Style {
    private int SPLAT_VECTORS = 100;
    private Paint paint = null;
    float distance;
    float tilt;
    float orientation;

    private float prevX, prevY;

    @Override
    public void strokeStart(float x, float y) {
        this.prevX = x;
        this.prevY = y;
    }

    @Override
    public void stroke(Canvas canvas, float x, float y) {
        final float TRANS = 2;
        final double R_T = .2;

        double dcosx, dcosy, dcosz, sphi, cphi;
        float hcosx, hcosy, hcosz, h, d;

        //compute pseudocursor
        d = TRANS * distance + 100;
        // When the tilt is near 90 degrees, cos(tilt) falls below .05, and the whole call draws
        // nothing.
        hcosz = (float) cos(tilt);

        if (hcosz < .05) // avoid highly oblique splats
            return;

        // h is the slant length to the plane, and hcosx/hcosy shift the spray centre. With tilt 0
        // both are 0, so dots centre on (x, y).
        h = d / hcosz;
        hcosx = (float) (sin(orientation) * sin(tilt)) * h;
        hcosy = (float) (-cos(orientation) * sin(tilt)) * h;

        for (int i = 0; i < SPLAT_VECTORS; i++) {
            //compute random vector
            dcosz = 1;
            sphi = RAND.nextDouble() * PI * 2;
            // A Gaussian with spread R_T sets the radial jitter, and sphi picks a uniform angle
            // around it.
            cphi = RAND.nextGaussian() * R_T;
            dcosx = cos(sphi) * cphi;
            dcosy = sin(sphi) * cphi;

            //rotate by tilt
            double dcosy1 = dcosy * cos(tilt) - dcosz * sin(tilt);
            double dcosz1 = dcosy * sin(tilt) + dcosz * cos(tilt);
            dcosy = dcosy1;
            dcosz = dcosz1;

            //rotate by orientation
            double dcosx2 = dcosx * cos(orientation) - dcosy * sin(orientation);
            double dcosy2 = dcosx * sin(orientation) + dcosy * cos(orientation);
            dcosx = dcosx2;
            dcosy = dcosy2;

            // After rotation, vectors nearly parallel to the plane are dropped, so fewer than
            // SPLAT_VECTORS dots may be drawn.
            if (dcosz < .05) // avoid highly oblique splats
                continue;

            //compute random splat and stroke it
            float pd = (float) (d / dcosz);
            float dx = (float) (pd * dcosx);
            float dy = (float) (pd * dcosy);
            prevX = dx;
            prevY = dy;

            canvas.drawCircle(dx + x - hcosx, dy + y - hcosy, 1, paint);
        }

        prevX = x;
        prevY = y;
    }

    @Override
    public void saveState(HistoryState hs){
        // stub
    }

    @Override
    public void restoreState(HistoryState hs){
        // stub
    }

    @Override
    public void draw(Canvas canvas) {
        // stroking on this object is already on the canvas
    }

    @Override
    public void setPaint(Paint paint) {
        this.paint = paint;
        // This modifies the passed Paint object itself, so the caller sees antialiasing and STROKE
        // style on it too.
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void setPaintEraserPaint(Paint eraserPaint) {
    }
}
