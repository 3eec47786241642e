// Stand-in for the game engine's activity, which the manifest's sdk.LAUNCH_ACTIVITY names.
// The engine is not rebuilt: this plain activity only lets the store gate start the game.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
