package com.privebex;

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
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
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
  private final List<String> events = new ArrayList<>();
  private final List<PrivebexModule.FrameAndOrigin> frames = new ArrayList<>();
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final RCTDeviceEventEmitter jsEmitter = (name, data) -> events.add(name + " " + data);
  private final ReactApplicationContext context = new ReactApplicationContext(activity) {
    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
      return type.cast(jsEmitter);
    }
  };
  private final PrivebexPackage privebexPackage = new PrivebexPackage();
  private PrivebexModule module = (PrivebexModule) privebexPackage.createNativeModules(context).get(0);
  private final WrVideoStreamViewManager manager = (WrVideoStreamViewManager) privebexPackage.createViewManagers(context).get(0);

  /** Calls a module method as JS does; returns "resolve VALUE" or "reject CODE MESSAGE". */
  private static String call(Consumer<Promise> method) {
    String[] result = {null};
    method.accept((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
        (proxy, called, args) -> result[0] = called.getName() + " " + String.join(" ", Arrays.stream(args).map(String::valueOf).toList())));
    return result[0];
  }

  @Subscribe
  public void onFrame(PrivebexModule.FrameAndOrigin frame) {
    frames.add(frame);
  }

  @After
  public void tearDown() {
    if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
  }

  @Test
  public void packageYieldsTheModuleAndTheViewManager() {
    assertEquals("Privebex", module.getName());
    assertEquals("WrVideoStreamView", manager.getName());
  }

  @Test
  public void onlyArm64DevicesAreSupported() {
    assertEquals("resolve false", call(PrivebexModule::currentDeviceIsSupported));
    ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
    assertEquals("resolve false", call(PrivebexModule::currentDeviceIsSupported));
    ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a", "armeabi-v7a"});
    assertEquals("resolve true", call(PrivebexModule::currentDeviceIsSupported));
  }

  @Test
  public void getVersionResolves() {
    assertEquals("resolve 0.1.0-stand-in", call(PrivebexModule::getVersion));
  }

  @Test
  public void enginesAreCreatedResetAndDestroyed() {
    assertEquals("resolve null", call(p -> PrivebexModule.createEngine("life", null, p)));
    assertEquals("reject E_ENGINE_EXISTS There is already an engine with id 'life'", call(p -> PrivebexModule.createEngine("life", null, p)));
    call(p -> PrivebexModule.setPoseProcessingOptions("life", JavaOnlyMap.of("smoothing", 2), p));
    call(p -> PrivebexModule.startExercise("life", "squat", null, p));
    call(p -> PrivebexModule.openCamera("life", JavaOnlyMap.of("width", 2, "height", 2), p));
    assertEquals("resolve null", call(p -> PrivebexModule.reset("life", p)));
    assertEquals("resolve {}", call(p -> PrivebexModule.getPoseProcessingOptions("life", p)));
    assertTrue(call(p -> PrivebexModule.setExerciseIsPaused("life", true, p)).startsWith("reject E_NO_EXERCISE"));
    assertTrue(call(p -> PrivebexModule.closeVideo("life", p)).startsWith("reject E_NO_VIDEO"));
    assertEquals("resolve null", call(p -> PrivebexModule.destroyEngine("life", p)));
    assertEquals("reject E_NO_ENGINE No engine with id 'life'", call(p -> PrivebexModule.getPoseEstimatorInfo("life", p)));
  }

  @Test
  public void poseOptionsAreReadBack() {
    call(p -> PrivebexModule.createEngine("pose", null, p));
    assertEquals("resolve {}", call(p -> PrivebexModule.getPoseProcessingOptions("pose", p)));
    call(p -> PrivebexModule.setPoseProcessingOptions("pose", JavaOnlyMap.of("smoothing", 2), p));
    assertEquals("resolve {smoothing=2.0}", call(p -> PrivebexModule.getPoseProcessingOptions("pose", p)));
  }

  @Test
  public void deviceOrientationReachesTheEngine() {
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(accelerometer);
    module = (PrivebexModule) privebexPackage.createNativeModules(context).get(0);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
    call(p -> PrivebexModule.createEngine("angle", null, p));
    assertTrue(call(p -> PrivebexModule.getPoseEstimatorInfo("angle", p)).contains("deviceAngleDegrees=270"));
  }

  @Test
  public void listCamerasResolvesTheCamera() {
    assertTrue(call(PrivebexModule::listCameras).startsWith("resolve [{"));
  }

  @Test
  public void exerciseStateIsSentToJs() {
    module.addListener("PrivebexExerciseStateChanged");
    call(p -> PrivebexModule.createEngine("gym", null, p));
    assertTrue(call(p -> PrivebexModule.setExerciseIsPaused("gym", true, p)).startsWith("reject E_NO_EXERCISE"));
    assertEquals("resolve null", call(p -> PrivebexModule.startExercise("gym", "squat", null, p)));
    assertEquals("resolve null", call(p -> PrivebexModule.setExerciseIsPaused("gym", true, p)));
    assertEquals(Arrays.asList("PrivebexExerciseStateChanged {isPaused=false, exerciseName=squat, engineId=gym}",
        "PrivebexExerciseStateChanged {isPaused=true, exerciseName=squat, engineId=gym}"), events);
  }

  @Test
  public void videoFramesAreBroadcast() throws Exception {
    EventBus.getDefault().register(this);
    call(p -> PrivebexModule.createEngine("video", null, p));
    File file = File.createTempFile("video", ".rgb565");
    Files.write(file.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
    assertEquals("resolve null", call(p -> PrivebexModule.openVideoFile("video", JavaOnlyMap.of("path", file.getPath(), "width", 2, "height", 1), p)));
    assertEquals("resolve null", call(p -> PrivebexModule.openCamera("video", null, p)));
    assertEquals(3, frames.size());
    assertEquals("[5, 6, 7, 8]", Arrays.toString(frames.get(1).pixelsRGB565));
    assertEquals(640 * 480 * 2, frames.get(2).pixelsRGB565.length);
    assertEquals("resolve null", call(p -> PrivebexModule.closeVideo("video", p)));
    assertTrue(call(p -> PrivebexModule.closeVideo("video", p)).startsWith("reject E_NO_VIDEO"));
    assertTrue(call(p -> PrivebexModule.openVideoFile("video", JavaOnlyMap.of("path", file.getPath(), "width", 4, "height", 4), p)).startsWith("reject E_VIDEO_FILE"));
  }

  @Test
  public void eventsReachJsOnlyWhileListenersAreCounted() {
    call(p -> PrivebexModule.createEngine("listen", null, p));
    module.addListener("PrivebexExerciseStateChanged");
    module.addListener("PrivebexVideoTransformChanged");
    module.removeListeners(1);
    call(p -> PrivebexModule.startExercise("listen", "squat", null, p));
    module.removeListeners(1);
    call(p -> PrivebexModule.setExerciseIsPaused("listen", true, p));
    assertEquals(1, events.size());
  }

  /** A view made and shown as React Native does, listening to engineId. */
  private WrVideoStreamView show(String engineId, int width, int height) {
    WrVideoStreamView view = manager.createViewInstance(new ThemedReactContext(context, activity));
    manager.setEngineIdToListenTo(view, engineId);
    activity.setContentView(view, new ViewGroup.LayoutParams(width, height));
    shadowOf(Looper.getMainLooper()).idle();
    return view;
  }

  private static void camera(String engineId, int width) {
    call(p -> PrivebexModule.openCamera(engineId, JavaOnlyMap.of("width", width), p));
  }

  @Test
  public void viewShowsItsEnginesFramesCroppedToFill() throws Exception {
    call(p -> PrivebexModule.createEngine("show", null, p));
    ShadowSurfaceView surface = Shadow.extract(show("show", 20, 10));
    File file = File.createTempFile("video", ".rgb565");
    // red, green, blue and white: the 20x10 view shows the middle two, green on the left half
    Files.write(file.toPath(), new byte[] {0, (byte) 0xF8, (byte) 0xE0, 7, 0x1F, 0, -1, -1});
    call(p -> PrivebexModule.openVideoFile("show", JavaOnlyMap.of("path", file.getPath(), "width", 4, "height", 1), p));
    assertEquals(Color.GREEN, surface.screen.getPixel(0, 5));
    assertEquals(Color.GREEN, surface.screen.getPixel(9, 0));
    assertEquals(Color.BLUE, surface.screen.getPixel(10, 9));
    assertEquals(Color.BLUE, surface.screen.getPixel(19, 5));
  }

  @Test
  public void viewIgnoresOtherEnginesAndFramesAfterItIsDetached() {
    call(p -> PrivebexModule.createEngine("mine", null, p));
    call(p -> PrivebexModule.createEngine("other", null, p));
    WrVideoStreamView view = show(null, 20, 10);
    ShadowSurfaceView surface = Shadow.extract(view);
    camera("mine", 8);
    manager.setEngineIdToListenTo(view, "mine");
    camera("other", 8);
    assertEquals(0, surface.posts);
    camera("mine", 8);
    assertEquals(1, surface.posts);
    activity.setContentView(new View(activity));
    camera("mine", 8);
    assertEquals(1, surface.posts);
  }

  @Test
  public void transformChangesReachJs() {
    call(p -> PrivebexModule.createEngine("transform", null, p));
    module.addListener(PrivebexModule.VIDEO_TRANSFORM_EVENT);
    context.onHostResume(activity);
    show("transform", 360, 640);
    camera("transform", 640);
    camera("transform", 640);
    context.onHostPause();
    assertEquals(Arrays.asList("PrivebexVideoTransformChanged {transform={scale={x=2.370370388031006, y=1.0}, resolution={width=360.0, height=640.0}}, engineId=transform}"), events);
  }

  @Test
  public void transformEventsAreForwardedOnlyWhileResumedAndListened() {
    call(p -> PrivebexModule.createEngine("host", null, p));
    show("host", 360, 640);
    camera("host", 8);
    context.onHostResume(activity);
    camera("host", 16);
    module.addListener(PrivebexModule.VIDEO_TRANSFORM_EVENT);
    camera("host", 32);
    context.onHostPause();
    camera("host", 64);
    assertEquals(1, events.size());
  }

  @Test
  public void zeroSizeViewPostsWithoutDrawingOrEvents() {
    call(p -> PrivebexModule.createEngine("empty", null, p));
    module.addListener(PrivebexModule.VIDEO_TRANSFORM_EVENT);
    context.onHostResume(activity);
    ShadowSurfaceView surface = Shadow.extract(show("empty", 0, 0));
    camera("empty", 8);
    context.onHostPause();
    assertEquals(1, surface.posts);
    assertEquals(0, events.size());
  }
}
