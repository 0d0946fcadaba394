// Stand-in for Unity's player class (not rebuilt): holds only the running activity. Left out of the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;
}
