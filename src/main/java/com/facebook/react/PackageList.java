/*
 * Each getPackages call builds a new mutable list holding only MainReactPackage; the constructor
 * ignores its host and keeps no state.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The list React Native's autolinking writes from the app's native npm dependencies. This
 * repository holds none of them, so it lists React Native's own package alone.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
  }
}
