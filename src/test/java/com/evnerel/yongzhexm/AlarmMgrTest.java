/*
 * Checks how AlarmMgr reads its JSON: a saved state survives a getJson round trip with its escaped
 * text and fired records intact, and a template parse stops at the first entry that lacks keys.
 */
package com.evnerel.yongzhexm;

import static com.evnerel.yongzhexm.AlarmReceiverTest.alarm;
import static com.evnerel.yongzhexm.AlarmReceiverTest.notificationsJson;
import static com.evnerel.yongzhexm.AlarmReceiverTest.state;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmMgrTest
{
	@Test
	public void savedStateKeepsQuotedTextAndFiredRecords()
	{
		AlarmMgr mgr = new AlarmMgr();
		// The title holds JSON escapes, so after the round trip it should read as a real quote and
		// newline.
		mgr.parseLocalAlarm(state(alarm(4, "Say \\\"hi\\\"\\n", 0, "2020-01-01 08:30:00"), "{\"id\":4,\"dt\":\"2020-01-02 09:00:00\"}"));
		AlarmMgr back = new AlarmMgr();
		back.parseLocalAlarm(mgr.getJson());

		assertEquals("Say \"hi\"\n", back.alarmItems.get(0).title);
		assertEquals(0, back.alarmItems.get(0).type);
		assertEquals("2020-01-02 09:00:00", back.overdueItems.get(0).dt);
	}

	@Test
	public void templateEntryMissingAKeyEndsTheParse()
	{
		AlarmMgr mgr = new AlarmMgr();
		// The middle entry has only an id, so the well-formed third entry is expected to be
		// dropped too.
		mgr.parseAlarmTemplate(notificationsJson(alarm(1, "Kept", 3, "2999-01-01 00:00:00"), "{\"id\":\"2\"}",
			alarm(3, "Lost", 3, "2999-01-01 00:00:00")));

		assertEquals(1, mgr.alarmItems.size());
		assertEquals("Kept", mgr.alarmItems.get(0).title);
	}
}
