/*
 * Drives a home-screen media widget. Broadcasts are queued onto AsyncHandler, and handle then does
 * one of two things. It either draws a placeholder and asks PlayerService to refresh the given
 * widget ids, or it rebuilds the full widget from the extras of a PlayerService.UPDATE_WIDGET
 * broadcast. performUpdate chooses between an error message and track info, then runs setRepeat,
 * setArt, addExtraUpdate and linkButtons on one RemoteViews before pushUpdate hands it to
 * AppWidgetManager. Subclasses change the layout, request-code base, stream image, repeat display
 * and extra controls through the protected hooks, which are empty or plain defaults here.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.widget.RemoteViews;

/**
 * 
 * Handles the widget for the MediaPlayer application.
 *
 */

public class MediaAppWidgetProvider extends AppWidgetProvider {
	/**
	 * Value of the "command" extra sent to PlayerService, together with the widget id array,
	 * asking it to refresh those widgets.
	 */
	public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate";

	/**
	 * Overrides AppWidgetProvider's own dispatch without calling super, so onUpdate and the other
	 * provider callbacks are not invoked; each non-null intent goes through handle instead.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {

        // Queue the work on the async handler
        if (intent != null) {
        	AsyncHandler.post(new Runnable(){
        		@Override
        		public void run(){
        			handle(context,intent);
        		}
        	});
        }
	}

	private void handle(Context context, Intent intent) {
		
		if (intent != null && context != null) {
			final String action = intent.getAction();
			if (action == null) return;
			if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
				final Bundle data = intent.getExtras();
				// An update broadcast without extras is ignored. With extras but no id array,
				// appWidgetIds is null and pushUpdate then targets every instance of this provider
				// class.
				if (data != null) {
					final int[] appWidgetIds = data.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
					// The placeholder is drawn at once; real track content is drawn only by
					// performUpdate, on an UPDATE_WIDGET broadcast.
					defaultAppWidget(context,appWidgetIds);
					
					// Ask the player service to update the given widgets.
					Intent sendup = new Intent(context, PlayerService.class);
					sendup.putExtra("command", CMDAPPWIDGETUPDATE);
					sendup.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
					context.startService(sendup);
				}
			} else if (PlayerService.UPDATE_WIDGET.equals(action)) {
				// Null ids make this refresh go to every instance of the receiving provider class.
				performUpdate(context,intent,null);
			}
		}
	}

	/**
	 * Placeholder look: the base layout, the title hidden and the initial text in the artist
	 * field. linkButtons runs with disabled true, so only tap-to-open is wired and prev, play and
	 * next are hidden. addLinkButtons receives a null intent from here.
	 */
	private void defaultAppWidget(Context context, int[] appWidgetIds) {

		// Build the widget update for the default appearance
		final Resources res = context.getResources();
		final RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.album_appwidget);

