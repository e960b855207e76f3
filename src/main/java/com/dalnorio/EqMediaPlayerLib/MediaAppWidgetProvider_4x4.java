/*
 * Large widget variant that reuses the base rebuild flow and fills its hooks. It supplies 4x4
 * layouts, request-code base 100 and a larger stream image. It adds a three-state repeat
 * indicator, an album line, a shuffle indicator, and click actions for shuffle and repeat. For
 * streams those indicators are INVISIBLE rather than GONE, while the error screen removes them.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Handles the widget for the MediaPlayer application.
 * 
 */
public class MediaAppWidgetProvider_4x4 extends MediaAppWidgetProvider {

	@Override
	protected int getPendingIntentRequestValue() { return 100; }	
	
	@Override
	protected int getLayoutId(int theme) {
		
        int id = R.layout.album_appwidget_4x4;
        // Unlisted themes keep the default 4x4 layout.
        switch (theme) {
        	case Theme.GREEN: id = R.layout.album_appwidget_4x4_green;break;
			case Theme.PINK: id = R.layout.album_appwidget_4x4_pink;break;
			case Theme.YELLOW: id = R.layout.album_appwidget_4x4_yellow;break;
			case Theme.RED: id = R.layout.album_appwidget_4x4_red;break;
			case Theme.PURPLE: id = R.layout.album_appwidget_4x4_purple;break;
			case Theme.ORANGE: id = R.layout.album_appwidget_4x4_orange;break;
        }

        return id;
	}

	@Override
	protected int getStreamDrawable() {
		return R.drawable.stream_big;
	}

	@Override
	protected void setRepeat(RemoteViews views, Intent intent, boolean bStream, boolean dispError) {
		// Repeat mode indicator
		final int repeat = intent.getIntExtra("repeat",0);
		// Error removes the icon; a stream leaves it INVISIBLE, so it still takes its space in the
		// layout.
		if (dispError) {
			views.setViewVisibility(R.id.repeat_icon, View.GONE);						
		} else if (bStream) {
			views.setViewVisibility(R.id.repeat_icon, View.INVISIBLE);			
		} else {
			// Repeat 1 shows the repeat-one icon, 2 the repeat icon, and 0 or any other value the
			// off icon.
			int id = R.drawable.repeat_off_widget;
			if (repeat==1) {
				id = R.drawable.repeat_one;
			} else if(repeat==2) {
				id = R.drawable.repeat;
			}
			views.setViewVisibility(R.id.repeat_icon, View.VISIBLE);
			views.setImageViewResource(R.id.repeat_icon,id);					
		}
	}

	@Override
	protected void addExtraUpdate(Context context, RemoteViews views, Intent intent, int mode, boolean bDispError) {
		// Album text appears only for mode 1; other modes hide it but keep its space.
		if (mode == 1) {

			views.setViewVisibility(R.id.album, View.VISIBLE);			
			views.setTextViewText(R.id.album, intent.getStringExtra("album"));
			
		} else {
			
			views.setViewVisibility(R.id.album, View.INVISIBLE);			
		}

		// Shuffle: an error removes it and mode 2 hides it while keeping its space. Otherwise
		// shuffle 1 shows the on icon and any other value the off icon.
		if (bDispError) {
			views.setViewVisibility(R.id.shuffle, View.GONE);						
		} else if (mode == 2) {
			views.setViewVisibility(R.id.shuffle, View.INVISIBLE);									
		} else {
			int shuffle = intent.getIntExtra("shuffle",0);
			int drawableID = R.drawable.shuffle_off_widget;
			if (shuffle==1) {
				drawableID = R.drawable.shuffle;				
			}
			views.setViewVisibility(R.id.shuffle, View.VISIBLE);										
			// Shuffle mode indicator
			views.setImageViewResource(R.id.shuffle, drawableID);			
		}
	}

	@Override
	protected void addLinkButtons(Context context, RemoteViews views, ComponentName serviceName, boolean bStream, Intent intent) {

		// Linked whenever the content is not a stream; unlike prev and next, this is not gated by
		// the disabled flag.
		if (!bStream) {						
			// Now set up the onClick listeners for the shuffle and repeat buttons;
			Intent intentShuffle = new Intent(PlayerService.SHUFFLE_ACTION);
			intentShuffle.setComponent(serviceName);
			// Codes are base plus 4 and 5. Plus 4 is also next's code, but next uses a different
			// action, so PendingIntent matching keeps the two separate.
			PendingIntent pendingIntent = PendingIntent.getService(context, getPendingIntentRequestValue()+4, intentShuffle, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.shuffle, pendingIntent);

			Intent intentRepeat = new Intent(PlayerService.REPEAT_ACTION);
			intentRepeat.setComponent(serviceName);
			pendingIntent = PendingIntent.getService(context, getPendingIntentRequestValue()+5, intentRepeat, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.repeat_icon, pendingIntent);
		}
	}
}
