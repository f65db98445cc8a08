/*
 * Checks PrivebexModule and WrVideoStreamView through the objects a React Native host uses. Each
 * test builds the package on a Robolectric activity and drives engines through the module's static
 * promise methods via call. It then reads promise results, events captured by a fake JS emitter,
 * and the pixels or post counts of ShadowSurfaceView. Engines are reached statically rather than
 * through the module instance, so each test picks an engine id no other test uses.
 */
package com.privebex;

import static com.privebex.PrivebexModule.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrivebexTest {
  /**
   * Each event sent to JS, as "name data" in arrival order.
   */
  private final List<String> events = new ArrayList<>();
  private final RCTDeviceEventEmitter js = (name, data) -> events.add(name + " " + data);
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  /**
   * Returns the capturing emitter whatever type is asked for, so a request for any JS module other
   * than RCTDeviceEventEmitter fails with ClassCastException.
   */
  private final ReactApplicationContext context = new ReactApplicationContext(activity) {
    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
      return type.cast(js);
    }
  };
  private final PrivebexPackage privebexPackage = new PrivebexPackage();
  /**
   * Not final: deviceOrientationReachesTheEngine swaps in a module built after a sensor exists.
   */
  private PrivebexModule module = (PrivebexModule) privebexPackage.createNativeModules(context).get(0);
  private final WrVideoStreamViewManager manager = (WrVideoStreamViewManager) privebexPackage.createViewManagers(context).get(0);

  /** Calls a module method as JS does; returns "resolve VALUE" or "reject CODE MESSAGE". */
  static String call(Consumer<Promise> method) {
    // The result is read right after accept, so it stays null unless the method settles the
    // promise before returning.
    String[] result = {null};
    // Any call on the proxy records the method name and String.valueOf of each argument, so
    // resolve(null) gives "resolve null" and reject(code, message) gives "reject CODE MESSAGE"; a
    // later call overwrites an earlier one.
    method.accept((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
        (proxy, called, args) -> result[0] = called.getName() + " " + String.join(" ", Arrays.stream(args).map(String::valueOf).toList())));
    return result[0];
  }

  private static String video(String engineId, int width, byte[] pixels) throws Exception {
    File file = File.createTempFile("video", ".rgb565");
    Files.write(file.toPath(), pixels);
    // With height 1 and 2 bytes a pixel, a frame here is width*2 bytes of the file.
    return call(p -> openVideoFile(engineId, JavaOnlyMap.of("path", file.getPath(), "width", width, "height", 1), p));
  }

  private static void camera(String engineId, int width) {
    // The result is ignored; the view tests count on each call delivering one frame of this width
    // to the engine's views before it returns.
    call(p -> openCamera(engineId, JavaOnlyMap.of("width", width), p));
  }

  /** A view made by the manager, listening to engineId and shown in the activity. */
  private WrVideoStreamView show(String engineId, int width, int height) {
    WrVideoStreamView view = manager.createViewInstance(new ThemedReactContext(context, activity));
    manager.setEngineIdToListenTo(view, engineId);
    activity.setContentView(view, new ViewGroup.LayoutParams(width, height));
    // Idling runs the pending layout and attach, so the view has its size and surface before
    // frames are sent.
    shadowOf(Looper.getMainLooper()).idle();
    return view;
  }

  @Test
  public void packageYieldsTheModuleAndTheViewManager() {
    assertEquals("Privebex", module.getName());
    assertEquals("WrVideoStreamView", manager.getName());
  }

  @Test
  public void onlyArm64DevicesAreSupported() {
    assertEquals("resolve false", call(PrivebexModule::currentDeviceIsSupported));
    // The legacy CPU_ABI alone still resolves false; the answer changes only once SUPPORTED_ABIS
    // lists arm64-v8a.
    ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
    assertEquals("resolve false", call(PrivebexModule::currentDeviceIsSupported));
    ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a"});
    assertEquals("resolve true", call(PrivebexModule::currentDeviceIsSupported));
  }

  @Test
  public void getVersionResolves() {
    assertEquals("resolve 0.1.0-stand-in", call(PrivebexModule::getVersion));
  }

  @Test
  public void enginesAreCreatedResetAndDestroyed() {
    assertEquals("resolve null", call(p -> createEngine("life", null, p)));
    assertEquals("reject E_ENGINE_EXISTS There is already an engine with id 'life'", call(p -> createEngine("life", null, p)));
    call(p -> setPoseProcessingOptions("life", JavaOnlyMap.of("smoothing", 2), p));
    call(p -> startExercise("life", "squat", null, p));
    camera("life", 2);
    // Reset keeps the engine but clears what was set on it: the options read back empty, the
    // exercise and the open camera are gone, and destroyEngine still finds the engine.
    assertEquals("resolve null", call(p -> reset("life", p)));
    assertEquals("resolve {}", call(p -> getPoseProcessingOptions("life", p)));
    assertTrue(call(p -> setExerciseIsPaused("life", true, p)).startsWith("reject E_NO_EXERCISE"));
    assertTrue(call(p -> closeVideo("life", p)).startsWith("reject E_NO_VIDEO"));
    assertEquals("resolve null", call(p -> destroyEngine("life", p)));
    assertEquals("reject E_NO_ENGINE No engine with id 'life'", call(p -> getPoseEstimatorInfo("life", p)));
  }

  @Test
  public void poseOptionsAreReadBack() {
    call(p -> createEngine("pose", null, p));
    assertEquals("resolve {}", call(p -> getPoseProcessingOptions("pose", p)));
    call(p -> setPoseProcessingOptions("pose", JavaOnlyMap.of("smoothing", 2), p));
    // The int 2 comes back as 2.0, so options are read back as doubles.
    assertEquals("resolve {smoothing=2.0}", call(p -> getPoseProcessingOptions("pose", p)));
  }

  @Test
  public void deviceOrientationReachesTheEngine() {
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(accelerometer);
    // Rebuilt because the first module was created before the accelerometer existed.
    module = (PrivebexModule) privebexPackage.createNativeModules(context).get(0);
    // Gravity along x only; an engine created after this reading is expected to report a device
    // angle of 270 degrees.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
    call(p -> createEngine("angle", null, p));
    assertTrue(call(p -> getPoseEstimatorInfo("angle", p)).contains("deviceAngleDegrees=270"));
    // the bridge destroys the module: it lets go of the sensor, the host and the event bus
    context.onHostResume(activity);
    module.invalidate();
    context.onHostPause();
    // A resume after invalidate must not register the sensor listener again; the pause after the
    // checks balances it.
    context.onHostResume(activity);
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
    assertFalse(EventBus.getDefault().isRegistered(module));
    context.onHostPause();
  }

  @Test
  public void listCamerasResolvesTheCamera() {
    assertTrue(call(PrivebexModule::listCameras).startsWith("resolve [{"));
  }

  @Test
  public void exerciseStateIsSentToJs() {
    module.addListener("PrivebexExerciseStateChanged");
    call(p -> createEngine("gym", null, p));
    // The failed pause sends no event, so events holds only the two accepted calls, in call order.
    assertTrue(call(p -> setExerciseIsPaused("gym", true, p)).startsWith("reject E_NO_EXERCISE"));
    assertEquals("resolve null", call(p -> startExercise("gym", "squat", null, p)));
    assertEquals("resolve null", call(p -> setExerciseIsPaused("gym", true, p)));
    assertEquals(Arrays.asList("PrivebexExerciseStateChanged {isPaused=false, exerciseName=squat, engineId=gym}",
        "PrivebexExerciseStateChanged {isPaused=true, exerciseName=squat, engineId=gym}"), events);
  }

  @Test
  public void videoOpensAndCloses() throws Exception {
    call(p -> createEngine("video", null, p));
    assertTrue(call(p -> closeVideo("video", p)).startsWith("reject E_NO_VIDEO"));
    // A 2x1 frame takes 4 bytes, so 3 bytes are rejected; at width 1 the same 4 bytes make two
    // 2-byte frames and the file opens.
    assertTrue(video("video", 2, new byte[3]).startsWith("reject E_VIDEO_FILE"));
    assertEquals("resolve null", video("video", 1, new byte[4]));
    assertEquals("resolve null", call(p -> closeVideo("video", p)));
    assertEquals("resolve null", call(p -> openCamera("video", null, p)));
    assertEquals("resolve null", call(p -> closeVideo("video", p)));
  }

  @Test
  public void eventsReachJsOnlyWhileListenersAreCounted() {
    call(p -> createEngine("listen", null, p));
    module.addListener("PrivebexExerciseStateChanged");
    module.addListener(VIDEO_TRANSFORM_EVENT);
    // Two listeners minus one leaves one, so the start's event goes out; the next removal leaves
    // zero, so the pause's event is dropped.
    module.removeListeners(1);
    call(p -> startExercise("listen", "squat", null, p));
    module.removeListeners(1);
    call(p -> setExerciseIsPaused("listen", true, p));
    assertEquals(1, events.size());
  }

  @Test
  public void viewShowsItsEnginesFramesCroppedToFill() throws Exception {
    call(p -> createEngine("show", null, p));
    ShadowSurfaceView surface = Shadow.extract(show("show", 20, 10));
    // red, green, blue and white: the 20x10 view shows the middle two, green on its left half
    video("show", 4, new byte[] {0, (byte) 0xF8, (byte) 0xE0, 7, 0x1F, 0, -1, -1});
    // The larger of the two scales, max(20/4, 10/1) = 10, stretches the 4x1 frame to 40x10, which
    // cuts 10 columns from each side and leaves source pixels 1 and 2 at 10 view columns each; the
    // four reads check both edges of each half.
    assertEquals(Color.GREEN, surface.screen.getPixel(0, 5));
    assertEquals(Color.GREEN, surface.screen.getPixel(9, 0));
    assertEquals(Color.BLUE, surface.screen.getPixel(10, 9));
    assertEquals(Color.BLUE, surface.screen.getPixel(19, 5));
  }

  @Test
  public void viewIgnoresOtherEnginesAndFramesAfterItIsDetached() {
    call(p -> createEngine("mine", null, p));
    call(p -> createEngine("other", null, p));
    // Created with no engine id, so the first mine frame, sent before the id is set, is not drawn.
    WrVideoStreamView view = show(null, 20, 10);
    ShadowSurfaceView surface = Shadow.extract(view);
    camera("mine", 8);
    manager.setEngineIdToListenTo(view, "mine");
    camera("other", 8);
    // Zero covers both the frame sent before the id was set and the other engine's frame.
    assertEquals(0, surface.posts);
    camera("mine", 8);
    assertEquals(1, surface.posts);
    // Replacing the content view detaches the view and destroys its surface, so later mine frames
    // are not posted.
    activity.setContentView(new View(activity));
    camera("mine", 8);
    assertEquals(1, surface.posts);
  }

  @Test
  public void transformChangesReachJs() {
    call(p -> createEngine("transform", null, p));
    module.addListener(VIDEO_TRANSFORM_EVENT);
    context.onHostResume(activity);
    show("transform", 360, 640);
    camera("transform", 640);
    // Same width again: only the first frame changes the transform, so the repeat sends nothing;
    // the resolution in the event is the view's 360x640.
    camera("transform", 640);
    context.onHostPause();
    assertEquals(Arrays.asList("PrivebexVideoTransformChanged {transform={scale={x=2.370370388031006, y=1.0}, "
        + "resolution={width=360.0, height=640.0}}, engineId=transform}"), events);
  }

  @Test
  public void transformEventsAreForwardedOnlyWhileResumedAndListened() {
    call(p -> createEngine("host", null, p));
    show("host", 360, 640);
    // Each call uses a new width, so every frame changes the transform; only width 32 arrives
    // while the host is resumed and a listener is counted, which gives one event.
    camera("host", 8);
    context.onHostResume(activity);
    camera("host", 16);
    module.addListener(VIDEO_TRANSFORM_EVENT);
    camera("host", 32);
    context.onHostPause();
    camera("host", 64);
    assertEquals(1, events.size());
  }

  @Test
  public void zeroSizeViewPostsWithoutDrawingOrEvents() {
    call(p -> createEngine("empty", null, p));
    module.addListener(VIDEO_TRANSFORM_EVENT);
    context.onHostResume(activity);
    // The 0x0 view still locks and posts a canvas for the frame, but it draws nothing and sends no
    // transform event.
    ShadowSurfaceView surface = Shadow.extract(show("empty", 0, 0));
    camera("empty", 8);
    context.onHostPause();
    assertEquals(1, surface.posts);
    assertEquals(0, events.size());
  }
}
