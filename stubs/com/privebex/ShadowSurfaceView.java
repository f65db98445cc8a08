/*
 * Unlike Android, posting a canvas here only counts it, and setFixedSize, setFormat,
 * setKeepScreenOn and setType are ignored, so the bitmap always follows the view's size.
 */
package com.privebex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

/**
 * Stand-in for the device's display surface behind a SurfaceView. The surface exists while the
 * view is attached to a window; a locked canvas draws on a screen bitmap the size of the view,
 * which stays readable as {@link #screen}. {@link #posts} counts the canvases posted.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceView extends ShadowView {
  private Holder holder;
  Bitmap screen;
  int posts;

  @Implementation
  protected SurfaceHolder getHolder() {
    if (holder == null) {
      holder = new Holder();
      realView.addOnAttachStateChangeListener(holder);
    }
    return holder;
  }

  private class Holder implements SurfaceHolder, View.OnAttachStateChangeListener {
    private final List<Callback> callbacks = new ArrayList<>();
    private Surface surface;

    @Override
    public void onViewAttachedToWindow(View view) {
      // The surface comes from a 1x1 ImageReader, not a buffer the size of the view.
      surface = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 1).getSurface();
      for (Callback callback : callbacks) callback.surfaceCreated(this);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
      for (Callback callback : callbacks) callback.surfaceDestroyed(this);
      surface.release();
    }

    @Override
    public Canvas lockCanvas() {
      Rect frame = getSurfaceFrame();
      if (frame.isEmpty()) return new Canvas();
      if (screen == null || screen.getWidth() != frame.width() || screen.getHeight() != frame.height()) {
        screen = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
      }
      return new Canvas(screen);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
      return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
      posts++;
    }

    @Override
    public Rect getSurfaceFrame() {
      return new Rect(0, 0, realView.getWidth(), realView.getHeight());
    }

    @Override
    public Surface getSurface() {
      return surface;
    }

    @Override
    public void addCallback(Callback callback) {
      callbacks.add(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
      callbacks.remove(callback);
    }

    @Override
    public boolean isCreating() {
      return false;
    }

    @Override
    public void setType(int type) {}

    @Override
    public void setFixedSize(int width, int height) {}

    @Override
    public void setSizeFromLayout() {}

    @Override
    public void setFormat(int format) {}

    @Override
    public void setKeepScreenOn(boolean screenOn) {}
  }
}
