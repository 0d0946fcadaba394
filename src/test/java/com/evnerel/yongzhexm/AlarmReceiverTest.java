/*
 * Drives AlarmReceiver and AlarmMgr under Robolectric, playing both the game's part and Android's.
 * Each test either hands JSON to startAlarm or writes a saved state directly with updateLocalJson.
 * It then fires the alarm broadcast and idles the main looper so the receiver runs. Finally it
 * checks the posted notifications, the scheduled repeating alarm and the state reread from
 * storage. The static JSON builders are shared with AlarmMgrTest, and setUp builds the game
 * activity before any alarm code runs.
 */
package com.evnerel.yongzhexm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import net.fishuv.yzdel.renrengame.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest
{
	private static final long HOUR = 3600 * 1000L;

	private Application context;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp()
	{
		// The game's activity, built as Android would, becomes UnityPlayer.currentActivity.
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		context = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Formats now plus the offset in the pattern the dt fields use. A negative offset gives a past
	 * time, and tests compare the first 10 characters to mean today's date.
	 */
	static String at(long fromNowMillis)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + fromNowMillis));
	}

	/**
	 * Quotes every field, including id and type, and derives name and msg from id, so alarm 5 has
	 * msg "msg 5". The title goes in unescaped, so callers must write JSON escapes themselves.
	 */
	static String alarm(int id, String title, int type, String dt)
	{
		return "{\"id\":\"" + id + "\",\"name\":\"n" + id + "\",\"title\":\"" + title + "\",\"msg\":\"msg " + id
			+ "\",\"type\":\"" + type + "\",\"dt\":\"" + dt + "\"}";
	}

	static String notificationsJson(String... alarms)
	{
		return "{\"notifications\":[" + String.join(",", alarms) + "]}";
	}

	/** A saved state in the form AlarmMgr.getJson writes. */
	static String state(String alarms, String fired)
	{
		return "{\"notifications\": [" + alarms + "],\"overdue_alarm\":[" + fired + "]}";
	}

	/**
	 * Rereads the stored state into a fresh AlarmMgr, so the assertions see what was persisted.
	 */
	private AlarmMgr saved()
	{
		AlarmMgr mgr = new AlarmMgr();
		mgr.parseLocalAlarm(AlarmMgr.getLocalJson(context));
		return mgr;
	}

	/**
	 * Broadcasts sent in these tests are delivered through the main looper, so no receiver runs
	 * until this idles it.
	 */
	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alarm broadcast as the repeating alarm sends it, for a state saved directly. */
	private void deliverBroadcast()
	{
		context.sendBroadcast(new Intent(context, AlarmReceiver.class));
		idle();
	}

	private List<Notification> posted()
	{
		return shadowOf(notifications).getAllNotifications();
	}

	@Test
	public void startAlarmSavesPendingAlarmsAndSchedulesTheCheck()
	{
		// Ahead is still pending, and Past is an hour gone and is expected to be neither kept nor
		// recorded. Daily (type 0) is kept despite its old date and recorded as fired today.
		AlarmReceiver.startAlarm(notificationsJson(alarm(1, "Ahead", 3, at(HOUR)), alarm(2, "Past", 3, at(-HOUR)),
			alarm(3, "Daily", 0, "2020-01-01 00:00:00")));

		AlarmMgr state = saved();
		assertEquals(2, state.alarmItems.size());
		assertEquals(1, state.alarmItems.get(0).id);
		assertEquals(3, state.alarmItems.get(1).id);
		assertEquals(1, state.overdueItems.size());
		assertEquals(3, state.overdueItems.get(0).id);
		assertEquals(at(0).substring(0, 10), state.overdueItems.get(0).dt.substring(0, 10));

		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).type);
		assertEquals(10 * 60 * 1000L, scheduled.get(0).interval);
		assertEquals(AlarmReceiver.class.getName(),
			shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void startAlarmWithNothingChangesNothing()
	{
		// Both null and empty input are expected to leave storage empty and schedule nothing.
		AlarmReceiver.startAlarm(null);
		AlarmReceiver.startAlarm("");

		assertEquals("", AlarmMgr.getLocalJson(context));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void dueAlarmFiresOnceAndOpensTheGame() throws Exception
	{
		AlarmReceiver.startAlarm(notificationsJson(alarm(5, "Soon", 3, at(2000))));
		// The alarm was set two seconds ahead, so after three seconds the next check finds it due.
		Thread.sleep(3000);

		ScheduledAlarm check = alarms.peekNextScheduledAlarm();
		// Sends the scheduled PendingIntent directly, as Android would when the repeating alarm
		// goes off.
		check.operation.send();
		idle();

		assertEquals(1, posted().size());
		Notification shown = posted().get(0);
		assertEquals("Soon", shadowOf(shown).getContentTitle().toString());
		assertEquals("msg 5", shadowOf(shown).getContentText().toString());
		assertEquals(UnityPlayerNativeActivity.class.getName(),
			shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		AlarmMgr state = saved();
		assertEquals(0, state.alarmItems.size());
		assertEquals(5, state.overdueItems.get(0).id);

		// The alarm now sits only in the fired records, so a second check must not post again.
		check.operation.send();
		idle();
		assertEquals(1, posted().size());
	}

	@Test
	public void manifestDeclaresTheReceiver()
	{
		assertEquals("com.evnerel.yongzhexm", context.getPackageName());
		assertEquals(1, context.getPackageManager().queryBroadcastReceivers(new Intent(context, AlarmReceiver.class), 0).size());
	}

	@Test
	public void dailyAlarmFiresOnceOnALaterDay()
	{
		// The daily alarm last fired a day ago, so the first broadcast should fire it and stamp
		// today, while a second one on the same day should not.
		AlarmMgr.updateLocalJson(context, state(alarm(7, "Daily", 0, "2020-01-01 00:00:00"),
			"{\"id\":7,\"dt\":\"" + at(-24 * HOUR) + "\"}"));

		deliverBroadcast();
		assertEquals(1, posted().size());
		assertEquals(at(0).substring(0, 10), saved().overdueItems.get(0).dt.substring(0, 10));

		// Clears the posted notifications so that the count below reflects only the second
		// delivery.
		notifications.cancelAll();
		deliverBroadcast();
		assertEquals(0, posted().size());
	}

	@Test
	public void alarmsDueTogetherEachKeepTheirNotification()
	{
		// The two alarms are due together, and the title set requires both notifications to
		// remain, so neither may replace the other.
		AlarmMgr.updateLocalJson(context, state(alarm(1, "First", 3, at(-HOUR)) + "," + alarm(2, "Second", 3, at(-HOUR)), ""));

		deliverBroadcast();
		Set<String> titles = new HashSet<String>();
		for (Notification shown : posted())
			titles.add(shadowOf(shown).getContentTitle().toString());
		assertEquals(Set.of("First", "Second"), titles);
		assertEquals(0, saved().alarmItems.size());
	}
}
