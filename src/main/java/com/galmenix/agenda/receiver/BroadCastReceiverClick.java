/*
 * Handles the stop action of alarm notifications. For BTN_CANCEL it cancels the notification whose
 * int id is in the "id" extra and records the press with salvaNotiClicked(true), which the alarm
 * thread in BroadcastReceiverAux reads.
 */
package com.galmenix.agenda.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galmenix.agenda.util.UserSessionManager;

public class BroadCastReceiverClick extends BroadcastReceiver{
	
	public static final String BTN_CANCEL = "com.galmenix.agenda.receiver.BTN_CANCEL";
	private UserSessionManager session;
	
    @Override
	public void onReceive(Context context, Intent intent) {
		
		session = new UserSessionManager(context);

		if(intent.getAction().equals(BTN_CANCEL))
		{
			NotificationManager nm
 = (NotificationManager)
 context.getSystemService(Context.NOTIFICATION_SERVICE);
 nm.cancel(intent.getExtras().getInt("id"));
 
 session.salvaNotiClicked(true);
		}
	}
}
