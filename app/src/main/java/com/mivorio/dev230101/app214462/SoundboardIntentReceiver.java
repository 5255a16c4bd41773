/*
 * A broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.mivorio.dev230101.app214462;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive (Context context, Intent intent) {
	}
}
