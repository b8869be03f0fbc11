/*
 * Static helpers that take the calling Activity. They read the activity's manifest meta-data,
 * measure the screen diagonal, and read the OS level, IMEI and SIM operator. They also end the
 * process, either after a confirm dialog or with a relaunch scheduled through AlarmManager. The
 * methods share no state, and each call reads only from the given activity's services or package
 * manager.
 */
package com.raldador.raldador_sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

public class AndroidUtils
{
	/**
	 * 获取清单文件中的meta-data
	 */
	public static String getStringMetaData(Activity context, String key){
		String msg = "";
		try {
			// Reads meta-data from this activity's own manifest entry, not the application entry.
			// If the lookup throws or the entry has no meta-data, the result stays "". If the key
			// is absent, getString gives null.
			ActivityInfo info = context.getPackageManager().getActivityInfo(
					context.getComponentName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) msg = info.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return msg;
	}

	/**
	 * 获取清单文件中的meta-data
	 */
	public static int getIntMetaData(Activity context, String key){
		// Unlike the string variant, a missing key, missing meta-data and a failed lookup all give
		// 0, so a stored 0 can't be told apart from an absent entry.
		int msg = 0;
		try {
			ActivityInfo info = context.getPackageManager().getActivityInfo(
					context.getComponentName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) msg = info.metaData.getInt(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return msg;
	}
	
	/**
	 * 获取设备的屏幕尺寸-寸
	 */
	@SuppressLint("DefaultLocale")
	@TargetApi(17)
	public static String getDeviceInch(Activity context){
    	
    	String inch = "";
    	
        // getRealSize counts the system bars as well, unlike getSize, so the diagonal covers the
        // whole panel; it needs API 17, hence the TargetApi.
        Point realSize = new Point();
        
        Display display = context.getWindowManager().getDefaultDisplay();
        display.getRealSize(realSize);
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Pixels divided by physical dots per inch on each axis give each side in inches, and the
		// int/float division is done in float. Example: 1080x1920 px at 400 dpi gives 2.7 and 4.8
		// inches, so the diagonal is sqrt(7.29 + 23.04), about 5.507.
		double x = Math.pow(realSize.x/dm.xdpi,2);   
        double y = Math.pow(realSize.y/dm.ydpi,2);   
        double screenInches = Math.sqrt(x + y);
        
        // %f always prints six decimals, e.g. 5.507268, and uses the default locale, so the
        // decimal mark may be a comma.
        inch = String.format("%f", (float)screenInches);
        
        
        return inch;
    }
	
	/**
	 * 获取设备操作系统版本(int)
	 * @return system version
	 */
	public static int getSystemVersionInt(Activity context){
		// The context argument is not used; the value comes from the build constants of the
		// running OS.
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		
		return currentapiVersion;
	}
	
	/**
	 * 获取设备的IMEI码
	 */
	public static String getDeviceId(Activity context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// A null id is returned as the text "null", so callers always get a non-null string.
		if(deviceId == null)
		{
			deviceId = "null";
		}
		
		
		return deviceId;
	}
	
	/**
	 * 获取当前SIM卡的运营商
	 * @return 1-中国移动;    2-中国联通;    3-中国电信
	 */
	public static int getSimOperatorInfo(Activity context){
		int ret = 0;
		
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		// getSimOperator yields the SIM's MCC+MNC digits; a null or any value not matched below
		// leaves the result at 0.
		String operatorString = telephonyManager.getSimOperator();
		if(operatorString != null)
		{
			 if (operatorString.equals("46000") ||
	                 operatorString.equals("46002")) {
	                //中国移动
	                ret = 1;
	              
	            } else if (operatorString.equals("46001")) {
	                //中国联通
	            	 ret = 2;
	            } else if (operatorString.equals("46003")) {
	               //中国电信
	            	ret = 3;
	            }
		}
		
		
		return ret;
	}
	
	public static void exitGame(Activity context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);     
         
        builder.setTitle("退出");   
         
        builder.setMessage("确定退出游戏？");   
         
        // killProcess ends the process at once, so no further activity lifecycle callbacks run.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {   
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	android.os.Process.killProcess(android.os.Process.myPid());
            	
            }   
        });
         
        // The negative button has no action, so the dialog just closes; since the dialog is
        // cancelable, back or an outside tap does the same.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {   
 
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }   
        });   
        //点击对话框以外的区域是否让对话框消失  
        builder.setCancelable(true);   
         
        final AlertDialog dialog = builder.create();   
        //显示对话框   
        dialog.show();
	}
	
	public static void restartApp(Activity context){
		// Builds this package's own launcher intent and wraps it in a one-shot PendingIntent. It
		// is handed to AlarmManager, which lives outside this process, so the relaunch still fires
		// after System.exit below has ended the process.
		Intent i = context.getBaseContext().getPackageManager().getLaunchIntentForPackage(context.getBaseContext().getPackageName());
		PendingIntent restartIntent = PendingIntent.getActivity(
				context.getApplicationContext(), 0, i, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device, so on a sleeping device the relaunch waits until it wakes.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis()+500, restartIntent); // 500毫秒后重启应用
		System.exit(0);
	}
}
