/*
 * Schedules local notifications for a Unity game with AlarmManager and posts them when an alarm
 * broadcasts back to this receiver. The public Register builds a BleachNotification and sets an
 * alarm whose PendingIntent carries its fields as extras. It also stores those fields in the
 * "Notification" SharedPreferences under keys prefixed with the id. onReceive posts the
 * notification from the extras, and for a one-shot it first marks the id -1. On boot-completed,
 * each stored id not marked -1 is reloaded and its alarm set again without saving, and Unregister
 * cancels the alarm and the shown notification and marks the id -1.
 */
package com.raldador.unicorn;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Stored entries are looked up by scanning ids 0 to NotificationCount - 1, so an id of 10 or
	 * more is saved but never restored at boot.
	 */
	static final int NotificationCount = 10;
	/**
	 * One day in milliseconds: the step used to move past trigger times of repeating notifications
	 * forward.
	 */
	static final int RepeatInterval = 86400000;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		String str = intent.getAction();
		
		Log.d("Unity", "Bleach: onReceive......................"+str);
		
		// Alarms are cleared when the device restarts, so the boot broadcast re-registers each
		// stored entry; isSave is false because the preferences already hold them. A stored
		// one-shot whose time has passed fires at once.
		if(str != null && str.equals(Intent.ACTION_BOOT_COMPLETED)){
			ArrayList<BleachNotification> l = LoadAllNotification(context);
			for (BleachNotification bn : l) {
				AlarmReceiver.Register(context, bn, false);
			}
			
			return;
		}
		
		// Defaults to true, so a broadcast without a repeat extra never disables its id.
		boolean repeat = intent.getBooleanExtra("repeat", true);

		if(!repeat){
			int id = intent.getIntExtra("id", -1);
			if(id != -1){
				// A one-shot alarm will not fire again, so its id is marked -1 and the boot reload
				// skips it.
				DisableNotification(context,id);
			}
		}
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		ApplicationInfo applicationInfo = null; 
		
		try {
			PackageManager pm = context.getPackageManager();
			applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			Log.d("Unity", "Bleach: onReceive failed, reason: get applicationInfo failed.");
		}
		
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(applicationInfo.icon); //通知的图标
	
        //在通知的时候，在状态栏显示的内容
        builder.setTicker("");
        //通知时显示的内容标题
        builder.setContentTitle(intent.getStringExtra("title"));
        //通知内容
        builder.setContentText(intent.getStringExtra("content"));
        //设置通知时间，通常是系统获取到的时间
        builder.setWhen(System.currentTimeMillis());

        builder.setDefaults(Notification.DEFAULT_ALL);
        //设置自动删除，当点击通知时，通知自动删除
        builder.setAutoCancel(true);
        
  		// Tapping opens the app's launcher activity; CLEAR_TOP with SINGLE_TOP reuses a running
  		// instance instead of stacking a new one.
  		Intent myIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());  
  		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);  
  		  
  		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);  
  		builder.setContentIntent(pendingIntent);
  		 
  		Notification notification = builder.build();
  		
  		// The id extra is also the notification id, so a later alarm for the same id replaces the
  		// shown notification, and Unregister removes it by the same number.
  		nm.notify(intent.getIntExtra("id", 0), notification);
  	    
  		Log.d("Unity", "Bleach: notify succeed!");
	}
	
	/**
	 * secondsFromNow is added to the current wall-clock time, and cricleTime goes to setRepeating
	 * as the interval in milliseconds. Example: 60 puts the first trigger one minute ahead, and
	 * with repeat and 3600000 it then fires hourly.
	 */
	public static void  Register(int id,String name, String title, String content, int secondsFromNow, boolean repeat, int cricleTime){
		Calendar calendar = Calendar.getInstance();  
		
		calendar.setTimeInMillis(System.currentTimeMillis());  
		
		calendar.add(Calendar.SECOND, secondsFromNow);
		
		long triggerMillis = calendar.getTimeInMillis();
		
		BleachNotification bn = new BleachNotification(id, name, title, content, triggerMillis, repeat, cricleTime);
		// Unity's current activity serves as the Context, so this needs a live Unity activity;
		// isSave true stores the entry for the boot restore.
		AlarmReceiver.Register(UnityPlayer.currentActivity, bn, true);
		
		// Echoes the entry to the "message" method of the "Main Camera" GameObject. Example: id 3,
		// name daily, title Hi, content Bye and 60 seconds give "3 daily Hi:Bye 60".
		UnityPlayer.UnitySendMessage("Main Camera", "message", id+" "+name+" "+title+":"+content+" "+secondsFromNow);
	}
	
	private static void Register(Context context, BleachNotification bn,boolean isSave){
		Intent intent = new Intent(context, AlarmReceiver.class); 
		
		intent.putExtra("name", bn.Name);
		intent.putExtra("title", bn.Title);
		intent.putExtra("content", bn.Content);
		
		intent.putExtra("id", bn.Id);
		intent.putExtra("repeat", bn.Repeat);
		intent.putExtra("cricleTime", bn.CricleTime);
		
		// The id is the request code, so each id gets its own PendingIntent. FLAG_CANCEL_CURRENT
		// drops any earlier one for that id, so registering an id again replaces its alarm and
		// extras.
		PendingIntent pi = PendingIntent.getBroadcast(context, bn.Id, intent, PendingIntent.FLAG_CANCEL_CURRENT);  
		
		AlarmManager am = (AlarmManager)context.getSystemService(Activity.ALARM_SERVICE); 
		// Repeating alarms use cricleTime as the interval; one-shots use setExact on KitKat and
		// later because plain set may be deferred and batched there.
		if (bn.Repeat) { 
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				am.setRepeating(AlarmManager.RTC_WAKEUP, bn.TriggerMillis, bn.CricleTime, pi); 
			}
			else{
				am.setRepeating(AlarmManager.RTC_WAKEUP, bn.TriggerMillis, bn.CricleTime, pi); 
			}

		}
		else{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				am.setExact(AlarmManager.RTC_WAKEUP, bn.TriggerMillis, pi);
			}
			else{
				am.set(AlarmManager.RTC_WAKEUP, bn.TriggerMillis, pi);
			}
		}
		
		if(isSave){
			SaveNotification(bn);
		}
		
		Log.d("Unity", "Bleach: Start Alarm...,id: "
				+bn.Id
				+"  name: "
				+bn.Name
				+"  title: "
				+bn.Title
				+"  content: "
				+bn.Content
				+"  triggerMillis: "
				+bn.TriggerMillis
				+"  currentTime:"
				+System.currentTimeMillis()
				+"  repeat: "
				+bn.Repeat
				);
	}
	
	public static void Unregister(int id){
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent(activity, AlarmReceiver.class); 

		// Uses the same component and request code that Register used for this id, so the cancel
		// matches that id's alarm; extras play no part in the match.
		PendingIntent pi = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);  
		
		AlarmManager am = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE); 
		
		am.cancel(pi);
		
		NotificationManager mNM = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
		// Also removes the notification if it is showing, then marks the id -1 so a reboot does
		// not restore it.
		mNM.cancel(id);
		
		DisableNotification(activity,id);
		
		Log.d("Unity", "Bleach: Cancel, id: "+ id);
	}
	
	private static void DisableNotification(Context context, int id){
		// Only the flag key becomes -1 and the other fields stay stored; a later SaveNotification
		// for the id sets the flag back to 1.
		SharedPreferences sp  = context.getSharedPreferences("Notification", Context.MODE_APPEND);  
		SharedPreferences.Editor edit = sp.edit(); 
		
		String sid = String.valueOf(id);
		edit.putInt(sid, -1);

		edit.commit();
	}
	
	private static void SaveNotification(BleachNotification notification){
		// Takes its Context from UnityPlayer.currentActivity, so, like the public Register, it
		// depends on a live Unity activity.
		Activity activity = UnityPlayer.currentActivity;
		SharedPreferences sp  = activity.getSharedPreferences("Notification", Context.MODE_APPEND);  
		SharedPreferences.Editor edit = sp.edit(); 
		
		String sid = String.valueOf(notification.Id);
		
		// The bare id key holds the flag (1 active, -1 disabled). Each field sits under the id
		// followed by name, title, content, triggerTime, repeat or cricleTime, e.g. "3title".
		edit.putInt(sid, 1);
		edit.putString(sid+"name", notification.Name);
		edit.putString(sid+"title", notification.Title);
		edit.putString(sid+"content", notification.Content);
		edit.putLong(sid+"triggerTime", notification.TriggerMillis);
		edit.putBoolean(sid+"repeat", notification.Repeat);
		edit.putInt(sid+"cricleTime", notification.CricleTime);

		edit.commit();
	}

	private static ArrayList<BleachNotification> LoadAllNotification(Context context){
		ArrayList<BleachNotification> l = new ArrayList<BleachNotification>();
		
		SharedPreferences sp  = context.getSharedPreferences("Notification", Context.MODE_APPEND);  

		for(int i =0;i<NotificationCount;++i){
			String id = String.valueOf(i);
			// A missing flag defaults to -1 and is skipped like a disabled entry.
			int n = sp.getInt(id, -1);
			if(n!=-1){
				// This goes through the constructor, so a repeating entry's stored trigger time is
				// moved forward past now here.
				BleachNotification bn = new BleachNotification(
						i,sp.getString(id+"name", ""),
						sp.getString(id+"title", ""),
						sp.getString(id+"content", ""),
						sp.getLong(id+"triggerTime", 0),
						sp.getBoolean(id+"repeat", false),
						sp.getInt(id+"cricleTime",0));

				l.add(bn);
			}
		}
		return l;
	}
	
	/**
	 * Holds one notification's fields as they pass between Register, the alarm extras and the
	 * preferences.
	 */
	static class BleachNotification{
		public int Id;
		public String Name;
		public String Title;
		public String Content;
		public long TriggerMillis;
		public boolean Repeat;
		public int CricleTime;
		
		public BleachNotification(int id,String name, String title, String content, long triggerMillis, boolean repeat, int cricleTime){
			Id = id;
			Name = name;
			Title = title;
			Content = content;
			// Only repeating entries are advanced. Example: a repeating trigger 1000 ms in the
			// past moves one RepeatInterval ahead, to 86,399,000 ms from now, while a one-shot
			// keeps its past time.
			TriggerMillis = repeat ? GetNextRepeatTime(triggerMillis) : triggerMillis;
			Repeat = repeat;
			CricleTime=cricleTime;
		}
		
		// Moves a past trigger time forward in whole days until it lies in the future
		private long GetNextRepeatTime(long time){
			long now = System.currentTimeMillis();
			
			// A time exactly equal to now is kept, and for an old time the loop runs once per
			// elapsed day.
			while(time < now) {
				time += RepeatInterval;
			} 
			
			return time;
		}
	}
}
