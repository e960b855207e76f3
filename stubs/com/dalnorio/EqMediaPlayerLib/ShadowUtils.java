/*
 * Stand-in for the native libraries (FFmpeg: avutil, swresample, avcodec, avformat, swscale,
 * avfilter; Player; MetaData) that Utils loads in its static block. They can't be had here, so
 * this Robolectric shadow replaces that block: the classes that declare the natives are served
 * by the other shadows in this folder.
 */
package com.dalnorio.EqMediaPlayerLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalnorio.EqMediaPlayerLib.Utils")
public class ShadowUtils {
	@Implementation
	protected static void __staticInitializer__() {
		// no libraries to load: the shadows stand in for them
	}
}
