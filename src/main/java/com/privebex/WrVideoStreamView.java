package com.privebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows frames from one engine, posted on the EventBus. It is registered only while its surface
 * exists, so frames arriving with no surface are never delivered here.
 */
public class WrVideoStreamView extends SurfaceView implements SurfaceHolder.Callback {
  private static final String TAG = "WrVideoStreamView";

  private String engineIdToListenTo = null;

  private Bitmap bitmap = null;

  private VideoTransform videoTransform = null;

  public WrVideoStreamView(Context context) {
    super(context);
    Log.i(TAG, "ctor(Context context)");
    this.getHolder().addCallback(this);
  }
  public WrVideoStreamView(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.i(TAG, "ctor(Context context, AttributeSet attrs)");
    this.getHolder().addCallback(this);
  }
  public WrVideoStreamView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    Log.i(TAG, "ctor(Context context, AttributeSet attrs, int defStyleAttr)");
    this.getHolder().addCallback(this);
  }
  public WrVideoStreamView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    Log.i(TAG, "ctor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)");
    this.getHolder().addCallback(this);
  }

  public void setEngineIdToListenTo(String engineIdToListenTo) {
    this.engineIdToListenTo = engineIdToListenTo;
  }

  /**
   * POSTING runs this on the thread that called PrivebexModule.broadcastFrame, so drawing happens
   * synchronously on the thread that produced the frame.
   */
  @Subscribe(threadMode = ThreadMode.POSTING)
  public void drawBitmap(PrivebexModule.FrameAndOrigin frame) {
    // With no engine id set, every frame is ignored. Frames from other engines are ignored too.
    if (this.engineIdToListenTo == null || !this.engineIdToListenTo.equals(frame.originEngineID)) {
      return;
    }

    SurfaceHolder holder = this.getHolder();
    if (holder == null) {
      Log.i(TAG, "drawBitmap skipped, surface holder is null");
      return;
    }
    Surface surface = holder.getSurface();
    if (surface == null || !surface.isValid()) {
      return;
    }
    // Every canvas locked here must reach unlockCanvasAndPost, including on the early return for a
    // zero-size surface.
    Canvas canvas = holder.lockCanvas();
    if (canvas == null) {
      return;
    }

    // (re)create the bitmap when the frame size changes
    if (bitmap == null || bitmap.getWidth() != frame.width || bitmap.getHeight() != frame.height) {
      // RGB_565 uses 2 bytes per pixel, so pixelsRGB565 must hold at least width*height*2 bytes.
      // For example, 640x480 needs 614400 bytes.
      bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.RGB_565);
    }

    // copy the pixels into the bitmap
    ByteBuffer byteBuffer = ByteBuffer.wrap(frame.pixelsRGB565);
    // Reset the byte buffer's position to 0
    byteBuffer.rewind();
    // Set the pixel colors from the given byte buffer
    bitmap.copyPixelsFromBuffer(byteBuffer);

    // Get the Rect for the current surface
    Rect destRect = holder.getSurfaceFrame();
    int viewWidth = destRect.width();
    int viewHeight = destRect.height();
    // Get the width and height of the bitmap
    int bitmapWidth = bitmap.getWidth();
    int bitmapHeight = bitmap.getHeight();
    // Calculate the aspect ratios
    float bitmapAspectRatio = (float) bitmapHeight / bitmapWidth;
    // A zero-size surface is posted without drawing, and the transform is left unchanged.
    if (viewWidth <= 0 || viewHeight <= 0) {
      holder.unlockCanvasAndPost(canvas);
      return;
    }
    float viewAspectRatio = (float) viewHeight / viewWidth;
    destRect = new Rect(0, 0, viewWidth, viewHeight);

    // Calculate the width and height for the source rect, preserving the aspect of the source
    int srcWidth = bitmapWidth;
    int srcHeight = bitmapHeight;
    // This crops the source so it fills the view, centred. For a 640x480 bitmap (ratio 0.75) on a
    // 1080x1920 view (ratio 1.778): srcWidth = round(480/1.778) = 270 and srcLeft = (640-270)/2 =
    // 185.
    if (bitmapAspectRatio < viewAspectRatio) {
      // The bitmap is wider relative to the view, we need to crop the sides
      srcWidth = Math.round(bitmapHeight / viewAspectRatio);
    } else {
      // The bitmap is taller relative to the view, we need to crop the top and bottom
      srcHeight = Math.round(bitmapWidth * viewAspectRatio);
    }

    // Calculate the left/top and right/bottom coords for the source rect
    int srcLeft = (bitmapWidth - srcWidth) / 2;
    int srcTop = (bitmapHeight - srcHeight) / 2;
    // The clamp keeps a rounded-up size from reaching past the bitmap edge.
    int srcRight = Math.min(srcLeft + srcWidth, bitmapWidth);
    int srcBottom = Math.min(srcTop + srcHeight, bitmapHeight);

    // Create the source rect
    Rect srcRect = new Rect(srcLeft, srcTop, srcRight, srcBottom);

    canvas.drawBitmap(bitmap, srcRect, destRect, null);
    holder.unlockCanvasAndPost(canvas);

    // notify listeners when the video transform changes
    if (viewWidth > 0 && viewHeight > 0) {
      VideoTransform newVideoTransform = new VideoTransform(viewWidth, viewHeight, bitmapWidth, bitmapHeight);
      // Only posts when the transform changes beyond the tolerance, so a steady stream of frames
      // sends one event.
      if (videoTransform == null || !videoTransform.equals(newVideoTransform)) {
        videoTransform = newVideoTransform;
        videoTransform.notifyChange();
      }
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Log.i(TAG, "surfaceCreated");

    // Registration is paired with surfaceDestroyed, so each surface lifetime registers once.
    EventBus.getDefault().register(this);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Log.i(TAG, "surfaceChanged "+width+", "+height);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    EventBus.getDefault().unregister(this);
    Log.i(TAG, "surfaceDestroyed");
  }

  /**
   * Holds the view size in dp and how much larger than the view the cropped video is on the
   * cropped axis. The other axis stays 1.
   */
  private class VideoTransform {
    private float scaleX, scaleY; // scale of the video relative to the view

    private float viewWidthInDp, viewHeightInDp;

    public VideoTransform(int viewWidthInPixels, int viewHeightInPixels, int bitmapWidth, int bitmapHeight) {
      float scale = getContext().getResources().getDisplayMetrics().density;

      this.viewWidthInDp = viewWidthInPixels/scale;
      this.viewHeightInDp = viewHeightInPixels/scale;

      // Density cancels in the ratio of these two, so the scale does not depend on density. For a
      // 360x640 dp view and a 640x480 bitmap: 0.5625 < 1.333, so scaleX = 2.370. The video is 853
      // dp wide against a 360 dp view.
      float viewWidthVsBitmapWidth = this.viewWidthInDp/bitmapWidth;
      float viewHeightVsBitmapHeight = this.viewHeightInDp/bitmapHeight;
      if (viewWidthVsBitmapWidth < viewHeightVsBitmapHeight) {
        this.scaleX = viewHeightVsBitmapHeight/viewWidthVsBitmapWidth;
        this.scaleY = 1.0f;
      }
      else {
        this.scaleY = viewWidthVsBitmapWidth/viewHeightVsBitmapHeight;
        this.scaleX = 1.0f;
      }
    }

    /**
     * The tolerance absorbs float noise, so recomputing the same sizes counts as no change.
     */
    private boolean approximatelyEqual(float f1, float f2) {
      return Math.abs(f1 - f2) < 0.0005f;
    }

    @Override
    public boolean equals(Object o) {
      if(o == this) return true;
      if(!(o instanceof VideoTransform)) return false;
      VideoTransform other = ((VideoTransform)o);
      return approximatelyEqual(scaleX, other.scaleX) && approximatelyEqual(scaleY, other.scaleY) && approximatelyEqual(viewWidthInDp, other.viewWidthInDp) && approximatelyEqual(viewHeightInDp, other.viewHeightInDp);
    }

    /**
     * Posts {engineId?, transform: {scale: {x, y}, resolution: {width, height}}}. PrivebexModule
     * receives it as a ReadableMap and emits it to JS. engineId is left out when no id is set.
     */
    public void notifyChange() {
      WritableMap map = new WritableNativeMap();
      if (engineIdToListenTo != null) {
        map.putString("engineId", engineIdToListenTo);
      }

      WritableMap scale = new WritableNativeMap();
      scale.putDouble("x", scaleX);
      scale.putDouble("y", scaleY);

      WritableMap resolution = new WritableNativeMap();
      resolution.putDouble("width", viewWidthInDp);
      resolution.putDouble("height", viewHeightInDp);

      WritableMap transform = new WritableNativeMap();
      transform.putMap("scale", scale);
      transform.putMap("resolution", resolution);

      map.putMap("transform", transform);

      EventBus.getDefault().post(map);
    }
  }
}
