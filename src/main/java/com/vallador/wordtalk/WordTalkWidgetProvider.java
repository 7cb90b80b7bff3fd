/*
 * Runs a home-screen widget with play/pause, previous, next, settings and open-app controls.
 * Button taps return here as broadcasts: onReceive flips the stored auto-play flag or forwards a
 * next or previous command to WidgetService, then redraws every instance. The redraw goes through
 * buildUpdate, which styles the views from the wordtalkPref preferences and attaches the click
 * intents. The preference and editor fields are reloaded at the start of each entry point.
 */
package com.vallador.wordtalk;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

public class WordTalkWidgetProvider extends AppWidgetProvider {

    private String TAG = "WordTalkWidgetProvider";
    public String MY_WIDGET_UPDATE = "MY_OWN_WIDGET_UPDATE";
    /**
     * onReceive compares incoming actions with these values, so the buttons and the checks stay in
     * step.
     */
    private String WIDGET_ACTION_NEXT = "com.vallador.wordtalk.widget.action.ACTION_NEXT";
    private String WIDGET_ACTION_PRE = "com.vallador.wordtalk.widget.action.ACTION_PRE";

    private SharedPreferences.Editor editor;
    private SharedPreferences myPref;
	
    private RemoteViews buildUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, RemoteViews views) {
    		// Loaded first because onDeleted below writes through editor.
    		myPref = context.getSharedPreferences("wordtalkPref", Context.MODE_PRIVATE);    
    		editor = myPref.edit();
		
		boolean bIsAutoPlay = myPref.getBoolean("widget_is_auto_play", false);
        
        // No placed instances left: stop the service and clear the stored wordbook; the loop below
        // then does nothing.
        if(appWidgetIds.length==0){
        	onDeleted(context);
        }
        
        // The one views object gets the same settings for each instance and is applied to all ids
        // by the caller.
        for (int appWidgetId : appWidgetIds) {
	        appWidgetManager.getAppWidgetInfo(appWidgetId);
	        
	        // 0, also the default, picks the light icons and background with near-black question
	        // text; any other value picks the dark set with white text. The play button shows
	        // pause while auto-play is on.
	        int widget_bg_color = myPref.getInt("key_widget_bg_color_new", 0);	
	        if(widget_bg_color == 0) {
		        views.setImageViewResource(R.id.iv_play, (bIsAutoPlay==true?R.drawable.ic_pause:R.drawable.ic_play));
		        views.setImageViewResource(R.id.btn_previous, R.drawable.ic_rew);
		        views.setImageViewResource(R.id.btn_next, R.drawable.ic_ff);
		        views.setImageViewResource(R.id.btn_quick_setting, R.drawable.ic_quick_setting);
		        views.setTextColor(R.id.tv_question, Color.argb(255,24,24,24));
		        views.setTextColor(R.id.tv_mean, Color.argb(255,51,181,229));
		        views.setInt(R.id.content_container, "setBackgroundResource", R.drawable.appwidget_bg);
	        } else {
		        views.setImageViewResource(R.id.iv_play, (bIsAutoPlay==true?R.drawable.ic_pause_dark:R.drawable.ic_play_dark));
		        views.setImageViewResource(R.id.btn_previous, R.drawable.ic_rew_dark);
		        views.setImageViewResource(R.id.btn_next, R.drawable.ic_ff_dark);
		        views.setImageViewResource(R.id.btn_quick_setting, R.drawable.ic_quick_setting_dark);
		        views.setTextColor(R.id.tv_question, Color.argb(255,255,255,255));
		        views.setTextColor(R.id.tv_mean, Color.argb(255,255,187,51));
		        views.setInt(R.id.content_container, "setBackgroundResource", R.drawable.appwidget_dark_bg);
	        }
	        
	        // The broadcast intents share request code 0 but differ in action, so the system keeps
	        // them as separate PendingIntents.
	        Intent intent = new Intent(context, WordTalkWidgetProvider.class);
		    intent.setAction("com.vallador.wordtalk.widget.action.ACTION_SERVICE_IS_AUTO_PLAY");
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		    views.setOnClickPendingIntent(R.id.iv_play, pendingIntent);
		    Intent nextintent = new Intent(context, WordTalkWidgetProvider.class);
		    nextintent.setAction(WIDGET_ACTION_NEXT);
		    PendingIntent nextpendingIntent = PendingIntent.getBroadcast(context, 0, nextintent, 0);
		    views.setOnClickPendingIntent(R.id.btn_next, nextpendingIntent);
		    Intent preintent = new Intent(context, WordTalkWidgetProvider.class);
		    preintent.setAction(WIDGET_ACTION_PRE);
		    PendingIntent prependingIntent = PendingIntent.getBroadcast(context, 0, preintent, 0);
		    views.setOnClickPendingIntent(R.id.btn_previous, prependingIntent);

            // FLAG_ACTIVITY_NEW_TASK is needed because the launch does not come from an activity
            // context.
            Intent settingintent = new Intent(Intent.ACTION_MAIN);
            settingintent.addCategory(Intent.CATEGORY_LAUNCHER);
            settingintent.setComponent(new ComponentName("com.vallador.wordtalk","com.vallador.wordtalk.WidgetConfigure"));
            settingintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent settingpendingIntent = PendingIntent.getActivity(context, 0, settingintent, 0);
            views.setOnClickPendingIntent(R.id.btn_quick_setting, settingpendingIntent);
		    Intent mainintent = new Intent(Intent.ACTION_MAIN);
		    mainintent.addCategory(Intent.CATEGORY_LAUNCHER);
		    mainintent.setComponent(new ComponentName("com.vallador.wordtalk","com.vallador.wordtalk.Main2"));
		    mainintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    PendingIntent mainpendingIntent = PendingIntent.getActivity(context, 0, mainintent, 0);
		    views.setOnClickPendingIntent(R.id.content_container, mainpendingIntent);
        }    
        
    	return views;
    }
    
    /**
     * Private helper, not the AppWidgetProvider callback, which takes an id array; editor must
     * already be set, as buildUpdate does.
     */
    private void onDeleted(Context context) {
        Intent intent = new Intent(context, WidgetService.class);
        context.stopService(intent);
        
		editor.remove("widget_wordbook");
		editor.commit();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets AppWidgetProvider route standard widget broadcasts, such as updates, to onUpdate
        // before the custom actions are checked.
        super.onReceive(context, intent);
        
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every broadcast, custom or not, ends by redrawing all of these.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WordTalkWidgetProvider.class));
        
    		myPref = context.getSharedPreferences("wordtalkPref", Context.MODE_PRIVATE);    
    		editor = myPref.edit();
   		long lCurTime = System.currentTimeMillis();
		// Defaults to the current time when no install date is stored.
		long installDateMs = myPref.getLong("key_install_date_ms", lCurTime);
        
        // The flag is committed before the command and the redraw, so the new icon appears at
        // once: stored false becomes true and the button shows pause.
        if ( intent.getAction().equals("com.vallador.wordtalk.widget.action.ACTION_SERVICE_IS_AUTO_PLAY")) {
    		// A false result ends the broadcast with no command and no redraw.
    		if(false == checkLimited(context, installDateMs)) return;
        	boolean bIsAutoPlay = myPref.getBoolean("widget_is_auto_play", false);
            editor.putBoolean("widget_is_auto_play", !bIsAutoPlay);
            editor.commit();
            
            /* 재생 명령을 보냄 */
        	    execCommand(context, "com.vallador.wordtalk.widget.action.ACTION_SERVICE_IS_AUTO_PLAY");
        }
        if ( intent.getAction().equals(WIDGET_ACTION_NEXT)) {
    		if(false == checkLimited(context, installDateMs)) return;
    		
    		/* 다음 단어 명령을 보냄 */
        	execCommand(context, "com.vallador.wordtalk.widget.action.ACTION_SERVICE_NEXT");
        }    
        
        if ( intent.getAction().equals(WIDGET_ACTION_PRE)) {
    		if(false == checkLimited(context, installDateMs)) return;
    		
    		/* 이전 단어 명령을 보냄 */
        	execCommand(context, "com.vallador.wordtalk.widget.action.ACTION_SERVICE_PRE");
        }
        
        updateViews=buildUpdate(context, appWidgetManager, appWidgetIds, updateViews);  
        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
    }

    /**
     * Each call is a new startService request whose action carries the command.
     */
    private void execCommand(Context context, String command) {
		Intent svcIntent  =  new Intent(context, WidgetService.class);
		svcIntent.setAction(command);
		context.startService(svcIntent);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Fresh views from the widget layout each time, pushed to the ids the system passed in.
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);        
		appWidgetManager.updateAppWidget(appWidgetIds, buildUpdate(context, appWidgetManager, appWidgetIds, updateViews));  
    }
    
    /**
     * Always true, so every button action proceeds.
     */
    private boolean checkLimited(Context context, long installDateMs) {
    	return true;
    }
}
