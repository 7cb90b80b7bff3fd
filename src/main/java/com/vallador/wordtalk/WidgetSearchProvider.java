/*
 * Implements a search widget. Each update inflates the widget_search layout, attaches two click
 * actions and pushes the same view to every widget id. The keyword text opens GoogleDic and the
 * wordtalk button opens Main2. The other lifecycle callbacks only defer to the base class.
 */
package com.vallador.wordtalk;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class WidgetSearchProvider extends AppWidgetProvider {
	private String TAG = "WidgetSearchProvider";
	public String MY_WIDGET_UPDATE = "MY_OWN_WIDGET_UPDATE";
	private SharedPreferences myPref;
	private SharedPreferences.Editor editor;
	private final String PREF_NAME = "wordtalkPref";

	/**
	 * appWidgetManager and appWidgetIds are not read here; the passed-in rv is changed in place
	 * and returned.
	 */
	private RemoteViews buildUpdate(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds,
			RemoteViews rv) {

		Intent launchIntent;
		PendingIntent pi;

		// UI Setting

		// tv_keyword
		launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.setComponent(new ComponentName("com.vallador.wordtalk",
				"com.vallador.wordtalk.GoogleDic"));
		// Needed because the activity is started from the home screen rather than from an activity
		// of this app.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Both PendingIntents use request code 0, but they name different components, so the
		// system keeps them as separate intents.
		pi = PendingIntent.getActivity(context, 0 /*
													 * no requestCode
													 */, launchIntent, 0 /* no flags */);
		rv.setOnClickPendingIntent(R.id.tv_keyword, pi);
		
		// btn_wordtalk
		launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.setComponent(new ComponentName("com.vallador.wordtalk",
				"com.vallador.wordtalk.Main2"));
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		pi = PendingIntent.getActivity(context, 0 /*
													 * no requestCode
													 */, launchIntent, 0 /* no flags */);
		rv.setOnClickPendingIntent(R.id.btn_wordtalk, pi);

		return rv;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		RemoteViews rv;

		rv = new RemoteViews(context.getPackageName(), R.layout.widget_search);
		// One RemoteViews is applied to all ids, so every instance of the widget gets identical
		// click targets.
		appWidgetManager.updateAppWidget(appWidgetIds,
				buildUpdate(context, appWidgetManager, appWidgetIds, rv));
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
}
