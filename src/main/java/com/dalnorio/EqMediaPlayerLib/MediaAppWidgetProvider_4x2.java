package com.dalnorio.EqMediaPlayerLib;

/**
 * Inherits the 4x4 album, shuffle and repeat handling. Only the request codes and layouts differ.
 */
public class MediaAppWidgetProvider_4x2 extends MediaAppWidgetProvider_4x4 {

    /**
     * Base 10 gives request codes 11 to 15, apart from the 0 and 100 bases.
     */
    @Override
    protected int getPendingIntentRequestValue() { return 10; }

	@Override
	protected int getLayoutId(int theme) {
		
        int id = R.layout.album_appwidget_4x2;
        switch (theme) {
        	case 1: id = R.layout.album_appwidget_4x2_green;break;
			case 2: id = R.layout.album_appwidget_4x2_pink;break;
			case 3: id = R.layout.album_appwidget_4x2_yellow;break;
			case 4: id = R.layout.album_appwidget_4x2_red;break;
			case 5: id = R.layout.album_appwidget_4x2_purple;break;
			case 6: id = R.layout.album_appwidget_4x2_orange;break;
        }

        return id;
	}
}
