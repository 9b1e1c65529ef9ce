// Stand-in for Unity's engine class (Unity is not served by any registry): only the member the
// plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
  /** The game's running activity, set by UnityPlayerActivity.onCreate. */
  public static Activity currentActivity;
}
