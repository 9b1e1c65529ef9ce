// Stand-in for Unity's engine activity (Unity is not served by any registry): a plain Activity
// that, as the engine does, makes itself UnityPlayer.currentActivity. It starts no game.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UnityPlayer.currentActivity = this;
  }
}
