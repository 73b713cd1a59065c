/*
 * A SurfaceView that owns the drawing bitmap and links the Controller, which draws into drawArea,
 * with HistoryHelper and PanZoomHelper. Touch coordinates are turned into bitmap coordinates
 * before they reach the controller, and each ACTION_UP first saves a history snapshot. A
 * DrawThread repeatedly lets the controller draw, then copies the visible bitmap region onto the
 * surface. The bitmap is first made in surfaceChanged, sized from stored canvas preferences or
 * from the view. Every new bitmap passes through setBitmap, so the canvas, history and pan helper
 * always refer to the same one.
 */
package com.selrolor.selrolor.surface;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selrolor.selrolor.Controller;
import com.selrolor.selrolor.RetryOnOutOfMemory;
import com.selrolor.selrolor.Settings;
import com.selrolor.selrolor.Sketcher;
import com.selrolor.selrolor.Style;

public final class Surface extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Bitmap filtering smooths the scaled copy onto the screen; loadBitmap uses the same paint.
     */
    final Paint PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);

    private DrawThread drawThread;
    private final HistoryHelper historyHelper = new HistoryHelper(this);
    final PanZoomHelper panHelper = new PanZoomHelper(this);
    private final Canvas drawArea = new Canvas();
    /**
     * The controller draws through drawArea, which setBitmap points at mBitmap.
     */
    final Controller controller = new Controller(drawArea);

    /**
     * Decides whether getDrawThread starts a new thread at once or leaves that to surfaceCreated.
     */
    private boolean isSurfaceCreated = false;
    int backgroundColor = Color.WHITE;

    Bitmap mBitmap;

    public Surface(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        setFocusable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                // The snapshot is taken before the controller receives the up event.
                getHistory().saveState();
                break;
            }
        }
        // Touches are in view pixels; the controller gets bitmap coordinates.
        float x = panHelper.translateX(event.getX());
        float y = panHelper.translateY(event.getY());
        return controller.onTouch(event.getAction(), x, y);
    }

    public void setStyle(Style ts) {
        controller.setStyle(ts);
    }

    public DrawThread getDrawThread() {
        // Made lazily; it starts only if the surface already exists, and otherwise surfaceCreated
        // starts it.
        if (drawThread == null) {
            drawThread = new DrawThread();
            if (isSurfaceCreated) {
                drawThread.start();
            }
        }
        return drawThread;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Later changes keep the bitmap and only recompute pan and zoom for the new view size.
        if (mBitmap != null) {
            panHelper.initBitmap(mBitmap);
        } else {
            newBitmapRespectPrefs(width, height);
        }
    }

    private void newBitmapRespectPrefs(int defaultWidth, int defaultHeight) {
        // restore saved sizes
        final SharedPreferences sp = Settings.getPreferences();
        // Stored as "WxH", e.g. "800x600" gives w=800 and h=600.
        String cPort = sp.getString("canvas_size_port", "");
        String cLand = sp.getString("canvas_size_land", "");
        // The portrait size applies only when orientation_lock is "PORT" or unset; the landscape
        // branch needs "LAND" or unset.
        if (cPort.length() > 0 && "PORT".equals(Sketcher.prefs.getString("orientation_lock", "PORT"))) {
            String[] tmp = cPort.split("x");
            int h = Integer.parseInt(tmp[1]), w = Integer.parseInt(tmp[0]);
            try {
                newBitmap(w, h);
            } catch (OutOfMemoryError e) {
                newBitmap(defaultWidth, defaultHeight);
            }
        } else {
            if (cLand.length() > 0 && "LAND".equals(Sketcher.prefs.getString("orientation_lock", "LAND"))) {
                String[] tmp = cLand.split("x");
                int h = Integer.parseInt(tmp[1]), w = Integer.parseInt(tmp[0]);
                try {
                    newBitmap(w, h);
                } catch (OutOfMemoryError e) {
                    newBitmap(defaultWidth, defaultHeight);
                }
            } else {
                newBitmap(defaultWidth, defaultHeight);
            }
        }
        // A fresh canvas starts white and becomes a history entry.
        mBitmap.eraseColor(Color.WHITE);
        historyHelper.saveState();
    }


    void newBitmap(int width, int height) {
        // A bitmap of the same size is kept as it is; either way the controller is cleared.
        if (mBitmap == null || width != mBitmap.getWidth() || height != mBitmap.getHeight()) {
            final int w = width, h = height;
            new RetryOnOutOfMemory() {
                @Override
                public void memoryConsumingOperation() throws OutOfMemoryError {
                    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    setBitmap(b);
                }
            }.runNoException();
        }
        controller.clear();
    }

    public void loadBitmap(Bitmap bitmap) {
        newBitmap(bitmap.getWidth(), bitmap.getHeight());
        // Drawn at the origin onto a bitmap of exactly its size.
        drawArea.drawBitmap(bitmap, 0, 0, PAINT);
    }

    private void setBitmap(Bitmap b) {
        mBitmap = b;
        if (mBitmap != null) {
            // Gives the canvas, history and pan helper the same bitmap.
            drawArea.setBitmap(mBitmap);
            historyHelper.initBitmap(mBitmap);
            panHelper.initBitmap(mBitmap);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Starting a thread twice throws IllegalThreadStateException; it is ignored, so the
            // thread already running stays.
            getDrawThread().start();
        } catch (IllegalThreadStateException e) {
        }
        isSurfaceCreated = true;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceCreated = false;
    }

    public void destroy() {
        DrawThread dt = getDrawThread();
        dt.stopDrawing();
        // Retries join after each interrupt until the thread has really ended.
        for (; ; ) {
            try {
                dt.join();
                break;
            } catch (InterruptedException e) {
            }
        }
        // The next getDrawThread builds a new thread, and the null bitmap makes surfaceChanged
        // create a new one.
        drawThread = null;
        mBitmap = null;
        Log.d("Sketch n Draw", "Surface destroyed");
    }

    public void clear() {
        // A new white bitmap at the view's size or the stored size, pushed as a history entry.
        newBitmapRespectPrefs(this.getWidth(), this.getHeight());
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setPaint(Paint paint) {
        this.controller.setPaint(paint);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only stores the colour; the view's own background is not changed.
        this.backgroundColor = color;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public Paint getPaint() {
        return this.controller.getPaint();
    }

    public HistoryHelper getHistory() {
        return historyHelper;
    }

    public PanZoomHelper getPanZoomHelper() {
        return panHelper;
    }

    public final class DrawThread extends Thread {
        /**
         * Volatile because other threads write them while run polls them.
         */
        private volatile boolean mRun = true;
        private volatile boolean mPause = false;

        public void run() {
            // Drawing needs mBitmap, so the loop waits for it, checking every 100 ms.
            waitForBitmap();
            SurfaceHolder surfaceHolder = getHolder();
            Canvas canvas = null;
            while (mRun) {
                try {
                    while (mRun && mPause) {
                        // While paused it polls every 100 ms and does not lock the canvas.
                        Thread.sleep(100);
                    }
                    canvas = surfaceHolder.lockCanvas();
                    // A null canvas means the surface is gone, and the thread ends.
                    if (canvas == null)
                        break;
                    synchronized (surfaceHolder) {
                        // The controller draws into the bitmap, then the frame is filled grey and
                        // the visible region is copied through the pan helper's rects.
                        controller.draw();
                        canvas.drawColor(Color.LTGRAY);
                        canvas.drawBitmap(mBitmap, panHelper.mRectSrc, panHelper.mRectDst, PAINT);
                    }
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                } finally {
                    // In finally, so a locked canvas is posted even after an interrupt.
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }

        private void waitForBitmap() {
            while (mBitmap == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void stopDrawing() {
            this.mRun = false;
        }

        public void pauseDrawing() {
            mPause = true;
        }

        public void resumeDrawing() {
            mPause = false;
        }

    }
}
