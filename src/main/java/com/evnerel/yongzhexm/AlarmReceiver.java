/*
 * Arms a repeating wake-up broadcast from the running Unity activity and, on each broadcast, posts
 * notifications for alarms that have come due. startAlarm turns the template JSON into stored
 * state through AlarmMgr and schedules the broadcast. onReceive reloads that stored state,
 * notifies and records each due alarm, and saves the result so the next broadcast sees which
 * alarms already fired. A notification opens the activity named by m_className when tapped.
 */
package com.evnerel.yongzhexm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * Loaded by name in notify; if the app's class loader has no class by this name, no
	 * notification is posted.
	 */
	public static String m_className = "net.fishuv.yzdel.renrengame.UnityPlayerNativeActivity";
	
	public static void startAlarm(String notifications)
	{
		Log.d("fishluvyz", "++++++++++++++++++++++++++++++++++++++++++++");
		Log.d("fishluvyz", "startAlarm " + AlarmMgr.formatDate(new Date()));
		Log.d("fishluvyz", "startAlarm: " + notifications);
		
		try
		{
			Activity act = UnityPlayer.currentActivity;
			
	        // A null or empty template leaves the stored alarms and any scheduled broadcast
	        // untouched.
	        if (notifications != null && !notifications.equals(""))
	        {
		        AlarmManager am = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE); 
		        Intent intent = new Intent(act, AlarmReceiver.class); 
		        
				AlarmMgr alarmMgr = new AlarmMgr();
				alarmMgr.parseAlarmTemplate(notifications);
				
				AlarmMgr.delLocalJson(act);
				AlarmMgr.updateLocalJson(act, alarmMgr.getJson());
				
		        // Request code 0 with the same intent gives the same PendingIntent on every call,
		        // so setRepeating replaces the previous schedule instead of adding another. The
		        // alarm repeats every 600000 ms (10 minutes). Its RTC trigger time of 60000 ms
		        // after the epoch is already past, so the first broadcast comes at once.
		        PendingIntent pendingIntent = PendingIntent.getBroadcast(act, 0, intent, 0);
		        
		        // startTime, intervalTime
		        am.setRepeating(AlarmManager.RTC_WAKEUP, 60000L, 1000*60*10, pendingIntent); 
	        }
		}
		catch (Exception e)
		{
			Log.d("fishluvyz", e.getMessage());
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{		
		try
		{
			// Each broadcast builds fresh state from preferences, since nothing is kept in memory
			// between broadcasts.
			AlarmMgr alarmMgr = new AlarmMgr();
			
			String json = AlarmMgr.getLocalJson(context);
			// parse the json and always update it in the persistent storage
			alarmMgr.parseLocalAlarm(json);
			
			ArrayList<AlarmMgr.AlarmItem> triggeredAlarms = alarmMgr.getNotifiedItems();
			for (int i = 0; i < triggeredAlarms.size(); i++)
			{
				AlarmMgr.AlarmItem item = triggeredAlarms.get(i);
				notify(context, item.id, item.title, item.msg);
				alarmMgr.addOverdueItem(item);
			}
			
			// Writing back after the loop keeps the new records and the removed type 3 alarms for
			// the next broadcast; without it every due alarm would fire again ten minutes later.
			AlarmMgr.updateLocalJson(context, alarmMgr.getJson());
		}
		catch (Exception e)
		{
			Log.d("fishluvyz", e.getMessage());
		}
	}
	
	/**
	 * Returns without posting, after printing a stack trace, when the app info or the activity
	 * class can't be found. The tap intent uses request code 0, so all notifications share one
	 * PendingIntent that opens the same activity.
	 */
	void notify(Context context, int id, String title, String msg)
	{
		PackageManager pm = context.getPackageManager();
		int iconId = 0;
		try
		{
			ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			iconId = applicationInfo.icon;
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
			return;
		}
		

		Log.d("fishluvyz", "m_className : " + m_className);
        // 设置并启动的Intent
		Class<?> activityClass = null;
        try
        {
        	ClassLoader cl = context.getClassLoader();
            activityClass = cl.loadClass(m_className);
        }
        catch (ClassNotFoundException e1)
        {
			Log.d("fishluvyz", "m_className exception: " + m_className);
            e1.printStackTrace();
            return;
        }

        Intent mintent = new Intent(context, activityClass);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mintent, 0);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(iconId, "勇者逗饿龙", System.currentTimeMillis());
		// 点击后自动清除
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, title, msg, pendingIntent);
		// Posted under the alarm's id, so it replaces only that alarm's own earlier notification.
		nm.notify(id, notification);// 发送通知

	}

}
