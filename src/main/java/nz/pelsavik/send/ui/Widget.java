/*
 * Home-screen widget with three buttons. Each button sends a broadcast back to this provider
 * carrying its own action string. onReceive sets Send.WIDGET_LAUNCH plus the flag matching the
 * action (toSend, toReceive or toHistory), then opens LaunchPad. Any other action goes to the
 * superclass.
 */
package nz.pelsavik.send.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.activities.LaunchPad;

public class Widget extends AppWidgetProvider {

	// Broadcast actions for the widget buttons
	public static String ACTION_WIDGET_SEND = "ActionReceiverSend";
	public static String ACTION_WIDGET_RECEIVE = "ActionReceiverReceive";
	public static String ACTION_WIDGET_HISTORY = "ActionReceiverHistory";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		// Register an onClickListener
		// Send
		Intent intentSend = new Intent(context, Widget.class);
		intentSend.setAction(ACTION_WIDGET_SEND);

		// All three PendingIntents use request code 0. They stay distinct because their intents
		// differ in action.
		PendingIntent pendingIntentSend = PendingIntent.getBroadcast(context, 0, intentSend, 0);

		remoteViews.setOnClickPendingIntent(R.id.widget_button_send, pendingIntentSend);
		
		// Receive
		Intent intentReceive = new Intent(context, Widget.class);
		intentReceive.setAction(ACTION_WIDGET_RECEIVE);

		PendingIntent pendingIntentReceive = PendingIntent.getBroadcast(context, 0, intentReceive, 0);

		remoteViews.setOnClickPendingIntent(R.id.widget_button_receive, pendingIntentReceive);
		
		// History
		Intent intentHistory = new Intent(context, Widget.class);
		intentHistory.setAction(ACTION_WIDGET_HISTORY);

		PendingIntent pendingIntentHistory = PendingIntent.getBroadcast(context, 0, intentHistory, 0);

		remoteViews.setOnClickPendingIntent(R.id.widget_button_history, pendingIntentHistory);		

		// The same views and click wiring are applied to every instance id.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// This is set before the action is checked, so it is also set for broadcasts that fall
		// through to the superclass.
		Send.WIDGET_LAUNCH = true;
		
		if (intent.getAction().equals(ACTION_WIDGET_SEND)) {
			Send.toSend = true;
			Intent mIntent = new Intent(context, LaunchPad.class);
			// A new task is required because the activity is started from a broadcast receiver's
			// context, not from an Activity.
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mIntent);
		}
		
		else if (intent.getAction().equals(ACTION_WIDGET_RECEIVE)) {
			Send.toReceive = true;
			Intent mIntent = new Intent(context, LaunchPad.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mIntent);
		}
		
		else if (intent.getAction().equals(ACTION_WIDGET_HISTORY)) {
			Send.toHistory = true;
			Intent mIntent = new Intent(context, LaunchPad.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mIntent);
		}
		
		else super.onReceive(context, intent);
	}
	
}
