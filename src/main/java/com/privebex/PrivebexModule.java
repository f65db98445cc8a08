/*
 * Bridges a native pose and exercise engine to React Native: a static initializer loads the JNI
 * library, and the constructor hands the native side the app context, device orientation updates
 * and two callbacks. The native code reports events through sendEvent, which reaches JS only while
 * listenerCount is positive. It delivers video frames through broadcastFrame, which posts them on
 * the default EventBus for stream views to draw. Video transform maps posted back on that bus are
 * forwarded to JS, but only while the host is resumed, because this module registers on resume and
 * unregisters on pause and invalidate.
 */
package com.privebex;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.OrientationEventListener;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@ReactModule(name = PrivebexModule.NAME)
public class PrivebexModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    public static final String NAME = "Privebex";

    public static final String VIDEO_TRANSFORM_EVENT = "PrivebexVideoTransformChanged";

    /**
     * JS event subscriptions are counted here so that no event is emitted while nobody listens;
     * for example two addListener calls and then removeListeners(1) leave 1, so events still go
     * out.
     */
    private AtomicInteger listenerCount = new AtomicInteger(0);

    //Load the dynamic library
    static {
        // Must run before any native method, including the ones the constructor calls, or they
        // fail with an UnsatisfiedLinkError.
        System.loadLibrary("priveBexRNJNI");
    }

    private OrientationEventListener orientationEventListener;

    public PrivebexModule(ReactApplicationContext reactContext) {
        super(reactContext);

        //Pass the context to the native side
        initContext(reactContext);

        // Each orientation reading, in degrees, is pushed straight to the native side.
        orientationEventListener =  new OrientationEventListener(reactContext, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                updateDeviceAngleDegrees(orientation);
            }
        };
        if(orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
        else {
            orientationEventListener.disable();
        }

        //Register the event emitter and frame broadcaster callbacks with the native side
        addEventEmitter(this, "sendEvent");
        // Both method names are passed as strings, so they must stay in step with the Java method
        // names sendEvent and broadcastFrame.
        addFrameBroadcaster(this, "broadcastFrame");

        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void invalidate() {
        orientationEventListener.disable();
        getReactApplicationContext().removeLifecycleEventListener(this);
        // Matches the register call in onHostResume so that the bus no longer holds this module
        // once it is torn down.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onHostDestroy() {

    }

    /**
     * POSTING runs this on the thread that posted the map, which in the stream view is its drawing
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onVideoTransformChanged(ReadableMap payload) {
        sendEvent(VIDEO_TRANSFORM_EVENT, payload);
    }

    @Override
    public void onHostResume() {
        EventBus.getDefault().register(this); // this is here to get video overlay updates...
    }

    @Override
    public void onHostPause() {
        EventBus.getDefault().unregister(this);
    }

    @ReactMethod
    public void addListener(String eventName) {
        listenerCount.incrementAndGet();
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        listenerCount.addAndGet(-count);
    }

    private void sendEvent(String eventName, Object params) {
        // With zero or fewer counted listeners the event is dropped silently rather than queued.
        if (listenerCount.get() > 0) {
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    @ReactMethod
    public static native void getVersion(Promise promise);

    @ReactMethod
    public static native void createEngine(String engineID, ReadableMap engineOptions, Promise promise);

    @ReactMethod
    public static native void destroyEngine(String engineID, Promise promise);

    @ReactMethod
    public static native void reset(String engineID, Promise promise);

    @ReactMethod
    public static native void setPoseProcessingOptions(String engineID, ReadableMap options, Promise promise);

    @ReactMethod
    public static native void getPoseProcessingOptions(String engineID, Promise promise);

    @ReactMethod
    public static native void getPoseEstimatorInfo(String engineID, Promise promise);

    @ReactMethod
    public static native void listCameras(Promise promise);

    @ReactMethod
    public static native void startExercise(String engineID, String exerciseName, ReadableMap exerciseOptions, Promise promise);

    @ReactMethod
    public static native void setExerciseIsPaused(String engineID, boolean isPaused, Promise promise);

    @ReactMethod
    public static native void openCamera(String engineID, ReadableMap cameraOptions, Promise promise);

    @ReactMethod
    public static native void closeVideo(String engineID, Promise promise);

    @ReactMethod
    public static native void openVideoFile(String engineID, ReadableMap videoFileOptions, Promise promise);

    /**
     * Carries one RGB565 frame tagged with the engine that produced it, so subscribers can ignore
     * frames from other engines.
     */
    class FrameAndOrigin {
        public int width, height;
        public byte[] pixelsRGB565;
        public String originEngineID;
    }

    private static native void initContext(Context context);
    private static native void addEventEmitter(PrivebexModule module, String methodName);

    private static native void addFrameBroadcaster(PrivebexModule module, String methodName);

    private static native void updateDeviceAngleDegrees(int angleInDegrees);
    /**
     * The pixel array reference goes into the event unchanged, and subscribers run during post, on
     * this thread.
     */
    private void broadcastFrame(String engineID, byte[] rgb565, int width, int height) {
        FrameAndOrigin frameOut = new FrameAndOrigin();
        frameOut.width = width;
        frameOut.height = height;
        frameOut.pixelsRGB565 = rgb565;
        frameOut.originEngineID = engineID;
        EventBus.getDefault().post(frameOut);
    }

    private static final String SUPPORTED_ABI = "arm64-v8a";
    @ReactMethod
    public static void currentDeviceIsSupported(Promise promise) {
        boolean isSupported = true;
        // Both the legacy primary ABI and the first entry of SUPPORTED_ABIS must be arm64-v8a; a
        // device whose preferred ABI is armeabi-v7a resolves false even if it lists arm64-v8a
        // later.
        isSupported = isSupported && Build.CPU_ABI.equals(SUPPORTED_ABI);
        isSupported = isSupported && Build.SUPPORTED_ABIS[0].equals(SUPPORTED_ABI);
        promise.resolve(isSupported);
    }
}
