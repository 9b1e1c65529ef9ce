/*
 * Hooks the Unity activity lifecycle into AppLaunchTracker, calling the tracker before each
 * superclass method.
 */
package com.zenbevia.applaunchtrackerunityplugin;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class UnityPlayerActivityExtension extends UnityPlayerActivity {

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    // Resets the launch clock before instantiate, which may store it as the install time, and
    // before the Unity player starts.
    AppLaunchTracker.AppLaunchGetTime();
    AppLaunchTracker.instantiate(this, getContentResolver());
    super.onCreate(savedInstanceState);
  }

  @Override protected void onDestroy() {
    AppLaunchTracker.getInstance().notifyDestroy();
    super.onDestroy();
  }

  @Override protected void onPause()
  {
    AppLaunchTracker.getInstance().notifyPause();
    super.onPause();
  }

  @Override protected void onResume() {
    AppLaunchTracker.getInstance().notifyResume();
    super.onResume();
  }

}
