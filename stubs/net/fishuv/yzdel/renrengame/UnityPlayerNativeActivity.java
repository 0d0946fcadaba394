// Stand-in for the game's Unity player activity (not rebuilt): when created it becomes
// UnityPlayer.currentActivity, as the game's player does. Left out of the jar.
package net.fishuv.yzdel.renrengame;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
