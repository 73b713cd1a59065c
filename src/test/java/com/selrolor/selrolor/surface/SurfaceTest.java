/*
 * Drives the app under Robolectric and checks, through the Surface, canvas sizing from
 * preferences, where strokes land, pan and zoom mapping, picture loading, undo and redo, writing
 * and reading a history state, and the draw thread's life. Each test starts from an empty history
 * queue and a fresh activity; stop tears down any activity still alive.
 */
package com.selrolor.selrolor.surface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.selrolor.selrolor.Sketcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Starts the app through its launcher intent, then reports the surface as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class SurfaceTest {
    private ActivityController<Sketcher> mActivity;
    private Surface mSurface;

    @Before
    public void start() {
        // The queue is static, so without clearing it, one test's states would carry into the next
        // and throw off the undo counts.
        HistoryHelper.QUEUE.clear();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selrolor.selrolor");
        mActivity = Robolectric.buildActivity(Sketcher.class, launch).setup();
        // Runs the work posted to the main looper, so the content view is in place before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = mActivity.get().findViewById(android.R.id.content);
        // The Surface is the view Sketcher sets as its content, so it is the first child of the
        // content frame.
        mSurface = (Surface) content.getChildAt(0);
    }

    @After
    public void stop() {
        // Some tests destroy the activity themselves, and a second destroy is skipped.
        if (!mActivity.get().isDestroyed()) {
            mActivity.pause().stop().destroy();
        }
    }

    /**
     * The holder callbacks are called by hand here, with the view's own width and height; the
     * tests do this before they use the bitmap.
     */
    private void reportSurface() {
        mSurface.surfaceCreated(mSurface.getHolder());
        mSurface.surfaceChanged(mSurface.getHolder(), 0, mSurface.getWidth(), mSurface.getHeight());
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the last argument is the meta state, 0 for no
        // modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        mSurface.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The move is what draws, since in Controller a down only starts a stroke; the up then closes
     * it.
     */
    private void stroke(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private int countNotWhite(Bitmap b) {
        return (int) dots(b)[2];
    }

    /** Mean x and y of the pixels that are not white, and their count. */
    private float[] dots(Bitmap b) {
        float sx = 0, sy = 0;
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                if (b.getPixel(x, y) != Color.WHITE) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        // With no pixels that are not white, n is 0, so both means are NaN (0/0 in float) while
        // the count stays 0.
        return new float[]{sx / n, sy / n, n};
    }

    @Test
    public void startShowsWhiteCanvasOfViewSize() {
        reportSurface();
        Bitmap b = mSurface.getBitmap();
        assertTrue(mSurface.getWidth() > 0);
        assertEquals(mSurface.getWidth(), b.getWidth());
        assertEquals(mSurface.getHeight(), b.getHeight());
        assertEquals(0, countNotWhite(b));
        assertNotNull(mSurface.getHistory().getCurrentState());
        assertNotEquals(Thread.State.NEW, mSurface.getDrawThread().getState());
    }

    @Test
    public void canvasSizeComesFromPreferences() {
        // Sizes are written width x height; with no orientation lock the portrait size is used
        // first.
        Sketcher.prefs.edit().putString("canvas_size_port", "300x200")
                .putString("canvas_size_land", "500x100").commit();
        reportSurface();
        assertEquals(300, mSurface.getBitmap().getWidth());
        assertEquals(200, mSurface.getBitmap().getHeight());

        Sketcher.prefs.edit().putString("orientation_lock", "LAND").commit();
        // clear builds the canvas again from the preferences, and the old state stays reachable by
        // undo.
        mSurface.clear();
        assertEquals(500, mSurface.getBitmap().getWidth());
        assertEquals(100, mSurface.getBitmap().getHeight());
        assertTrue(HistoryHelper.QUEUE.isPrevAvailable());

        // An oversized request must not fail: the canvas falls back to the view's size and stays
        // white.
        Sketcher.prefs.edit().putString("canvas_size_land", "100000x100000").commit();
        mSurface.clear();
        assertEquals(mSurface.getWidth(), mSurface.getBitmap().getWidth());
        assertEquals(mSurface.getHeight(), mSurface.getBitmap().getHeight());
        assertEquals(0, countNotWhite(mSurface.getBitmap()));
    }

    @Test
    public void strokeSplattersDotsOfPaintColourAroundTouch() {
        reportSurface();
        Paint red = new Paint();
        red.setColor(Color.RED);
        mSurface.setPaint(red);
        stroke(160, 200);
        Bitmap b = mSurface.getBitmap();
        assertTrue(countNotWhite(b) > 20);
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                int c = b.getPixel(x, y);
                if (c != Color.WHITE) {
                    // Dots may spread, but they all stay less than 120 pixels from the touch.
                    assertTrue(Math.hypot(x - 160, y - 200) < 120);
                    assertEquals(255, Color.red(c));
                    assertTrue(Color.green(c) < 255 && Color.green(c) == Color.blue(c));
                }
            }
        }
    }

    @Test
    public void zoomAndPanMapTouchesAndAreHeld() {
        reportSurface();
        PanZoomHelper pz = mSurface.getPanZoomHelper();
        int w = mSurface.getWidth(), h = mSurface.getHeight();
        // Zooming by 2 about the centre shows the middle half, whose left edge is w/4; a touch at
        // view x w/4 maps to w/4 + (w/4)/2 = 3w/8 in the bitmap, and the same for y. The 12 pixels
        // of slack allow for the splatter.
        pz.zoom(2, 0.5f, 0.5f);
        stroke(w / 4f, h / 4f);
        float[] centre = dots(mSurface.getBitmap());
        assertEquals(3 * w / 8f, centre[0], 12);
        assertEquals(3 * h / 8f, centre[1], 12);

        // Panning past the edge is held at the border: the half-size source window ends at the
        // bitmap's right and bottom, then at its left and top.
        pz.pan(10, 10);
        assertEquals(w, pz.mRectSrc.right);
        assertEquals(h, pz.mRectSrc.bottom);
        assertEquals(w / 2, pz.mRectSrc.width(), 1);
        pz.pan(-10, -10);
        assertEquals(0, pz.mRectSrc.left);
        assertEquals(0, pz.mRectSrc.top);

        // However large or small the factor asked for, zoom stays between 0.5 and 10.
        pz.zoom(50, 0.5f, 0.5f);
        assertEquals(10, pz.getZoom(), 0);
        pz.zoom(0.1f, 0.5f, 0.5f);
        assertEquals(0.5f, pz.getZoom(), 0);
        // Below zoom 1 the picture is smaller than the view, so the destination is narrower than
        // the view.
        assertTrue(pz.mRectDst.width() < w);
        // fitToWindow goes back to zoom 1, with source and destination spanning the full width.
        pz.fitToWindow();
        assertEquals(1, pz.getZoom(), 0);
        assertEquals(0, pz.mRectSrc.left);
        assertEquals(w, pz.mRectSrc.right);
        assertEquals(w, pz.mRectDst.right);
    }

    @Test
    public void loadedPictureIsShownAtItsSize() {
        reportSurface();
        Bitmap picture = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        mSurface.loadBitmap(picture);
        assertEquals(50, mSurface.getBitmap().getWidth());
        assertEquals(40, mSurface.getBitmap().getHeight());
        assertEquals(Color.BLUE, mSurface.getBitmap().getPixel(25, 20));
        // Actual size: one picture pixel per view pixel, though its aspect differs from the view's.
        assertEquals(50, mSurface.getPanZoomHelper().mRectDst.width(), 1);
        assertEquals(40, mSurface.getPanZoomHelper().mRectDst.height(), 1);
    }

    @Test
    public void undoAndRedoBringPixelsBack() {
        reportSurface();
        HistoryHelper history = mSurface.getHistory();
        // The start state is the only one, so undo has nowhere to go and the canvas stays white.
        history.undo();
        assertEquals(0, countNotWhite(mSurface.getBitmap()));

        stroke(160, 200);
        // A copy is taken because the surface's bitmap is changed in place by undo.
        Bitmap drawn = mSurface.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(countNotWhite(drawn) > 0);
        history.undo();
        assertEquals(0, countNotWhite(mSurface.getBitmap()));
        history.redo();
        assertTrue(drawn.sameAs(mSurface.getBitmap()));

        // A stroke after an undo drops the undone state, so nothing is left for redo.
        history.undo();
        stroke(100, 100);
        assertFalse(HistoryHelper.QUEUE.isNextAvailable());

        // Each stroke pushes a state; after these 15, 12 undos means 13 states are kept, the
        // oldest having been overwritten.
        for (int i = 0; i < 15; i++) {
            stroke(100, 100);
        }
        int undos = 0;
        while (HistoryHelper.QUEUE.isPrevAvailable()) {
            history.undo();
            undos++;
        }
        assertEquals(12, undos);

        // After clear there is no current state, and undo and redo must then return without
        // throwing.
        history.clear();
        assertNull(history.getCurrentState());
        history.undo();
        history.redo();
    }

    @Test
    public void stateWrittenAndReadBackIsShownAgain() throws Exception {
        reportSurface();
        Bitmap picture = Bitmap.createBitmap(33, 21, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        // The odd size and the single red corner pixel show up rows or columns that are lost or
        // shifted on the way.
        picture.setPixel(32, 20, Color.RED);
        mSurface.loadBitmap(picture);
        // Makes the loaded picture the current state, which is written out below.
        mSurface.getHistory().saveState();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        mSurface.getHistory().getCurrentState().writeExternal(out);
        out.close();
        // readExternal fills a state made with the no-argument constructor, as Externalizable
        // reading does.
        HistoryState read = new HistoryState();
        read.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        // Clearing first means the picture seen afterwards can only come from putState.
        mSurface.clear();
        mSurface.getHistory().putState(read);
        assertSame(read, mSurface.getHistory().getCurrentState());
        assertTrue(picture.sameAs(mSurface.getBitmap()));

        bytes.reset();
        out = new ObjectOutputStream(bytes);
        // A stream holding only the version number 1 must be refused with exactly this message.
        out.writeLong(1L);
        out.close();
        try {
            new HistoryState().readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            fail();
        } catch (IOException e) {
            assertEquals("Invalid object version", e.getMessage());
        }
    }

    private Thread pausedDrawThread() throws InterruptedException {
        // Pausing before the surface is reported leaves the draw thread started but paused; after
        // 300 ms it must still be alive.
        mActivity.pause();
        reportSurface();
        Thread thread = mSurface.getDrawThread();
        Thread.sleep(300);
        assertTrue(thread.isAlive());
        return thread;
    }

    @Test
    public void pausedDrawThreadWaitsUntilResumed() throws Exception {
        Thread thread = pausedDrawThread();
        // Under Robolectric lockCanvas gives no canvas, so a resumed thread runs on to its end.
        mActivity.resume();
        // join waits at most 2 seconds, so a thread that never ends fails the test instead of
        // hanging it.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void destroyEndsDrawThread() throws Exception {
        Thread thread = pausedDrawThread();
        mActivity.stop().destroy();
        // No join here: the destroy call must already have ended the thread by the time it
        // returns.
        assertFalse(thread.isAlive());
    }
}
