/*
 * Behaves like the 4x4 widget, including album, shuffle and repeat handling, but uses 4x2 layouts
 * and request-code base 10. Its PendingIntents therefore stay apart from those of the 4x4 and base
 * widgets.
 */
package com.dalnorio.EqMediaPlayerLib;

public class MediaAppWidgetProvider_4x2 extends MediaAppWidgetProvider_4x4 {

    @Override
    protected int getPendingIntentRequestValue() { return 10; }

	@Override
	protected int getLayoutId(int theme) {
		
        int id = R.layout.album_appwidget_4x2;
        // Unlisted themes keep the default 4x2 layout.
        switch (theme) {
        	case Theme.GREEN: id = R.layout.album_appwidget_4x2_green;break;
			case Theme.PINK: id = R.layout.album_appwidget_4x2_pink;break;
			case Theme.YELLOW: id = R.layout.album_appwidget_4x2_yellow;break;
			case Theme.RED: id = R.layout.album_appwidget_4x2_red;break;
			case Theme.PURPLE: id = R.layout.album_appwidget_4x2_purple;break;
			case Theme.ORANGE: id = R.layout.album_appwidget_4x2_orange;break;
        }

        return id;
	}
}
