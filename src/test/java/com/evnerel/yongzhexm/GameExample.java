package com.evnerel.yongzhexm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import net.fishuv.yzdel.renrengame.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

/**
 * The example: plays the game's part, then Android's, and prints what happens. It asserts nothing.
 * mvn -q test -Dtest=GameExample -Dnotifications=FILE -Dwait=SECONDS
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
	@Test
	public void run() throws Exception
	{
		String json = new String(Files.readAllBytes(Paths.get(System.getProperty("notifications"))), StandardCharsets.UTF_8);
		// The game's activity is running, so it is UnityPlayer.currentActivity.
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		AlarmReceiver.startAlarm(json);

		Context context = RuntimeEnvironment.getApplication();
		System.out.println("saved: " + AlarmMgr.getLocalJson(context));
		ScheduledAlarm check = shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		if (check == null)
		{
			System.out.println("no alarm was set");
			return;
		}
		System.out.println("repeating alarm set, every " + check.interval / 1000 + " s");

		deliver(context, check);
		Thread.sleep(Long.parseLong(System.getProperty("wait", "0")) * 1000);
		deliver(context, check);
	}

	/** Android's part: the alarm broadcast is delivered to AlarmReceiver. */
	static void deliver(Context context, ScheduledAlarm check) throws Exception
	{
		System.out.println("-- alarm delivered at " + AlarmMgr.formatDate(new Date()));
		check.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
		{
			System.out.println("notification: " + shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText()
				+ " | tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		// Dismissed, so the next delivery shows only what it posts.
		nm.cancelAll();
		System.out.println("saved: " + AlarmMgr.getLocalJson(context));
	}
}
