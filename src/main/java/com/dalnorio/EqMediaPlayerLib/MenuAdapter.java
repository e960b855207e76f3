/*
 * Backs a side menu list whose rows are a play-info panel, a section header or a selectable menu
 * entry. One layout holds the views for all three kinds, and getView shows or hides them per item;
 * a Holder stored in the view tag caches the lookups. Menu items carry an arg, a string id and an
 * optional icon, while a play-info item carries a snapshot of the player service taken by
 * setPlayItem. changePlayTitle keeps that snapshot at position 0 in step with the service queue.
 * Until setPlayerIF supplies a service, the control buttons and changePlayTitle do nothing.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<MenuAdapter.Item> implements View.OnClickListener {
	/**
	 * mbPlayTitle marks a player snapshot. Otherwise arg decides the row: MainActivity.TYPE_HEADER
	 * gives a header, and any other value is matched against the adapter's select index.
	 */
	public static class Item  {
		public int arg;
		public int strID;
		
		boolean bDivider;
		/**
		 * Zero means no icon. The first two constructors leave it at zero.
		 */
		int  iconID;
		
		boolean mbPlayTitle = false;
		boolean mbPlaying;
		String mTrackName;
		String mArtistName;
		/**
		 * getView treats 1 and 0 as local media and sends every other value to the stream branch.
		 */
		int mType;
		long mAlbumID;
		String mVideoPath;
		String mThumbPath;

		public Item(int a_arg, int a_stringID) {
			arg = a_arg;
			strID = a_stringID;
			bDivider = false;
		}

		public Item(int a_arg, int a_stringID, boolean bDiv) {
			arg = a_arg;
			strID = a_stringID;
			bDivider = bDiv;
		}

		public Item(int a_arg, int a_stringID, int iconid) {
			arg = a_arg;
			strID = a_stringID;
			iconID = iconid;
			bDivider = false;
		}

		public Item(PlayerService.PlayerIF service) {
			setPlayItem(service);
		}
		
		/**
		 * Fields are overwritten in place and fields not used by the new type are not cleared. For
		 * video, mAlbumID holds the media id.
		 */
		public void setPlayItem(PlayerService.PlayerIF service) {
			bDivider = false;
			mbPlayTitle = true;
			mbPlaying = service.isPlaying();
			mTrackName = service.getTrackName();
			mType = service.getType();
			switch (mType) {
			case 1:
				// local audio
				mAlbumID = service.getAlbumId();
				mArtistName = service.getArtistName();
				break;
			case 0:
				// local video
				mAlbumID = service.getMediaId();
				mVideoPath = service.getPath();
				mThumbPath = service.getVideoThumb();
				break;
			case 2:
				// stream: show the stream path in place of the artist
				mArtistName = service.getPath();
				break;
			}			
		}
	}

	/**
	 * Compared with Item.arg, not with a list position.
	 */
	private int mSelectIndex;
	/**
	 * Only changes the header background. The first constructor leaves it false.
	 */
	private boolean mb2Pane;
	private int mLayoutID;
	private Context mContext;
	private LayoutInflater mInflater;
	protected PlayerService.PlayerIF mService;
	protected Resources mRes;
	MainActivity mMain;

	/**
	 * The layout passed in must contain every id that getView looks up.
	 */
	public MenuAdapter(MainActivity main, int resID, ArrayList<Item> objects) {
		super(main.getApplication(), resID, R.id.title, objects);
		mLayoutID = resID;
		mContext = main.getApplication();
		mRes = main.getResources();
		mMain = main;
		mInflater = LayoutInflater.from(main);
	}

	public MenuAdapter(MainActivity main, ArrayList<Item> objects, boolean b2Pane) {
		super(main.getApplication(), b2Pane ? R.layout.menu_item_2pane : R.layout.menu_item, R.id.title, objects);
		mb2Pane = b2Pane;
		mLayoutID =  b2Pane ? R.layout.menu_item_2pane : R.layout.menu_item;
		mContext = main.getApplication();
		mRes = main.getResources();
		mMain = main;
		mInflater = LayoutInflater.from(main);
	}

	/**
	 * notifyDataSetChanged redraws all rows so the old and new selections change colour.
	 */
	public void setSelectIndex(int sel) {
		mSelectIndex = sel;
		this.notifyDataSetChanged();
	}
	
	public void setPlayerIF(PlayerService.PlayerIF service) {
		mService = service;
	}

	/**
	 * extendView1 and extendView2 are not set here; addHolder is where a subclass can fill them.
	 */
	protected class Holder {
		public View extendView1;
		public View extendView2;
		TextView title;
		ImageView icon;
		TextView headerTitle;
		View divider;
		View streaming;
		View playInfoView;
		TextView track;
		TextView artist;
		ImageView albumArt;
		ImageButton prev;
		ImageButton pause;
		ImageButton next;
		ImageButton eq;
		ImageButton list;
	}
	
	// Hook for subclasses to set up extra views in a newly created holder
	protected void addHolder(Holder holder, View view, int position) {
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		Holder holder;
		Item item;

		// A recycled row keeps its holder in the tag, so lookups and button tinting happen once
		// per inflated view.
		if (convertView == null) {
			view = mInflater.inflate(mLayoutID, parent, false);
			holder= new Holder();
			holder.title = (TextView)view.findViewById(R.id.menu_title);
			holder.headerTitle = (TextView)view.findViewById(R.id.header_title);
			holder.divider = view.findViewById(R.id.divider);
			Theme.setDividerColor(holder.divider);
			holder.playInfoView = view.findViewById(R.id.menu_play_info);
			holder.streaming = view.findViewById(R.id.streamProgress);
			holder.track = (TextView)view.findViewById(R.id.title);
			holder.artist = (TextView)view.findViewById(R.id.artist);
			holder.albumArt = (ImageView)view.findViewById(R.id.albumArt);
			holder.icon = (ImageView)view.findViewById(R.id.icon);
			holder.prev = (ImageButton)view.findViewById(R.id.prev);
			holder.pause = (ImageButton)view.findViewById(R.id.pause);
			holder.next = (ImageButton)view.findViewById(R.id.next);
			holder.eq = (ImageButton)view.findViewById(R.id.eq);
			holder.list = (ImageButton)view.findViewById(R.id.nowPlay);
			
			Theme.setSideMenuImageButtonColor(holder.prev);
			Theme.setSideMenuImageButtonColor(holder.next);
			Theme.setSideMenuImageButtonColor(holder.eq);
			Theme.setSideMenuImageButtonColor(holder.list);
			
			// Runs only when a view is inflated, with the position that first needed it, not on
			// later rebinds.
			addHolder(holder, view, position);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder)view.getTag();
		}

		item = this.getItem(position);
		
    	// Recycled views keep the state left by any row kind, so each branch sets the visibility
    	// of the views it uses. This also undoes the clickability that a header's listener may
    	// have left.
    	view.setClickable(false);
		holder.divider.setVisibility(View.GONE);
    	if  (item.mbPlayTitle){
			boolean bStreamLoading = false, bPlaying = false;
			if (mService != null) {
				// A nonzero loading status counts as active, so the button shows pause while a
				// stream buffers. With no service the play icon is shown.
				bStreamLoading = mService.getStreamLoadingStatus() != 0;
				bPlaying = mService.isPlaying();
			}
			if (bStreamLoading || bPlaying)
				holder.pause.setImageResource(R.drawable.pause);
			else
				holder.pause.setImageResource(R.drawable.play);
			holder.headerTitle.setVisibility(View.GONE);
			holder.icon.setVisibility(View.GONE);
			holder.playInfoView.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.GONE);
			holder.track.setText(item.mTrackName);
			holder.artist.setText(item.mArtistName);
			
			// Every control button goes to this adapter's onClick, which tells them apart by view
			// id.
			holder.prev.setOnClickListener(this);
			holder.pause.setOnClickListener(this);
			holder.next.setOnClickListener(this);
			holder.eq.setOnClickListener(this);
			holder.list.setOnClickListener(this);

			Theme.setSideMenuImageButtonColor(holder.pause);
			
			holder.streaming.setVisibility(bStreamLoading ?  View.VISIBLE: View.GONE);
			// Local audio loads cached album art by album id, and local video builds a thumbnail
			// from the media id and paths. Streams get a fixed icon and lose prev, next and list.
			if (item.mType == 1) {
				holder.prev.setVisibility(View.VISIBLE);
				holder.next.setVisibility(View.VISIBLE);
				holder.list.setVisibility(View.VISIBLE);
				Utils.setCacheAlbumArt(mContext, holder.albumArt, item.mAlbumID, true);
			} else if (item.mType == 0) {
				holder.prev.setVisibility(View.VISIBLE);
				holder.next.setVisibility(View.VISIBLE);
				holder.list.setVisibility(View.VISIBLE);
				Utils.setThumbnail(mContext, holder.albumArt, item.mAlbumID, item.mVideoPath,item.mThumbPath);	
			} else {
				holder.albumArt.setImageResource(R.drawable.stream);
				holder.prev.setVisibility(View.GONE);
				holder.next.setVisibility(View.GONE);
				holder.list.setVisibility(View.GONE);
			}
			
			view.setBackgroundColor(0xcc000000);
    	} else if (item.arg == MainActivity.TYPE_HEADER) {
			holder.headerTitle.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.GONE);
			holder.headerTitle.setText(item.strID);
			holder.playInfoView.setVisibility(View.GONE);
			holder.title.setVisibility(View.GONE);
			// Headers only use the two-pane flag to pick the light-theme colour.
			if (mb2Pane)
				view.setBackgroundColor(Theme.sbDarkTheme ? 0xff353535: 0xff7c7c7c);
			else
				view.setBackgroundColor(Theme.sbDarkTheme ? 0xff353535: 0xcc313131);
			// consume clicks on header rows
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		} else {
			holder.headerTitle.setVisibility(View.GONE);
			holder.playInfoView.setVisibility(View.GONE);
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(item.strID);
			// For example, after setSelectIndex(3) the item whose arg is 3 is highlighted,
			// wherever it sits in the list.
			boolean bSelect = mSelectIndex == item.arg;

			if (item.iconID != 0) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(item.iconID);

				// mutate keeps the colour filter on this row's drawable and off other rows that
				// share the same resource.
				if (bSelect) {
					Theme.setAlpha(holder.icon, 255);
					Theme.setColorFilter(holder.icon.getDrawable().mutate(),  Theme.getHighlightColor());
				} else {
					Theme.setAlpha(holder.icon, 200);
					Theme.setImageViewColor(holder.icon);
				}
			} else {
				holder.icon.setVisibility(View.GONE);
			}
			
			if (Theme.sbDarkTheme) {
				if (bSelect) {
					holder.title.setTextColor(Theme.getHighlightColor());
				} else
					holder.title.setTextColor(0xffefefef);
				view.setBackgroundColor(0xdd202020);
				
			} else {
				if (bSelect) {
					holder.title.setTextColor(Theme.getHighlightColor());
				} else
					holder.title.setTextColor(0xff353535);
				view.setBackgroundColor(0xffffffff);
			}
		}    	
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		// Button taps are ignored until setPlayerIF has supplied a service.
		if (mService == null)
			return;
		int id = v.getId();
		if (id ==  R.id.eq){
			mMain.dispEQ();
		} else if (id == R.id.nowPlay) {
			mMain.dispNowPlay();
		} else if (id == R.id.prev) {
			mService.prev();
		} else if (id == R.id.pause) {
			// The toggle checks only isPlaying, so a tap while a stream is still loading calls
			// play.
			if (mService.isPlaying())
				mService.pause();
			else
				mService.play();
		} else if (id == R.id.next) {
			mService.next();
		}
	}

	/**
	 * The play-info row is only ever kept at index 0. For example, with a queue of 3 and
	 * getPlaytitlePos returning 0, a menu item at index 0 causes a new snapshot to be inserted
	 * before it. A later call then refreshes that snapshot, and once the queue is empty it is
	 * removed.
	 */
	public void changePlayTitle() {
		if (mService == null)
			return;

		// An empty list has no first item to check, so nothing is added either.
		if (this.getCount() <= 0)
			return;

		Item item = this.getItem(0);

		if (mService.getQueueSize() > 0 && mMain.getPlaytitlePos() == 0) {
			if (item.mbPlayTitle) {
				item.setPlayItem(mService);
				notifyDataSetChanged();
			} else {
				// insert notifies the list itself, so no separate notifyDataSetChanged call is
				// needed here.
				insert(new Item(mService), 0);
			}
		} else {
			if (item.mbPlayTitle)
				remove(item);
		}
	}
}
