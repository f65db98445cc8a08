/*
 * Keeps native map entries in a Java HashMap; staticInit loads nothing here, unlike the real
 * ReactBridge, which loads React Native's native library.
 */
package com.privebex;

import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the C++ half of React Native's native maps, which does not load on a desktop JVM:
 * WritableNativeMap keeps what it is given in Java, readable back through toHashMap and toString.
 */
public class ShadowNativeMaps {
  @Implements(ReactBridge.class)
  public static class Bridge {
    @Implementation
    protected static void staticInit() {}
  }

  @Implements(NativeMap.class)
  public static class Native {
    final HashMap<String, Object> values = new HashMap<>();

    @Implementation
    public String toString() {
      return values.toString();
    }
  }

  @Implements(ReadableNativeMap.class)
  public static class Readable extends Native {
    @Implementation
    public HashMap<String, Object> toHashMap() {
      return new HashMap<>(values);
    }
  }

  @Implements(WritableNativeMap.class)
  public static class Writable extends Readable {
    @Implementation
    public void putString(String key, String value) {
      values.put(key, value);
    }

    @Implementation
    public void putDouble(String key, double value) {
      values.put(key, value);
    }

    @Implementation
    public void putMap(String key, ReadableMap value) {
      values.put(key, value.toHashMap());
    }
  }
}
