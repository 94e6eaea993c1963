package com.cytavex.hss.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cytavex.hss.HSSPlayer;
import com.cytavex.player.LgyTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an HSSPlayer on a surface with a control bar of audio and subtitle track pickers. Its
 * views are built in code.
 */
public class HSSPlayerView extends FrameLayout implements SurfaceHolder.Callback {
	HSSPlayer mPlayer;
	/** The track picker while it is shown. */
	View trackSelectionView;
	private final SurfaceView surface;
	private final LinearLayout controls;

	public HSSPlayerView(Context context) {
		this(context, null);
	}

	public HSSPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surface = new SurfaceView(context);
		surface.getHolder().addCallback(this);
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		controls = new LinearLayout(context);
		controls.setBackgroundColor(0x80000000);
		controls.addView(trackButton(context, "Audio", LgyTrack.TrackType.TYPE_AUDIO));
		controls.addView(trackButton(context, "Subtitles", LgyTrack.TrackType.TYPE_SUBTITLE));
		addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	/** Plays the player's video on this view. */
	public void setPlayer(HSSPlayer player) {
		mPlayer = player;
		if (player != null && surface.getHolder().getSurface() != null && surface.getHolder().getSurface().isValid())
			player.setDisplay(surface.getHolder(), 0, 0, 0);
	}

	private Button trackButton(Context context, String label, final LgyTrack.TrackType type) {
		Button b = new Button(context);
		b.setText(label);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTracks(type);
			}
		});
		return b;
	}

	/** Lists the player's tracks of that type; picking one selects it, the close button cancels. */
	private void showTracks(LgyTrack.TrackType type) {
		if (mPlayer == null || trackSelectionView != null)
			return;
		final List<LgyTrack> tracks = new ArrayList<LgyTrack>();
		List<String> names = new ArrayList<String>();
		for (LgyTrack t : mPlayer.getTracks())
			if (t.getType() == type) {
				tracks.add(t);
				String lang = t.getMetadata("language");
				names.add(lang != null ? lang : "#" + t.getIndex());
			}
		LinearLayout picker = new LinearLayout(getContext());
		picker.setOrientation(LinearLayout.VERTICAL);
		picker.setBackgroundColor(Color.BLACK);
		ListView list = new ListView(getContext());
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names) {
			@Override
			public long getItemId(int position) {
				return tracks.get(position).getIndex();
			}
		});
		boolean audio = type == LgyTrack.TrackType.TYPE_AUDIO;
		list.setOnItemClickListener(audio ? new AudioTrackClickListener(this) : new SubtitleTrackClickListener(this));
		Button close = new Button(getContext());
		close.setText(android.R.string.cancel);
		close.setOnClickListener(audio ? new AudioPickerCloseListener(this) : new SubtitlePickerCloseListener(this));
		picker.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		picker.addView(close);
		trackSelectionView = picker;
		controls.setVisibility(GONE);
		addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Called once the track picker was removed: shows the controls again. */
	static void access$3400(HSSPlayerView view) {
		view.trackSelectionView = null;
		view.controls.setVisibility(VISIBLE);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mPlayer != null)
			mPlayer.setDisplay(holder, 0, 0, 0);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	static final class SubtitlePickerCloseListener
			implements View.OnClickListener
	{
		final HSSPlayerView playerView;

		SubtitlePickerCloseListener(HSSPlayerView hssplayerview)
		{
			playerView = hssplayerview;
		}

		@Override
		public final void onClick(View view)
		{
			// Removes the track picker, then runs the same private HSSPlayerView helper as the other
			// picker listeners.
			playerView.removeView(playerView.trackSelectionView);
			HSSPlayerView.access$3400(playerView);
		}
	}

	static final class SubtitleTrackClickListener
			implements AdapterView.OnItemClickListener
	{
		final HSSPlayerView playerView;

		SubtitleTrackClickListener(HSSPlayerView hssplayerview)
		{
			playerView = hssplayerview;
		}

		@Override
		public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
		{
			HSSPlayer player = playerView.mPlayer;
			if(player != null)
				player.selectTrack(LgyTrack.TrackType.TYPE_SUBTITLE, (int)l);
			playerView.removeView(playerView.trackSelectionView);
			HSSPlayerView.access$3400(playerView);
		}
	}

	static final class AudioPickerCloseListener
			implements View.OnClickListener
	{
		final HSSPlayerView playerView;

		AudioPickerCloseListener(HSSPlayerView hssplayerview)
		{
			playerView = hssplayerview;
		}

		@Override
		public final void onClick(View view)
		{
			// Removes the track picker; the private HSSPlayerView helper then runs, as in the other
			// picker listeners.
			playerView.removeView(playerView.trackSelectionView);
			HSSPlayerView.access$3400(playerView);
		}
	}

	static final class AudioTrackClickListener
			implements AdapterView.OnItemClickListener
	{
		final HSSPlayerView playerView;

		AudioTrackClickListener(HSSPlayerView hssplayerview)
		{
			playerView = hssplayerview;
		}

		@Override
		public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
		{
			HSSPlayer player = playerView.mPlayer;
			if(player != null)
				player.selectTrack(LgyTrack.TrackType.TYPE_AUDIO, (int)l);
			playerView.removeView(playerView.trackSelectionView);
			HSSPlayerView.access$3400(playerView);
		}
	}
}
