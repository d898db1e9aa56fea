/*
 * Handles three broadcasts: boot, "NOTIFICACAO_DISPARADA" and "ALARME_DISPARADO". On boot the DAO
 * reactivates notifications and alarms. The other two load the saved event named by the "Uid"
 * extra and post either a plain reminder or an insistent alarm, both of which open
 * EventoNotiActivity. The alarm path shares the "salvaNotiClicked" preference with
 * BroadCastReceiverClick: a stop press sets it, and a background thread checks it ten seconds
 * later.
 */
package com.galmenix.agenda.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.galmenix.agenda.R;
import com.galmenix.agenda.activity.EventoNotiActivity;
import com.galmenix.agenda.entidade.Evento;
import com.galmenix.agenda.util.AgendaDAO;
import com.galmenix.agenda.util.UserSessionManager;

public class BroadcastReceiverAux extends BroadcastReceiver
{	
	private NotificationManager myNotificationManager;
	private String uid;
	private AgendaDAO dao;
	private UserSessionManager session;
	
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		// The system's boot broadcast carries no "Uid" extra, so uid is null on that path.
		uid = intent.getStringExtra("Uid");
		dao = new AgendaDAO(context);
		session = new UserSessionManager(context);
		
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) 
		{
			System.out.println("StartUpBootReceiver BOOT_COMPLETED = "+uid);
			dao.reativarNotificationAndAlarm();
		}
		if(intent.getAction().equals("NOTIFICACAO_DISPARADA"))
		{
			Intent i = new Intent(context, EventoNotiActivity.class);
			
			gerarNotificacao(context, i);
		}
		
		else if(intent.getAction().equals("ALARME_DISPARADO"))
		{
			Intent i = new Intent(context, EventoNotiActivity.class);
			
			gerarAlarme(context, i);
		}
		
		// Runs after every action, boot included, once the notification or alarm has been posted.
		dao.removeNotificationMemoria(uid);
	}
	
	@SuppressWarnings("deprecation")
	private void gerarNotificacao(Context context, Intent i)
	{
		Evento evento = dao.buscaEventoSalvo(uid);
		
		if(evento!=null)
		{
		
		// Serves as both the notification id and the PendingIntent request code, so a repost for
		// the same start time replaces the earlier one.
		int idNoti = (int) evento.getDataInicial().getTimeInMillis();
		myNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		i.putExtra("idEvento", evento.getId());
		i.putExtra("time", evento.getDataInicial().getTimeInMillis());
		i.putExtra("isNoti", true);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
		// request code.
		PendingIntent pI = PendingIntent.getActivity(context, idNoti, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context);
		
		Intent intentBtn = new Intent (context, BroadCastReceiverClick.class);
        intentBtn.setAction(BroadCastReceiverClick.BTN_CANCEL);
        intentBtn.putExtra("id", evento.getId());
        
		notiBuilder.setContentTitle(evento.getNomeEvento());
		notiBuilder.setContentText(evento.getObs());
		notiBuilder.setTicker(evento.getNomeEvento());
		notiBuilder.setSmallIcon(R.mipmap.ic_calendar_white);
		notiBuilder.setColor(context.getResources().getColor(R.color.accent));
		notiBuilder.setContentInfo(context.getResources().getString(R.string.app_name));
		notiBuilder.setContentIntent(pI);
		
		Notification n = notiBuilder.build();
				
		// The pattern alternates off and on in milliseconds: 150 off, 300 on, 150 off, 350 on.
		// Assigning flags replaces any flags the builder had set, leaving only auto-cancel.
		n.vibrate = new long[] { 150, 300, 150, 350 };
		n.flags = Notification.FLAG_AUTO_CANCEL;
		
		myNotificationManager.notify(idNoti, n);
		
		//Pega o tom padrão de notificação.
		Uri som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Ringtone toque = RingtoneManager.getRingtone(context, som);
		// The sound is played directly through a Ringtone and is not attached to the notification.
		toque.play();
		}
	}

	@SuppressWarnings("deprecation")
	private void gerarAlarme(final Context context, Intent i)
	{
		Evento evento = dao.buscaEventoSalvo(uid);

		if(evento!=null)
		{
		
		// Built from the end time, while the "time" extra still carries the start time.
		final int idAlert = (int) evento.getDataFinal().getTimeInMillis();
		myNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		
		i.putExtra("idEvento", evento.getId());
		i.putExtra("time", evento.getDataInicial().getTimeInMillis());
		i.putExtra("isNoti", true);
		PendingIntent pI = PendingIntent.getActivity(context, idAlert, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context);
		
		Intent intentBtn = new Intent (context, BroadCastReceiverClick.class);
        intentBtn.setAction(BroadCastReceiverClick.BTN_CANCEL);
        intentBtn.putExtra("id", idAlert);
		
		// Used both as the stop button and as the delete intent. Its int "id" extra equals
		// idAlert, so the click receiver cancels this exact notification.
		PendingIntent pb = PendingIntent.getBroadcast(context, idAlert, intentBtn, PendingIntent.FLAG_UPDATE_CURRENT);
		
		PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		boolean isScreenOn = manager.isScreenOn();
		
		// Wake locks are taken only when the screen is off. The 10000 ms timeout releases them on
		// its own.
		if(isScreenOn==false)
        {
			PowerManager.WakeLock wl = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "MyLock");
			wl.acquire(10000);
			PowerManager.WakeLock wlCpu = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
			wlCpu.acquire(10000);
        }
		
		notiBuilder.setContentTitle(context.getResources().getString(R.string.str_message_mostrar_lembrete));
		notiBuilder.setContentText(evento.getNomeEvento());
		notiBuilder.setTicker(evento.getNomeEvento());
		notiBuilder.setSmallIcon(R.mipmap.ic_alarm);
		notiBuilder.setColor(context.getResources().getColor(R.color.accent));

		notiBuilder.setContentInfo(context.getResources().getString(R.string.app_name));
		notiBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
		notiBuilder.addAction(R.mipmap.ic_alarm_off, context.getResources().getString(R.string.str_title_parar), pb);
		// Swiping the alarm away counts as pressing stop, so it is not posted again.
		notiBuilder.setDeleteIntent(pb);
		notiBuilder.setAutoCancel(true);
		notiBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		notiBuilder.setContentIntent(pI);
		
		Uri som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		notiBuilder.setSound(som);
		
		final Notification n = notiBuilder.build();
				
		n.vibrate = new long[] { 950, 500, 950, 500 };
		// These two flags use separate bits, so the sum equals a bitwise OR. FLAG_INSISTENT
		// repeats the sound until the notification is cancelled or the shade is opened.
		n.flags = Notification.FLAG_AUTO_CANCEL+Notification.FLAG_INSISTENT;
		
		myNotificationManager.notify(idAlert, n);
		
		// Após 10 s, sem clique em parar, renotifica sem repetir o som
		Thread threadSound = new Thread()
        {
        	@Override
        	public void run() 
        	{
        		super.run();
        		
        		// Sleeps on its own thread, so the receiver returns without waiting.
        		SystemClock.sleep(10000);
        		
        		if(session.pref.getBoolean("salvaNotiClicked", false)!=true)
        		{
    				n.flags = Notification.FLAG_AUTO_CANCEL;
    				myNotificationManager.notify(idAlert, n);
        		}
        		
        		// Cleared after each check, so the next alarm starts unclicked. This single
        		// preference is shared by every alarm.
        		session.salvaNotiClicked(false);	
			}
        };
        
        threadSound.start();
		}
	}
}
