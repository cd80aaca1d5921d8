/*
 * Sends the brick-update action to the app's own package and checks what the receiver logs. A
 * payload with both brick id and mode must produce one line naming both. A payload without an id
 * must be handled without the test failing.
 */
package de.quabetix.wissensapp;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ParsePushReceiverTest extends WdbTestBase {

	/**
	 * Only entries under the receiver's log tag are searched, and the whole message must match
	 * exactly.
	 */
	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ParsePushReceiver")) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void brickUpdateBroadcastIsReadAndLogged() {
		app().sendBroadcast(new Intent(ParsePushReceiver.INTENT_ACTION_UPDATE_BRICK).setPackage(app().getPackageName())
				.putExtra("com.parse.Data", "{\"brickId\": 42, \"mode\": \"UPDATE\"}"));
		idle();
		assertTrue(logged("Received BRICK_UPDATE for Brick.ID=42 with UpdateMode=UPDATE"));

		// a broken payload is only reported
		app().sendBroadcast(new Intent(ParsePushReceiver.INTENT_ACTION_UPDATE_BRICK).setPackage(app().getPackageName())
				.putExtra("com.parse.Data", "{\"mode\": \"UPDATE\"}"));
		idle();
	}
}
