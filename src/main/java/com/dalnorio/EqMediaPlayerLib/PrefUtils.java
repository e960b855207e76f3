/*
 * Keeps the player's settings in SharedPreferences through static get/set pairs, one key per
 * setting, each getter returning a fixed default when its key is absent. Equalizer presets are the
 * main logic: band gains are stored as comma-joined text and parsed back, falling back to the
 * built-in rows of PRESETS_5BANDS or PRESETS_10BANDS. A preset's name, 5-band bands and 10-band
 * bands are found by the same index, under separate keys. An older 5-band key is moved to a new
 * key on first read. Parametric presets are stored as colon-and-comma text of ParametricEqData
 * records, with a default set of four filters when absent or unreadable.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Every setter calls commit(), so each write is saved before the method returns, and the boolean
 * it returns is ignored.
 */
public class PrefUtils{
	/**
	 * Type codes for getReverseOrder and setReverseOrder; any other value is treated as the song
	 * list.
	 */
	public static final int REVERS_ORDER_SONG = 0;
	public static final int REVERS_ORDER_ALBUM = 1;
	public static final int REVERS_ORDER_ARTIST = 2;
	public static final int REVERS_ORDER_STREAM = 3;
	/**
	 * Eleven built-in names whose positions match rows 0 to 10 of both band tables, so row 0 of
	 * each table is "Manual".
	 */
	private static final String[] PRESETS_NAME = {
		"Manual", "Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"
		};
	/**
	 * Fallback gains for 5-band presets, used only when no string is stored for that index. Rows 0
	 * to 10 match PRESETS_NAME and rows 11 to 15 are five all-zero user slots, so there are 16
	 * rows, the same as PRESETS_NUM.
	 */
	public static final short[][] PRESETS_5BANDS = {
		{0, 0, 0, 0, 0},
		{3, 0, 0, 0, 3},
		{5, 5, -2, 4, 4},
		{6, 0, 2, 4, 1},
		{0, 0, 0, 0, 0},
		{3, 0, 0, 2, -1},
		{4, 1, 9, 3, 0},
		{5, 3, 0, 1, 3},
		{4, 2, -2, 2, 5},
		{-1, 2, 5, 1, -2},
		{5, 3, -1, 3, 5},
		{0, 0, 0, 0, 0},		// User 1
		{0, 0, 0, 0, 0},		// User 2
		{0, 0, 0, 0, 0},		// User 3
		{0, 0, 0, 0, 0},		// User 4
		{0, 0, 0, 0, 0}		// User 5
	};
	/**
	 * Same layout as PRESETS_5BANDS with ten values per row: 11 named rows, then five zero user
	 * rows.
	 */
	public static final short[][]  PRESETS_10BANDS = {
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{3, 1, 0, 0, 0, 0, 0, 0, 1, 3},
			{0, 0, 0, 0, 0, 0, 0, -4, -4, -6},
			{4, 5, 3, 0, -1, -1, 1, 2, 1, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{3, 2, 1, 0, 0, 0, -1, 2, -1, -1},
			{5, 3, 0, 1, 0, 0, 2, 0, 3, 4},
			{4, 5, 3, 2, -2, -2, 1, -1, 2, 3},
			{4, 4, 2, 1, -2, -2, 1, 2, 3, 2},
			{-2, -1, 1, 3, 4, 4, 3, 1, -1, -2},
			{4, 5, 3, 0, -1, -2, 0, 2, 3, 2},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},	// User 1
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},	// User 2
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},	// User 3
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},	// User 4
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}	// User 5
		};

	// parametric eq
	public static final class ParametricEqData implements Parcelable{
		/**
		 * Gain in decibels.
		 */
		public float dB;
		/**
		 * Filter peak frequency.
		 */
		public int freq;
		/**
		 * Filter bandwidth.
		 */
		public float Q;
		/**
		 * Enabled this filter.
		 */
		public boolean bOn;

		/**
		 * Gain, peak frequency, bandwidth and on flag of one filter, stored as given with no range
		 * checks.
		 */
		public ParametricEqData(float dB, int freq, float Q, boolean bOn){
			this.dB = dB;
			this.freq = freq;
			this.Q = Q;
			this.bOn = bOn;
		}
		public int describeContents(){
			return 0;
		}
		/**
		 * The write order of dB, freq, Q, then bOn as 1 or 0 must match the read order in the
		 * Parcel constructor, or the fields would be read shifted.
		 */
		public void writeToParcel(Parcel out, int flags){
			out.writeFloat(dB);
			out.writeInt(freq);
			out.writeFloat(Q);
			out.writeInt(bOn ? 1: 0);
		}
		/**
		 * Reads the fields back in the order writeToParcel wrote them; only the int 1 gives true
		 * for bOn.
		 */
		public ParametricEqData(Parcel in){
			dB = in.readFloat();
			freq = in.readInt();
			Q = in.readFloat();
			bOn = in.readInt() == 1 ? true : false;
		}
		/**
		 * Lets Android rebuild ParametricEqData objects and arrays of them from a Parcel.
		 */
		public static final Parcelable.Creator<ParametricEqData> CREATOR = new Parcelable.Creator<ParametricEqData>(){
			public ParametricEqData createFromParcel(Parcel in){
				return new ParametricEqData(in);
			}
			public ParametricEqData[] newArray(int size){
				return new ParametricEqData[size];
			}
		};
	}
	/**
	 * Eleven built-in names plus five user slots gives 16, the row count of each band table.
	 */
	public static int PRESETS_NUM = PRESETS_NAME.length + 5;
	/**
	 * Parametric presets have no built-in table; this count stands alone.
	 */
	public static int PARAMETRIC_PRESETS_NUM = 11;
	public static int getMainFmtIndex(SharedPreferences pref){
		return pref.getInt("main_index", 1);
	}
	public static void setMainFmtIndex(SharedPreferences pref, int index){
		pref.edit().putInt("main_index", index).commit();
	}
	public static float getPlayerVolume(SharedPreferences pref){
		return pref.getFloat("p_vol", 1);
	}
	public static void setPlayerVolume(SharedPreferences pref, float vol){
		pref.edit().putFloat("p_vol", vol).commit();
	}
	public static float getPlayerBalance(SharedPreferences pref){
		return pref.getFloat("p_bal", 0);
	}
	public static void setPlayerBalance(SharedPreferences pref, float pos){
		pref.edit().putFloat("p_bal", pos).commit();
	}
	public static float getPreamp(SharedPreferences pref){
		return pref.getFloat("p_amp", 0);
	}
	public static void setPreamp(SharedPreferences pref, float vol){
		pref.edit().putFloat("p_amp", vol).commit();
	}

	public static boolean isEnabledEQ(SharedPreferences pref){
		return pref.getBoolean("eq", false);
	}
	public static void setEnabledEQ(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("eq", bEnabled).commit();
	}
	public static boolean isEnableHeadRoom(SharedPreferences pref){
		return pref.getBoolean("eq_headroom", true);
	}
	public static void setHeadRoom(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("eq_headroom", bEnabled).commit();
	}


	/**
	 * 5-band and 10-band selections use separate keys, each defaulting to 1, the "Normal" row.
	 */
	public static short getEqPreset(SharedPreferences pref, boolean b5Bands){
		return b5Bands ? (short)pref.getInt("eq_p", 1) : (short)pref.getInt("eq_10_p", 1);
	}
	public static void setEqPreset(SharedPreferences pref, boolean b5Bands, short num){
		if(b5Bands)
			pref.edit().putInt("eq_p", num).commit();
		else
			pref.edit().putInt("eq_10_p", num).commit();
	}

	/**
	 * Defaults to 0, which getParametricPresetName shows as "Manual".
	 */
	public static short getParametricEqPreset(SharedPreferences pref){
		return (short)pref.getInt("p_eq_p", 0);
	}
	public static void setParametricEqPreset(SharedPreferences pref, short num){
		pref.edit().putInt("p_eq_p", num).commit();
	}

	/**
	 * Parses comma-joined text into shorts. For "3,x,-1" the result is {3, 0, -1}, since a piece
	 * that is not a number becomes 0. A trailing comma adds no element, because String.split drops
	 * trailing empty pieces, so "3,0," gives two values. Null or empty text gives null, which
	 * tells callers to use the built-in table.
	 */
	private static short[] getBands(String bandsText){
		short[] bands = null;
		if(!TextUtils.isEmpty(bandsText)){
			String[] tmp = bandsText.split(",");
			if(tmp != null){
				int size = tmp.length;
				bands = new short[size];
				for(int i = 0; i < size; ++i){
					try{
						bands[i] = Short.parseShort(tmp[i]);
					}catch(NumberFormatException e){
						bands[i] = 0;
					}
				}
			}
		}
		return bands;
	}
	/**
	 * Writes each value followed by a comma, so {3, 0} becomes "3,0,". getBands reads that back as
	 * two values.
	 */
	private static String getBandsStr(short[] bands){
		StringBuilder builder = new StringBuilder();
		int length = bands.length;
		for(short i = 0; i < length; ++i){
			builder.append(bands[i]);
			if(i <= length)
				builder.append(",");
		}
		return builder.toString();
	}
	public static boolean isEnabledBooster(SharedPreferences pref){
		return pref.getBoolean("bs_enabled", false);
	}
	public static void setEnabledBooster(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("bs_enabled", bEnabled).commit();
	}
	/**
	 * Negative stored values read as 0; setBooster stores the value unchanged, so this is the only
	 * clamp.
	 */
	public static float getBooster(SharedPreferences pref){
		float val = pref.getFloat("bs", 0);
		if(val < 0)
			val = 0;
		return val;
	}
	public static void setBooster(SharedPreferences pref, float val){
		pref.edit().putFloat("bs", val).commit();
	}
	public static boolean isEnabledTreble(SharedPreferences pref){
		return pref.getBoolean("tb_enabled", false);
	}
	public static void setEnabledTreble(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("tb_enabled", bEnabled).commit();
	}
	/**
	 * Same clamp as getBooster: stored negatives read as 0.
	 */
	public static float getTreble(SharedPreferences pref){
		float val = pref.getFloat("tb", 0);
		if(val < 0)
			val = 0;
		return val;
	}
	public static void setTreble(SharedPreferences pref, float val){
		pref.edit().putFloat("tb", val).commit();
	}
	public static boolean isEnabledPresetReverb(SharedPreferences pref){
		return pref.getBoolean("rb_enabled", false);
	}
	public static void setEnabledPresetReverb(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("rb_enabled", bEnabled).commit();
	}
	public static short getPresetReverb(SharedPreferences pref){
		return (short)pref.getInt("prb", 0);
	}
	public static void setPresetReverb(SharedPreferences pref, short val){
		pref.edit().putInt("prb", val).commit();
	}
	public static boolean isEnableCompressor(SharedPreferences pref){
		return pref.getBoolean("comp_enabled", false);
	}
	public static void setEnableCompressor(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("comp_enabled", bEnabled).commit();
	}
	public static short getCompressor(SharedPreferences pref){
		// Defaults to 50 when unset; the int is cast to short on return.
		return (short)pref.getInt("comp", 50);
	}
	public static void setCompressor(SharedPreferences pref, int val){
		pref.edit().putInt("comp", val).commit();
	}
	public static boolean isEnableBit(SharedPreferences pref){
		return pref.getBoolean("bit_enabled", false);
	}
	public static void setEnableBit(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("bit_enabled", bEnabled).commit();
	}
	public static short getBit(SharedPreferences pref){
		return (short)pref.getInt("Bit", 1);
	}
	public static void setBit(SharedPreferences pref, int val){
		pref.edit().putInt("Bit", val).commit();
	}
	public static boolean isEnableDither(SharedPreferences pref){
		return pref.getBoolean("dither_enabled", false);
	}
	public static void setEnableDither(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("dither_enabled", bEnabled).commit();
	}
	public static short getDither(SharedPreferences pref){
		return (short)pref.getInt("dither", 3);
	}
	/**
	 * Stored together with the dither value by setDither, in one commit.
	 */
	public static int getDitherScale(SharedPreferences pref){
		return pref.getInt("ditherS", 1);
	}
	/**
	 * Both keys go into one editor, so value and scale are saved together in a single commit.
	 */
	public static void setDither(SharedPreferences pref, int val, int scale){
		pref.edit().putInt("dither", val).putInt("ditherS", scale).commit();
	}
	public static boolean isEnableVirtualizer(SharedPreferences pref){
		return pref.getBoolean("vt_enabled", false);
	}
	public static void setEnableVirtualizer(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("vt_enabled", bEnabled).commit();
	}
	public static short getVirtualizer(SharedPreferences pref){
		return (short)pref.getInt("vt", 0);
	}
	public static void setVirtualizer(SharedPreferences pref, short val){
		pref.edit().putInt("vt", val).commit();
	}
	public static boolean isFullScreen(SharedPreferences pref){
		return pref.getBoolean("full", false);
	}
	public static void setIsFullScreen(SharedPreferences pref, boolean bFullScreen){
		pref.edit().putBoolean("full", bFullScreen).commit();
	}
	public static boolean isZoom(SharedPreferences pref){
		return pref.getBoolean("zoom", false);
	}
	public static void setIsZoom(SharedPreferences pref, boolean bZoom){
		pref.edit().putBoolean("zoom", bZoom).commit();
	}
	public static int getRecentlyWeek(SharedPreferences pref){
		return pref.getInt("numweeks", 2);
	}
	public static void setRecentlyWeek(SharedPreferences pref, int week){
		pref.edit().putInt("numweeks", week).commit();
	}
	public static int getStatusBarColor(SharedPreferences pref){
		return pref.getInt("statusbar_c", 1);
	}
	public static void setStatusBarColor(SharedPreferences pref, int type){
		pref.edit().putInt("statusbar_c", type).commit();
	}
	public static boolean is2Pane(SharedPreferences pref){
		return pref.getBoolean("is_2pane", true);
	}
	public static void set2Pane(SharedPreferences pref, boolean b2pane){
		pref.edit().putBoolean("is_2pane", b2pane).commit();
	}
	public static int getRotate(SharedPreferences pref){
		return pref.getInt("rotate", 0);
	}
	public static void setRotate(SharedPreferences pref, int rotate){
		pref.edit().putInt("rotate", rotate).commit();
	}
	public static int getPlaytitlePos(SharedPreferences pref){
		return pref.getInt("pt_pos", 0);
	}
	public static void setPlaytitlePos(SharedPreferences pref, int pos){
		pref.edit().putInt("pt_pos", pos).commit();
	}
	/**
	 * Only eq_type 0 means 5 bands; any other stored type gives false.
	 */
	public static boolean is5BandsEQ(SharedPreferences pref){
		return getEqType(pref) == 0;
	}
	public static int getEqType(SharedPreferences pref){
		return pref.getInt("eq_type", 0);
	}
	public static void setEqType(SharedPreferences pref, int type){
		pref.edit().putInt("eq_type", type).commit();
	}
	public static int getReverbType(SharedPreferences pref){
		return pref.getInt("rb_type", 2);
	}
	public static void setReverbType(SharedPreferences pref, int type){
		pref.edit().putInt("rb_type", type).commit();
	}
	/**
	 * A stored non-empty name wins, under a key that depends on b5Bands. Otherwise, indexes below
	 * 11 use the built-in name, and higher indexes use the string resource prefix plus a slot
	 * number counted from 1. For example, index 11 gives "<prefix> 1" and index 15 gives "<prefix>
	 * 5".
	 */
	public static String getPresetName(SharedPreferences pref, boolean b5Bands, Context context, int index){
		String name;
		if(b5Bands)
			name = pref.getString("p_name_" + index, null);
		else
			name = pref.getString("p_10_name_" + index, null);
		if(TextUtils.isEmpty(name)){
			if(index < PRESETS_NAME.length){
				name = PRESETS_NAME[index];
			}else{
				name = context.getString(R.string.preset_prefix) + " " + (index - PRESETS_NAME.length + 1);
			}
		}
		return name;
	}
	/**
	 * Negative indexes are ignored, so nothing is written.
	 */
	public static void setPresetName(SharedPreferences pref, boolean b5Bands, int index, String name){
		if(index >= 0){
			if(b5Bands)
				pref.edit().putString("p_name_" + index, name).commit();
			else
				pref.edit().putString("p_10_name_" + index, name).commit();
		}
	}
	/**
	 * Reads one preset's band gains. 5-band presets are first looked up under the older "p_bands_"
	 * key. If that key exists, each value is divided by 100 with integer division, so 300 becomes
	 * 3 and -250 becomes -2. The old key is then removed and the result is saved under
	 * "p_5_bands_", so this conversion runs once per index. With no stored bands, the built-in
	 * table row is returned as the array itself, not a copy, so writing into it changes the table.
	 * An index outside 0 to 15 with nothing stored gives null.
	 */
	public static short[] getPresetBands(SharedPreferences pref, boolean b5Bands, int index){
		short[] bands;
		if(b5Bands){
			String oldKey = "p_bands_" + index;
			if(pref.contains(oldKey)){
				bands = getBands(pref.getString(oldKey, null));
				if(bands != null){
					for(int i = 0; i < bands.length; ++i){
						// Values under the old key are 100 times the current scale; integer
						// division drops the remainder.
						bands[i] /= 100;
					}
				}
				// An empty old value moves as no value, so the built-in row is used.
				pref.edit().remove(oldKey).putString("p_5_bands_" + index, bands == null ? null : getBandsStr(bands)).commit();
			}else{
				bands = getBands(pref.getString("p_5_bands_" + index, null));
			}
		}else{
			bands = getBands(pref.getString("p_10_bands_" + index, null));
		}
		// Reached when nothing was stored or the stored text was empty; stored text always yields
		// an array here.
		if(bands == null){
			if(b5Bands){
				if(index >= 0 && index < PRESETS_5BANDS.length){
					bands = PRESETS_5BANDS[index];
				}
			}else{
				if(index >= 0 && index < PRESETS_10BANDS.length){
					bands = PRESETS_10BANDS[index];
				}
			}
		}
		return bands;
	}
	/**
	 * Passing null removes the stored bands, so getPresetBands falls back to the built-in row
	 * again. Negative indexes are ignored.
	 */
	public static void setPresetBands(SharedPreferences pref, boolean b5Bands, int index, short[] bands){
		if(index >= 0){
			SharedPreferences.Editor editor = pref.edit();
			if(bands == null){
				if(b5Bands)
					editor.remove("p_5_bands_" + index);
				else
					editor.remove("p_10_bands_" + index);
			}else{
				if(b5Bands)
					editor.putString("p_5_bands_" + index, getBandsStr(bands));
				else
					editor.putString("p_10_bands_" + index, getBandsStr(bands));
			}
			editor.commit();
		}
	}
	/**
	 * Numbering differs from getPresetName: index 0 shows "Manual", and any other index without a
	 * stored name shows the prefix plus the index itself, so index 3 gives "<prefix> 3".
	 */
	public static String getParametricPresetName(SharedPreferences pref, Context context, int index){
		String name = pref.getString("pp_name_" + index, null);
		if(TextUtils.isEmpty(name)){
			if(index == 0){
				name = PRESETS_NAME[index];
			}else{
				name = context.getString(R.string.preset_prefix) + " " + index;
			}
		}
		return name;
	}
	public static void setParametricPresetName(SharedPreferences pref, int index, String name){
		if(index >= 0){
			pref.edit().putString("pp_name_" + index, name).commit();
		}
	}
	public static boolean isDarkTheme(SharedPreferences pref){
		return pref.getBoolean("dark", true);
	}
	public static int getThemeColor(SharedPreferences pref){
		return pref.getInt("color", 0);
	}
	/**
	 * A color outside 0 to 6 skips the whole write, so the dark flag is not saved either.
	 */
	public static void setTheme(SharedPreferences pref, boolean bDark, int color){
		if(color >= 0 && color <= 6)
			pref.edit().putBoolean("dark", bDark).putInt("color", color).commit();
	}
	public static int getAlbumViewType(SharedPreferences pref){
		return pref.getInt("album_view", 2);
	}
	public static void setAlbumViewType(SharedPreferences pref, int type){
		pref.edit().putInt("album_view", type).commit();
	}
	public static int getArtistViewType(SharedPreferences pref){
		return pref.getInt("artist_view", 2);
	}
	public static void setArtistViewType(SharedPreferences pref, int type){
		pref.edit().putInt("artist_view", type).commit();
	}
	public static int getVideoViewType(SharedPreferences pref){
		return pref.getInt("video_view", 2);
	}
	public static void setVideoViewType(SharedPreferences pref, int type){
		pref.edit().putInt("video_view", type).commit();
	}
	public static boolean isFirstScan(SharedPreferences pref){
		return pref.getBoolean("f_scan", true);
	}
	public static void clearFirstScan(SharedPreferences pref){
		pref.edit().putBoolean("f_scan", false).commit();
	}
	public static boolean isEnableScanDir(SharedPreferences pref){
		return pref.getBoolean("enabled_dir", true);
	}
	/**
	 * Per-root variants add the root text to the key, so each root keeps its own flag, defaulting
	 * to enabled.
	 */
	public static boolean isEnableScanDir(SharedPreferences pref, String root){
		return pref.getBoolean("enabled_dir_" + root, true);
	}
	public static void setEnableScanDir(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("enabled_dir", bEnabled).commit();
	}
	public static void setEnableScanDir(SharedPreferences pref, boolean bEnabled, String root){
		pref.edit().putBoolean("enabled_dir_" + root, bEnabled).commit();
	}
	public static String getScanDir(SharedPreferences pref){
		return pref.getString("scan_dir", null);
	}
	public static String getScanDir(SharedPreferences pref, String root){
		return pref.getString("scan_dir_" + root, null);
	}
	/**
	 * Null removes the key, so getScanDir returns null again.
	 */
	public static void setScanDir(SharedPreferences pref, String dir){
		if(dir == null)
			pref.edit().remove("scan_dir").commit();
		else
			pref.edit().putString("scan_dir", dir).commit();
	}
	public static void setScanDir(SharedPreferences pref, String dir, String root){
		if(dir == null)
			pref.edit().remove("scan_dir_" + root).commit();
		else
			pref.edit().putString("scan_dir_" + root, dir).commit();
	}
	/**
	 * Missing or empty text gives null rather than an empty list; otherwise the list is split on
	 * commas.
	 */
	public static ArrayList<String> getScanList(SharedPreferences pref){
		String dir = getScanDir(pref);
		return TextUtils.isEmpty(dir) ? null : getStrList(dir);
	}
	public static ArrayList<String> getScanList(SharedPreferences pref, String root){
		String dir = getScanDir(pref, root);
		return TextUtils.isEmpty(dir) ? null : getStrList(dir);
	}
	public static String getDelScanDir(SharedPreferences pref){
		return pref.getString("scan_del_dir", null);
	}
	public static String getDelScanDir(SharedPreferences pref, String root){
		return pref.getString("scan_del_dir_" + root, null);
	}
	public static void setDelScanDir(SharedPreferences pref, String dir){
		if(dir == null)
			pref.edit().remove("scan_del_dir").commit();
		else
			pref.edit().putString("scan_del_dir", dir).commit();
	}
	public static void setDelScanDir(SharedPreferences pref, String dir, String root){
		if(dir == null)
			pref.edit().remove("scan_del_dir_" + root).commit();
		else
			pref.edit().putString("scan_del_dir_" + root, dir).commit();
	}
	public static ArrayList<String> getDelScanList(SharedPreferences pref){
		String dir = getDelScanDir(pref);
		return TextUtils.isEmpty(dir) ? null : getStrList(dir);
	}
	public static ArrayList<String> getDelScanList(SharedPreferences pref, String root){
		String dir = getDelScanDir(pref, root);
		return TextUtils.isEmpty(dir) ? null : getStrList(dir);
	}
	public static String getCustomScanDir(SharedPreferences pref){
		return pref.getString("c_scan_dir", null);
	}
	public static void setCustomScanDir(SharedPreferences pref, String path){
		pref.edit().putString("c_scan_dir", path).commit();
	}
	public static String getDelCustomScanDir(SharedPreferences pref){
		return pref.getString("c_del_scan_dir", null);
	}
	public static void setDelCustomScanDir(SharedPreferences pref, String path){
		pref.edit().putString("c_del_scan_dir", path).commit();
	}
	/**
	 * Splits on commas and keeps inner empty pieces, so "a,,b" gives three entries including "",
	 * while a trailing comma adds no entry.
	 */
	private static ArrayList<String> getStrList(String joined){
		String[] tmp = joined.split(",");
		ArrayList<String> list;
		if(tmp == null){
			list = null;
		}else{
			list = new ArrayList<String>();
			int size = tmp.length;
			for(int i = 0; i < size; ++i){
				list.add(tmp[i]);
			}
		}
		return list;
	}
	public static boolean dispVisualizer(SharedPreferences pref){
		return pref.getBoolean("d_vis", false);
	}
	public static void setDispVisualizer(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("d_vis", bEnabled).commit();
	}
	public static int getGradientOrientation(SharedPreferences pref){
		return pref.getInt("orientation", 1);
	}
	public static void setGradientOrientation(SharedPreferences pref, int type){
		pref.edit().putInt("orientation", type).commit();
	}
	/**
	 * bStart picks between the start and end color keys, each with its own default.
	 */
	public static int getColor(SharedPreferences pref, boolean bStart){
		return bStart ? pref.getInt("s_color", 0xFF00D2FD) : pref.getInt("e_color", 0xFFFF4701);
	}
	public static void setColor(SharedPreferences pref, boolean bStart, int color){
		if(bStart)
			pref.edit().putInt("s_color", color).commit();
		else
			pref.edit().putInt("e_color", color).commit();
	}
	public static boolean isEnabledCenterColor(SharedPreferences pref){
		return pref.getBoolean("enabled_c_color", true);
	}
	public static void setEnabledCenterColor(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("enabled_c_color", bEnabled).commit();
	}
	public static int getCenterColor(SharedPreferences pref){
		return pref.getInt("c_color", 0xFFE2FF09);
	}
	public static void setCenterColor(SharedPreferences pref, int color){
		pref.edit().putInt("c_color", color).commit();
	}
	public static float getLineWidth(SharedPreferences pref){
		return pref.getFloat("vb_width", 5);
	}
	public static void setLineWidth(SharedPreferences pref, float width){
		pref.edit().putFloat("vb_width", width).commit();
	}
	public static int getBlurType(SharedPreferences pref){
		return pref.getInt("vb_type", 0);
	}
	public static void setBlurType(SharedPreferences pref, int type){
		pref.edit().putInt("vb_type", type).commit();
	}
	public static int getBlurValue(SharedPreferences pref){
		return pref.getInt("vb_value", 2);
	}
	public static void setBlurValue(SharedPreferences pref, int value){
		pref.edit().putInt("vb_value", value).commit();
	}
	public static int getReflection(SharedPreferences pref){
		return pref.getInt("vb_refl", 2);
	}
	public static void setReflection(SharedPreferences pref, int value){
		pref.edit().putInt("vb_refl", value).commit();
	}
	public static int getReflectionAlpha(SharedPreferences pref){
		return pref.getInt("vb_refl_a", 125);
	}
	public static void setReflectionAlpha(SharedPreferences pref, int value){
		pref.edit().putInt("vb_refl_a", value).commit();
	}
	public static int getVisualizerBg(SharedPreferences pref){
		return pref.getInt("vb_bg", 0);
	}
	public static void setVisualizerBg(SharedPreferences pref, int value){
		pref.edit().putInt("vb_bg", value).commit();
	}
	public static int getSongSort(SharedPreferences pref){
		return pref.getInt("sort_s", 0);
	}
	public static void setSongSort(SharedPreferences pref, int type){
		pref.edit().putInt("sort_s", type).commit();
	}
	public static int getAlbumSort(SharedPreferences pref){
		return pref.getInt("sort_al", 0);
	}
	public static void setAlbumSort(SharedPreferences pref, int type){
		pref.edit().putInt("sort_al", type).commit();
	}
	public static int getArtistSort(SharedPreferences pref){
		return pref.getInt("sort_ar", 0);
	}
	public static void setArtistSort(SharedPreferences pref, int type){
		pref.edit().putInt("sort_ar", type).commit();
	}
	public static int getStreamSort(SharedPreferences pref){
		return pref.getInt("sort_st", 0);
	}
	public static void setStreamSort(SharedPreferences pref, int type){
		pref.edit().putInt("sort_st", type).commit();
	}
	/**
	 * Stored as int 1 or 0 per list type; any stored value other than 1 reads as false. A type
	 * that matches no case, such as 7, reads the song key.
	 */
	public static boolean getReverseOrder(SharedPreferences pref, int type){
		int val;
		switch(type){
		case REVERS_ORDER_ALBUM:
			val = pref.getInt("revers_al", 0);
			break;
		case REVERS_ORDER_ARTIST:
			val = pref.getInt("revers_ar", 0);
			break;
		case REVERS_ORDER_STREAM:
			val = pref.getInt("revers_st", 0);
			break;
		default:
			val = pref.getInt("revers_s", 0);
			break;
		}
		return val == 1;
	}
	/**
	 * Unknown types write the song key, matching the fallback in getReverseOrder.
	 */
	public static void setReverseOrder(SharedPreferences pref, int type, boolean bReverse){
		int val = bReverse ? 1 : 0;
		switch(type){
		case REVERS_ORDER_ALBUM:
			pref.edit().putInt("revers_al", val).commit();
			break;
		case REVERS_ORDER_ARTIST:
			pref.edit().putInt("revers_ar", val).commit();
			break;
		case REVERS_ORDER_STREAM:
			pref.edit().putInt("revers_st", val).commit();
			break;
		default:
			pref.edit().putInt("revers_s", val).commit();
			break;
		}
	}
	public static boolean isEnabledTagEncoding(SharedPreferences pref){
		return pref.getBoolean("b_tag_enc", false);
	}
	public static void setEnabledTagEncoding(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("b_tag_enc", bEnabled).commit();
	}
	public static int getTagEncodingIndex(SharedPreferences pref){
		return pref.getInt("tag_enc", 0);
	}
	public static void setTagEncodingIndex(SharedPreferences pref, int index){
		pref.edit().putInt("tag_enc", index).commit();
	}
	public static String getLyricsKeyword(SharedPreferences pref){
		return pref.getString("lyrics", "Lyrics");
	}
	public static void setLyricsKeyword(SharedPreferences pref, String keyword){
		pref.edit().putString("lyrics", keyword).commit();
	}
	public static boolean isEnabledGestureBrightness(SharedPreferences pref){
		return pref.getBoolean("g_bright", true);
	}
	public static void setEnabledGestureBrightness(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("g_bright", bEnabled).commit();
	}
	public static boolean isEnabledGestureSeek(SharedPreferences pref){
		return pref.getBoolean("g_seek", true);
	}
	public static void setEnabledGestureSeek(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("g_seek", bEnabled).commit();
	}
	public static boolean isEnabledGestureVolume(SharedPreferences pref){
		return pref.getBoolean("g_volume", true);
	}
	public static void setEnabledGestureVolume(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("g_volume", bEnabled).commit();
	}
	public static boolean isStopVideoWhenScreenOff(SharedPreferences pref){
		return pref.getBoolean("stop_v", false);
	}
	public static void setStopVideoWhenScreenOff(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("stop_v", bEnabled).commit();
	}
	public static boolean isEnabledStreamTitle(SharedPreferences pref){
		return pref.getBoolean("stream_title", true);
	}
	public static void setEnabledStreamTitle(SharedPreferences pref, boolean bEnabled){
		pref.edit().putBoolean("stream_title", bEnabled).commit();
	}
	public static float getLyricsTextSize(SharedPreferences pref){
		// Returns -1 when no size has been stored.
		return pref.getFloat("lyrics_size", -1);
	}
	public static void setLyricsTextSize(SharedPreferences pref, float size){
		pref.edit().putFloat("lyrics_size", size).commit();
	}
	/**
	 * Reads one parametric preset. Missing, empty or unparsable text gives the default four
	 * filters, so the result is never null.
	 */
	public static ParametricEqData[] getParametricPreset(SharedPreferences pref, int index){
		ParametricEqData[] data;
		String tmp = pref.getString("par_p_bands_" + index, null);
		if(TextUtils.isEmpty(tmp)){
			data = getDefaultParametricData();
		}else{
			data = getParametricEqData(tmp);
			if(data == null){
				data = getDefaultParametricData();
			}
		}
		return data;
	}
	/**
	 * Builds a new array on each call, so callers may change it without affecting later defaults.
	 * It holds four filters at 100, 600, 2000 and 3000 with 0 gain, Q 0.5 and all on.
	 */
	private static ParametricEqData[] getDefaultParametricData(){
		ParametricEqData[] data = {
			new ParametricEqData(0, 100, 0.5f, true),
			new ParametricEqData(0, 600, 0.5f, true),
			new ParametricEqData(0, 2000, 0.5f, true),
			new ParametricEqData(0, 3000, 0.5f, true)
			}; 
		return data;
	}
	/**
	 * Null removes the stored preset, so the defaults come back; negative indexes are ignored.
	 */
	public static void setParametricPreset(SharedPreferences pref, int index, ParametricEqData[] data){
		if(index >= 0){
			SharedPreferences.Editor editor = pref.edit();
			if(data == null){
				editor.remove("par_p_bands_" + index);
			}else{
				editor.putString("par_p_bands_" + index, getParametricEqDataStr(data));
			}
			editor.commit();
		}
	}
	/**
	 * Parses entries of the form dB:freq:Q:on, separated by commas, such as "0.0:100:0.5:true,".
	 * Any entry without exactly four parts, or with a number that fails to parse, makes the whole
	 * result null. The caller then falls back to the defaults, not to a partial array.
	 */
	private static ParametricEqData[] getParametricEqData(String text){
		ParametricEqData[] data;
		if(TextUtils.isEmpty(text)){
			data = null;
		}else{
			String[] tmp = text.split(",");
			if(tmp == null){
				data = null;
			}else{
				int size = tmp.length;
				data = new ParametricEqData[size];
				// The index moves forward only after an entry parses, and every failure breaks out
				// at once, so no null slot is left in a returned array.
				for(int i = 0; i < size;){
					try{
						String tmpData[] = tmp[i].split(":");
						if(tmpData != null && tmpData.length == 4){
							// Boolean.parseBoolean does not throw; any text other than "true", in
							// any letter case, reads as false.
							data[i++] = new ParametricEqData(Float.parseFloat(tmpData[0]), Integer.parseInt(tmpData[1]), Float.parseFloat(tmpData[2]), Boolean.parseBoolean(tmpData[3]));
						}else{
							data = null;
							break;
						}
					}catch(NumberFormatException e){
						data = null;
						break;
					}
				}
			}
		}
		return data;
	}
	/**
	 * Writes dB:freq:Q:on for each filter, followed by a comma even after the last. The float and
	 * boolean text forms, such as "0.5" and "true", are the forms getParametricEqData parses back.
	 */
	private static String getParametricEqDataStr(ParametricEqData[] data){
		StringBuilder builder = new StringBuilder();
		int length = data.length;
		for(short i = 0; i < length; ++i){
			builder.append(data[i].dB);
			builder.append(":");
			builder.append(data[i].freq);
			builder.append(":");
			builder.append(data[i].Q);
			builder.append(":");
			builder.append(data[i].bOn);
			if(i <= length)
				builder.append(",");
		}
		return builder.toString();
	}
	public static String getFileBrowserCurrentPath(SharedPreferences pref){
		return pref.getString("fb_path", null);
	}
	public static void setFileBrowserCurrentPath(SharedPreferences pref, String path){
		pref.edit().putString("fb_path", path).commit();
	}
}
