/*
 * Holds alarm definitions and per-alarm firing records, converts them to and from JSON kept in the
 * default shared preferences, and decides which alarms are due. A template goes through
 * parseAlarmTemplate and is then stored with getJson and updateLocalJson. Each later check reads
 * it back with getLocalJson and parseLocalAlarm, asks getNotifiedItems for due items, records each
 * one through addOverdueItem, then saves getJson again. alarmItems and overdueItems are the shared
 * state, and both parse methods clear them first. The overdue records are what keep a daily alarm
 * from firing more than once per calendar day.
 */
package com.evnerel.yongzhexm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class AlarmMgr
{
	/**
	 * Alarms still eligible to fire; a type 3 entry is removed when addOverdueItem first records
	 * it.
	 */
	public ArrayList<AlarmItem> alarmItems;
	/**
	 * Firing records keyed by alarm id; dt holds the yyyy-MM-dd HH:mm:ss time the alarm was last
	 * recorded.
	 */
	public ArrayList<OverdueAlarmItem> overdueItems;

	/**
	 * Preference key under which getJson output is stored; all three preference helpers use it.
	 */
	static String LOCAL_JSON_KEY = "fishluvyz_alarm";
	
	public AlarmMgr()
	{
		alarmItems = new ArrayList<AlarmItem>();
		overdueItems = new ArrayList<OverdueAlarmItem>();
	}

	/**
	 * Returns true for any type other than 0 and 3, since bOverdue starts true. Type 0 compares
	 * only the time of day, so an 08:30:00 alarm (secAlarm 30600) counts as overdue from 08:30:01
	 * every day. Type 3 compares the full date and time.
	 */
	boolean isAlarmOverdue(AlarmItem alarm)
	{
		boolean bOverdue = true;
		Date dtAlarm = parseDateTime(alarm.dt);
		Date dtNow = new Date();
		if (alarm.type == 0)
		{
			int secAlarm = dtAlarm.getHours() * 3600 + dtAlarm.getMinutes() * 60 + dtAlarm.getSeconds();
			int secNow = dtNow.getHours() * 3600 + dtNow.getMinutes() * 60 + dtNow.getSeconds();
			bOverdue = (secNow > secAlarm);
		}
		else if (alarm.type == 3)
		{
			Calendar caNow = Calendar.getInstance();
			Calendar caAlarm = Calendar.getInstance();
			caAlarm.setTime(dtAlarm);

			bOverdue = (caNow.getTimeInMillis() > caAlarm.getTimeInMillis());
		}
		return bOverdue;
	}
	
	class AlarmItem
	{
		public int id;
		public String name;
		public String title;
        public String msg;
        public int type;
        public String dt;
	}
	
	/**
	 * type is set only by addOverdueItem and is neither written by getJson nor read back, so
	 * parsed records keep 0.
	 */
	class OverdueAlarmItem
	{
		public int id;
		public int type;
        public String dt;
	}
	
	/**
	 * Loads a template, keeping every type 0 alarm and any other alarm only while isAlarmOverdue
	 * reports it still ahead, so past type 3 entries and unknown types are dropped. A failure
	 * midway is logged and leaves the items parsed before it in place.
	 */
	public void parseAlarmTemplate(String json)
	{
		alarmItems.clear();
		overdueItems.clear();

		try
		{
			JSONObject jsonObj = new JSONObject(json);
			JSONArray alarmArray = jsonObj.getJSONArray("notifications");
			for (int i = 0; i < alarmArray.length(); i++)
			{
				JSONObject itemObj = alarmArray.getJSONObject(i);
				
				AlarmItem alarmItem = new AlarmItem();
				// If parseInt fails here, control jumps to the catch below and the rest of the
				// array is skipped.
				alarmItem.id = Integer.parseInt(itemObj.getString("id"));
				alarmItem.name = itemObj.getString("name");
				alarmItem.title = itemObj.getString("title");
				alarmItem.msg = itemObj.getString("msg");
				alarmItem.type = Integer.parseInt(itemObj.getString("type"));
				alarmItem.dt = itemObj.getString("dt");

				if (alarmItem.type == 0 || !isAlarmOverdue(alarmItem))
					alarmItems.add(alarmItem);

				// A daily alarm whose time has already passed today gets a record stamped now, so
				// getNotifiedItems won't fire it until the next calendar day. For example, loading
				// an 08:30 alarm at 09:00 (32400 > 30600) suppresses it until after 08:30
				// tomorrow.
				if (alarmItem.type == 0)
				{
					Date dtAlarm = parseDateTime(alarmItem.dt);
					Date dtNow = new Date();
					int secAlarm = dtAlarm.getHours() * 3600 + dtAlarm.getMinutes() * 60 + dtAlarm.getSeconds();
					int secNow = dtNow.getHours() * 3600 + dtNow.getMinutes() * 60 + dtNow.getSeconds();
					Log.d("fishluvyz", "load json, type 0, secNow = " + secNow + ", secAlarm = " + secAlarm + "," + (secNow > secAlarm));
					if (secNow > secAlarm)
					{
						OverdueAlarmItem overdueItem = new OverdueAlarmItem();
						overdueItem.id = alarmItem.id;
						overdueItem.dt = formatDate(dtNow);
						overdueItems.add(overdueItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.d("fishluvyz", "parseAlarmTemplate error: " + e.getMessage());
		}	
	}

	/**
	 * Reads back what getJson wrote, with no filtering, so the lists come back exactly as saved.
	 * An empty string, which getLocalJson returns when nothing is stored, throws inside the try
	 * and leaves both lists empty.
	 */
	public void parseLocalAlarm(String json)
	{
		alarmItems.clear();
		overdueItems.clear();

		try
		{
			JSONObject jsonObj = new JSONObject(json);
			JSONArray alarmArray = jsonObj.getJSONArray("notifications");
			for (int i = 0; i < alarmArray.length(); i++)
			{
				JSONObject itemObj = alarmArray.getJSONObject(i);
				
				AlarmItem alarmItem = new AlarmItem();
				alarmItem.id = Integer.parseInt(itemObj.getString("id"));
				alarmItem.name = itemObj.getString("name");
				alarmItem.title = itemObj.getString("title");
				alarmItem.msg = itemObj.getString("msg");
				alarmItem.type = Integer.parseInt(itemObj.getString("type"));
				alarmItem.dt = itemObj.getString("dt");
				alarmItems.add(alarmItem);
			}
			
			// Both arrays must be present; a missing overdue_alarm throws after alarmItems has
			// been filled, leaving overdueItems empty.
			JSONArray overdueAlarmArray = jsonObj.getJSONArray("overdue_alarm");
			for (int i = 0; i < overdueAlarmArray.length(); i++)
			{
				JSONObject overdueAlarmObj = overdueAlarmArray.getJSONObject(i);
				
				OverdueAlarmItem overdueAlarmItem = new OverdueAlarmItem();
				overdueAlarmItem.id = overdueAlarmObj.getInt("id");
				overdueAlarmItem.dt = overdueAlarmObj.getString("dt");
				overdueItems.add(overdueAlarmItem);
			}
		}
		catch (Exception e)
		{
			Log.d("fishluvyz", "parseAlarmTemplate error: " + e.getMessage());
		}	
	}
	
	/**
	 * Builds JSON by concatenation in the layout both parse methods read. JSONObject.quote escapes
	 * the string fields, while id and type are written as bare numbers.
	 */
	public String getJson()
	{
		String json = "{";
		
		json += "\"notifications\": [";
		for (int i = 0; i < alarmItems.size(); i++)
		{
			AlarmItem alarm = alarmItems.get(i);
			if (i > 0)
				json += ",";
			
			json += "{";
			json += "\"id\":" + alarm.id + ",";
			json += "\"name\":" + JSONObject.quote(alarm.name) + ",";
			json += "\"title\":" + JSONObject.quote(alarm.title) + ",";
			json += "\"msg\":" + JSONObject.quote(alarm.msg) + ",";
			json += "\"type\":" + alarm.type + ",";
			json += "\"dt\":" + JSONObject.quote(alarm.dt);
			json += "}";
		}
		json += "],";
		
		json += "\"overdue_alarm\":[";
		for (int i = 0; i < overdueItems.size(); i++)
		{
			OverdueAlarmItem overdueItem = overdueItems.get(i);
			if (i > 0)
				json += ",";
			
			json += "{";
			json += "\"id\":" + overdueItem.id + ",";
			json += "\"dt\":" + JSONObject.quote(overdueItem.dt);
			json += "}";
		}
		json += "]";
		
		json += "}";
		
		return json;
	}
	
	/**
	 * Linear search returning the first record with this id, or null when there is none.
	 */
	OverdueAlarmItem getOverdueItemById(int id)
	{
		for (int i = 0; i < overdueItems.size(); i++)
		{
			OverdueAlarmItem item = overdueItems.get(i);
			if (item.id == id)
				return item;
		}
		return null;
	}
	
	// note there are two types
	// 0: daily alarm, only the time of day is checked.
	// 3: fixed time, the full date and time is checked
	public ArrayList<AlarmItem> getNotifiedItems()
	{
		// Builds a fresh list and leaves alarmItems unchanged, so the caller must record each
		// returned item with addOverdueItem or it is returned again on the next call.
		ArrayList<AlarmItem> items = new ArrayList<AlarmItem>();
		for (int i = 0; i < alarmItems.size(); i++)
		{
			AlarmItem item = alarmItems.get(i);
			if (item.type == 0)
			{
				Date dtAlarm = parseDateTime(item.dt);
				Date dtNow = new Date();
				
				int secAlarm = dtAlarm.getHours() * 3600 + dtAlarm.getMinutes() * 60 + dtAlarm.getSeconds();
				int secNow = dtNow.getHours() * 3600 + dtNow.getMinutes() * 60 + dtNow.getSeconds();
				
				Log.d("fishluvyz", "secNow = " + secNow + ", secAlarm = " + secAlarm + ", " + (secNow > secAlarm));			
				if (secNow > secAlarm)
				{
					// check if this alarm has already fired (for type 0)
					OverdueAlarmItem overdueItem = getOverdueItemById(item.id);
					if (overdueItem == null)
						items.add(item);
					else
					{
						Date dtOverdue = parseDateTime(overdueItem.dt);
						// Fires only when the last record falls on another calendar day. For
						// example, an 08:30 alarm recorded yesterday at 08:35 fires again today
						// once it is past 08:30, but a record from today suppresses it.
						if (dtOverdue.getYear() != dtNow.getYear() || dtOverdue.getMonth() != dtNow.getMonth() || dtOverdue.getDate() != dtNow.getDate())
							items.add(item);
					}
				}
			}
			else if (item.type == 3)
			{
				Calendar dtAlarm = Calendar.getInstance();
				dtAlarm.setTime(parseDateTime(item.dt));
				
				Calendar dtNow = Calendar.getInstance();
				
				long secAlarm = dtAlarm.getTimeInMillis() / 1000;
				long secNow = dtNow.getTimeInMillis() / 1000;
				
				Log.d("fishluvyz", "secNow = " + secNow + ", secAlarm = " + secAlarm + ", " + (secNow > secAlarm));			
				// A type 3 alarm is returned on every call after its time until addOverdueItem
				// removes it from alarmItems.
				if (secNow > secAlarm)
				{
					items.add(item);
				}
			}
		}
		return items;
	}
	
	/**
	 * Keeps at most one record per id; an existing record gets today's date, so a daily alarm
	 * fires once a day. Type 3 alarms fire once, so they are removed from the alarm list.
	 */
	public void addOverdueItem(AlarmItem overdueItem)
	{
		// already exist
		for (int i = 0; i < overdueItems.size(); i++)
		{
			if (overdueItems.get(i).id == overdueItem.id)
			{
				overdueItems.get(i).dt = formatDate(new Date());
				return;
			}
		}
		OverdueAlarmItem oai = new OverdueAlarmItem();
		oai.id = overdueItem.id;
		oai.type = overdueItem.type;
		oai.dt = formatDate(new Date());
		overdueItems.add(oai);
		
		// delete from the alarmItems list for type 3 items
		if (overdueItem.type == 3)
		{
			// remove matches with equals, which AlarmItem does not override. This works only
			// because the caller passes the same instance that getNotifiedItems took from
			// alarmItems.
			alarmItems.remove(overdueItem);
		}
	}

	public static String formatDate(Date dt)
	{
		// Same pattern that parseDateTime reads, so stored record times round-trip through getJson
		// and parseLocalAlarm.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}
	
	/**
	 * Parses yyyy-MM-dd HH:mm:ss in the default time zone. On a ParseException it logs and returns
	 * the current time, so a malformed string reads as now.
	 */
	public static Date parseDateTime(String dtStr)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dt = new Date();
		try
		{
			dt = sdf.parse(dtStr);
		}
		catch (ParseException e)
		{
			Log.d("fishluvyz", "parseDateTime failed. " + e.getMessage());
		}
		
		return dt;
	}
	
	public static String getLocalJson(Context context)
	{
		SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Returns an empty string when nothing has been stored yet.
		return sprefs.getString(LOCAL_JSON_KEY, "");
	}
	
	public static void delLocalJson(Context context)
	{
		SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor e = sprefs.edit();
		e.remove(LOCAL_JSON_KEY);
		
		// commit writes synchronously, so the key is gone before startAlarm calls updateLocalJson.
		e.commit();
	}
	
	public static void updateLocalJson(Context context, String json)
	{
		SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor e = sprefs.edit();
		e.putString(LOCAL_JSON_KEY, json);
		
		e.commit();
	}
}
