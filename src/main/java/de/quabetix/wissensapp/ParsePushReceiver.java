/*
 * Handles broadcasts that carry the brick-update action. It parses the JSON string in the extras
 * and logs the brick ID and the update mode, and does nothing more with them. Broadcasts with any
 * other action are ignored.
 */
package de.quabetix.wissensapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushReceiver extends BroadcastReceiver {

	public static final String INTENT_ACTION_UPDATE_BRICK = "de.quabetix.wissensapp.BRICK_UPDATE";
	private static final String TAG = ParsePushReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(INTENT_ACTION_UPDATE_BRICK)) {
			try {
				final JSONObject json = new JSONObject(intent.getExtras()
						.getString("com.parse.Data"));
				final long brickId = json.getLong("brickId");
				final String mode = json.getString("mode");
				Log.d(TAG, "Received BRICK_UPDATE for Brick.ID=" + brickId
						+ " with UpdateMode=" + mode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