		views.setViewVisibility(R.id.title, View.GONE);
		views.setTextViewText(R.id.artist, res.getText(R.string.widget_initial_text));
		linkButtons(context, views, false ,null, true);
		pushUpdate(context, appWidgetIds, views);
	}

    /**
     * With ids null, the ComponentName is built from getClass(), so a subclass updates the
     * instances of its own widget size, not those of the base provider.
     */
    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {

        // Update specific list of appWidgetIds if given, otherwise default to all
        final AppWidgetManager gm = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            gm.updateAppWidget(appWidgetIds, views);
        } else {
            gm.updateAppWidget(new ComponentName(context, this.getClass()), views);
        }
    }

    /**
     * Hook run after all common views are set and before linkButtons; empty here.
     */
    protected void addExtraUpdate(Context context, RemoteViews views, Intent intent, int mode, boolean bDispError) {}
    
    /**
     * Hook run at the end of linkButtons for extra click targets; intent is null when reached from
     * defaultAppWidget.
     */
    protected void addLinkButtons(Context context, RemoteViews views, ComponentName serviceName, boolean bStream, Intent intent) {}

    /**
     * Base added to each PendingIntent request code (+1 to +4 in linkButtons), so each provider
     * class gets its own codes; 4x4 uses 100 and 4x2 uses 10.
     */
    protected int getPendingIntentRequestValue() { return 0;}

    /**
     * Themes 0 to 6 pick a color variant; any other value falls back to the default layout, e.g.
     * theme 9 gives album_appwidget.
     */
    protected int getLayoutId(int theme) {
    	
        int id = R.layout.album_appwidget;
        switch (theme) {
        	case 0: id = R.layout.album_appwidget;break;
			case 1: id = R.layout.album_appwidget_green;break;
			case 2: id = R.layout.album_appwidget_pink;break;
			case 3: id = R.layout.album_appwidget_yellow;break;
			case 4: id = R.layout.album_appwidget_red;break;
			case 5: id = R.layout.album_appwidget_purple;break;
			case 6: id = R.layout.album_appwidget_orange;break;
        }

        return id;
    }

	/** Update all active widget instances by pushing changes */
	private void performUpdate(Context context, Intent intent, int[] appWidgetIds)
	{
		final Resources res = context.getResources();
		// A missing theme extra means 0, the default look.
		final int theme = intent.getIntExtra("theme",0);		
        final int layoutId = getLayoutId(theme);

		// Build the widget update
		final RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

		final CharSequence title = intent.getStringExtra("track");
		final CharSequence artist = intent.getStringExtra("artist");
		CharSequence error = null;

		// type defaults to 1; 2 marks a stream, and setArt gives mode 0 the video placeholder.
		final int dispMode = intent.getIntExtra("type", 1);
		final boolean bStream = (dispMode == 2);
		final int listSize = intent.getIntExtra("size", 0);

		// Error precedence: storage shared or unmounted first, then removed, then an empty list;
		// isExternalStorageRemovable only picks the wording. The empty-list error needs both no
		// track and size 0, so a null title with size 3 shows no error and an empty title.
		final String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_SHARED)
				|| status.equals(Environment.MEDIA_UNMOUNTED)) {
			if (Environment.isExternalStorageRemovable()) {
				error = res.getText(R.string.sdcard_busy_title);
			} else {
				error = res.getText(R.string.sdcard_busy_title_nosdcard);
			}
		} else if (status.equals(Environment.MEDIA_REMOVED)) {
			if (Environment.isExternalStorageRemovable()) {
				error = res.getText(R.string.sdcard_missing_title);
			} else {
				error = res.getText(R.string.sdcard_missing_title_nosdcard);
			}
		} else if (title == null && listSize == 0) {
			error = res.getText(R.string.emptyplaylist);
		}

		if (error != null) {
			// Show the storage or empty playlist
			// error text, with no other visible elements.
			views.setViewVisibility(R.id.title, View.GONE);
			views.setViewVisibility(R.id.artist, View.GONE);
			views.setViewVisibility(R.id.msg, View.VISIBLE);
			views.setViewVisibility(R.id.control_prev, View.GONE);
			views.setViewVisibility(R.id.control_play, View.GONE);
			views.setViewVisibility(R.id.control_next, View.GONE);
			views.setTextViewText(R.id.msg, error);
		} else {
			views.setViewVisibility(R.id.title, View.VISIBLE);
			views.setViewVisibility(R.id.artist, View.VISIBLE);
			views.setViewVisibility(R.id.msg, View.GONE);
			views.setViewVisibility(R.id.control_prev, View.VISIBLE);
			views.setViewVisibility(R.id.control_play, View.VISIBLE);
			views.setViewVisibility(R.id.control_next, View.VISIBLE);
			views.setTextViewText(R.id.title, title);

			// Artist text is shown for mode 1 and for streams; any other mode clears it.
			if (dispMode == 1 || bStream) {
				views.setTextViewText(R.id.artist, artist);
			} else {
				// Displaying a Video, so artist is not available.
				views.setTextViewText(R.id.artist, null);			
			}
		}

		final int loading = intent.getIntExtra("loading",0);
		final boolean playing = intent.getBooleanExtra("playing", false);
		// A nonzero loading flag also shows pause, matching the progress bar made visible further
		// down.
		if (playing || loading != 0) {
			// show the pause button
			views.setImageViewResource(R.id.control_play, R.drawable.pause);
		} else {
			// show the play button
			views.setImageViewResource(R.id.control_play, R.drawable.play);
		}

		// Set "repeat" state
		final boolean dispError = (error != null) ? true : false;
		// The error flag is passed so the repeat indicator can be hidden on the error screen.
		setRepeat(views,intent,bStream,dispError);
		
		// set "sleep" icon viewable if sleep mode is active.
		if (intent.getLongExtra("sleep", 0L) > 0) {
			views.setViewVisibility(R.id.sleep_icon, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.sleep_icon, View.GONE);
		}

		setArt(context,views,bStream,intent,dispMode);

		// Show the progress bar while loading
		views.setViewVisibility(R.id.progressWidget, (loading != 0) ? View.VISIBLE: View.GONE);
		
		// Show position to total position. 
		int position = intent.getIntExtra("pos",0);
		// pos is zero-based: pos 0 with size 12 shows "1/12". The index is hidden on error, for
		// streams, or when size is 0 or missing.
		if (!dispError && !bStream && listSize > 0) {
			views.setViewVisibility(R.id.title_index, View.VISIBLE);
			++position;
			views.setTextViewText(R.id.title_index, position + "/" + listSize );
		} else {
			views.setViewVisibility(R.id.title_index, View.GONE);			
		}
		
		// The order matters because the RemoteViews is sent exactly as built when pushUpdate runs.
		// linkButtons also resets prev, play and next visibility, hiding prev and next for streams
		// despite the VISIBLE set above.
		addExtraUpdate(context, views, intent, dispMode, dispError);
		linkButtons(context, views, bStream, intent, dispError);
		pushUpdate(context, appWidgetIds, views);
	}

	/**
	 * Link up various button actions using {@link PendingIntent}.
	 * 
	 * @param context   The context of the application
	 * @param views     The widget views
	 * @param bStream   Whether a stream is being played
	 * @param intent    The update intent, passed on to addLinkButtons
	 * @param disabled  Disable buttons 
	 */
	private void linkButtons(Context context, RemoteViews views, boolean bStream, Intent intent, boolean disabled) {
		final ComponentName serviceName = new ComponentName(context, PlayerService.class);

		// Now set up the onClick listeners. Clicking on the widget opens the main activity. 
		Intent launchIntent = new Intent(context, MainActivity.ActivityClass);
		// Tapping the widget body opens the main activity with disp_player false.
		launchIntent.putExtra("disp_player", false);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with an equal intent and request
		// code, so each refresh rebuilds the click actions. The per-class request-code base keeps
		// one widget size from cancelling another's.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, getPendingIntentRequestValue()+1, launchIntent,	PendingIntent.FLAG_CANCEL_CURRENT);
		views.setOnClickPendingIntent(R.id.album_appwidget, pendingIntent);
		
		// Prev and next are offered only for non-stream content that is not disabled; play/pause
		// stays available for streams.
		if (!bStream && !disabled) {
			views.setViewVisibility(R.id.control_prev, View.VISIBLE);
			// Link actions buttons to intents
			Intent intentPrev = new Intent(PlayerService.PREVIOUS_ACTION);
			intentPrev.setComponent(serviceName);
			pendingIntent = PendingIntent.getService(context,getPendingIntentRequestValue()+2, intentPrev,
					PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.control_prev, pendingIntent);						
		} else {
			views.setViewVisibility(R.id.control_prev, View.GONE);			
		}
		if (disabled) {
			views.setViewVisibility(R.id.control_play, View.GONE);					
		} else {
			views.setViewVisibility(R.id.control_play, View.VISIBLE);					
			final Intent intentTogglePause = new Intent(PlayerService.TOGGLEPAUSE_ACTION);
			intentTogglePause.setComponent(serviceName);
			pendingIntent = PendingIntent.getService(context, getPendingIntentRequestValue() + 3, intentTogglePause, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.control_play, pendingIntent);
		}
		if (!bStream && !disabled) {						
			views.setViewVisibility(R.id.control_next, View.VISIBLE);					
			final Intent intentNext = new Intent(PlayerService.NEXT_ACTION);
			intentNext.setComponent(serviceName);
			pendingIntent = PendingIntent.getService(context, getPendingIntentRequestValue() + 4, intentNext, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.control_next, pendingIntent);
		} else {
			views.setViewVisibility(R.id.control_next, View.GONE);			
		}
		
		addLinkButtons(context, views, serviceName, bStream, intent);
	}

	/**
	 * Image used for the art view while a stream plays; 4x4 overrides it with a larger one.
	 */
	protected int getStreamDrawable() {
		return R.drawable.stream;
	}
	
	private void setArt(Context context, RemoteViews views, boolean bStream, Intent intent, int mode) {
		
		if (bStream) {
			views.setImageViewResource(R.id.albumArt, getStreamDrawable());			
		} else {
			final Parcelable art = intent.getParcelableExtra("art");
			// When the art extra is absent or not a Bitmap, a placeholder is used: the video one
			// for mode 0 and the list one otherwise.
			if (art != null && art instanceof Bitmap) {
				views.setImageViewBitmap(R.id.albumArt, (Bitmap)art);
			} else {
				views.setImageViewResource(R.id.albumArt,(mode==0 ? R.drawable.video_thumb_unknown :R.drawable.albumart_mp_unknown_list));
			}
		}
	}
	
	/**
	 * Hidden for streams, errors and repeat 0. Repeat 1 shows the current-track icon, and any
	 * other nonzero value shows the plain repeat icon.
	 */
	protected void setRepeat(RemoteViews views, Intent intent, boolean bStream, boolean dispError) {
		// Repeat mode indicator
		final int repeat = intent.getIntExtra("repeat",0);
		if (bStream || dispError || repeat == 0) {
			views.setViewVisibility(R.id.repeat_icon, View.GONE);
		} else {
			views.setViewVisibility(R.id.repeat_icon, View.VISIBLE);
			views.setImageViewResource(R.id.repeat_icon,
					(repeat == 1 ? R.drawable.ic_tab_widget_repeat_current : R.drawable.repeat));
		}
	}

}
