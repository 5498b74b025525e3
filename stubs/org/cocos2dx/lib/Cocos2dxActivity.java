package org.cocos2dx.lib;

import android.app.Activity;

/** Stand-in for the Cocos2d-x engine's activity: a plain Activity, so the game's Java side runs without the engine. */
public class Cocos2dxActivity extends Activity {
}
