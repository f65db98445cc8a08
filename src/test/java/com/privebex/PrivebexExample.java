/*
 * Runs the library once, start to finish, as a React Native host would. It builds the package,
 * shows a 360x640 WrVideoStreamView listening to engine main, resumes the host and adds listeners
 * so events go out. It then calls each module method on that engine in turn and prints each
 * promise result and each event. After a video file and then a camera are opened, it also prints
 * the view's centre pixel. The order matters: createEngine comes first, options and the exercise
 * come before a source is opened, and destroyEngine comes last.
 */
package com.privebex;

import static com.privebex.PrivebexModule.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * Plays the React Native host of the library: registers PrivebexPackage, shows a WrVideoStreamView
 * and calls the module as JS would, printing each promise's result and each event that reaches JS.
 * Run it with: mvn test -Dtest=PrivebexExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrivebexExample {
  private static void print(String method, Consumer<Promise> call) {
    // Goes through PrivebexTest.call, so a method that never settles its promise before returning
    // prints null.
    System.out.println(method + ": " + PrivebexTest.call(call));
  }

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Prints each event where JS would receive it; getJSModule below returns this for the emitter
    // type.
    RCTDeviceEventEmitter js = (name, data) -> System.out.println("JS event " + name + ": " + data);
    ReactApplicationContext context = new ReactApplicationContext(activity) {
      @Override
      public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        return type.cast(js);
      }
    };
    PrivebexPackage privebex = new PrivebexPackage();
    PrivebexModule module = (PrivebexModule) privebex.createNativeModules(context).get(0);
    WrVideoStreamViewManager manager = (WrVideoStreamViewManager) privebex.createViewManagers(context).get(0);

    WrVideoStreamView view = manager.createViewInstance(new ThemedReactContext(context, activity));
    manager.setEngineIdToListenTo(view, "main");
    activity.setContentView(view, new ViewGroup.LayoutParams(360, 640));
    // Idling lets the view lay out and attach, so it has its size and surface before any frame
    // arrives.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowSurfaceView screen = Shadow.extract(view);
    // Transform events go out only while the host is resumed and a listener is counted, so both
    // are set up before any frame.
    context.onHostResume(activity);
    module.addListener(VIDEO_TRANSFORM_EVENT);
    module.addListener("PrivebexExerciseStateChanged");

    // a raw RGB565 video of two 8x4 frames: pink, then light blue
    byte[] frames = new byte[128];
    // An 8x4 frame at 2 bytes a pixel is 64 bytes, so bytes 0-63 are the first frame and 64-127
    // the second; the width and height passed below must match this.
    Arrays.fill(frames, 0, 64, (byte) 0xF8);
    Arrays.fill(frames, 64, 128, (byte) 0x1F);
    File video = File.createTempFile("example", ".rgb565");
    Files.write(video.toPath(), frames);

    print("currentDeviceIsSupported", PrivebexModule::currentDeviceIsSupported);
    print("getVersion", PrivebexModule::getVersion);
    print("createEngine", p -> createEngine("main", new JavaOnlyMap(), p));
    print("setPoseProcessingOptions", p -> setPoseProcessingOptions("main", JavaOnlyMap.of("smoothing", 0.5), p));
    print("getPoseProcessingOptions", p -> getPoseProcessingOptions("main", p));
    print("getPoseEstimatorInfo", p -> getPoseEstimatorInfo("main", p));
    print("listCameras", PrivebexModule::listCameras);
    print("startExercise", p -> startExercise("main", "squat", new JavaOnlyMap(), p));
    print("setExerciseIsPaused", p -> setExerciseIsPaused("main", true, p));
    JavaOnlyMap videoOptions = JavaOnlyMap.of("path", video.getPath(), "width", 8, "height", 4);
    print("openVideoFile", p -> openVideoFile("main", videoOptions, p));
    // (180, 320) is the centre of the 360x640 view, the point the cropped frame covers whatever
    // its aspect.
    System.out.printf("the view shows %08x%n", screen.screen.getPixel(180, 320));
    print("openCamera", p -> openCamera("main", new JavaOnlyMap(), p));
    System.out.printf("the view shows %08x%n", screen.screen.getPixel(180, 320));
    print("closeVideo", p -> closeVideo("main", p));
    print("destroyEngine", p -> destroyEngine("main", p));
    // Balances the onHostResume above.
    context.onHostPause();
  }
}
