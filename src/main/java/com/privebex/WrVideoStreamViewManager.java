/*
 * Exposes the video stream view to React under the name WrVideoStreamView and passes the JS prop
 * engineIdToListenTo into each view, which uses it to choose which engine's frames it draws.
 */
package com.privebex;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class WrVideoStreamViewManager extends SimpleViewManager<WrVideoStreamView> {
  ReactApplicationContext mCallerContext;

  public static final String REACT_CLASS = "WrVideoStreamView";

  public WrVideoStreamViewManager(ReactApplicationContext reactContext) {
    mCallerContext = reactContext;
  }

  @Override
  protected WrVideoStreamView createViewInstance(ThemedReactContext reactContext) {
    return new WrVideoStreamView(reactContext);
  }

  /**
   * A null value makes the view skip every frame, because it compares against the engine id of
   * each frame.
   */
  @ReactProp(name = "engineIdToListenTo")
  public void setEngineIdToListenTo(WrVideoStreamView view, String value) {
    view.setEngineIdToListenTo(value);
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
