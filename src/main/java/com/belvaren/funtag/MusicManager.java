/*
 * Keeps one shared audio holder with a looping MediaPlayer for background music and a SoundPool
 * preloaded with short effects, used only through static methods that go through getInstance. The
 * music flag and the current background resource id are remembered, so toggling music recreates or
 * drops the player for that same id. release frees both players and clears the instance, so a
 * later call builds a new holder and reloads every sound.
 */
package com.belvaren.funtag;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

public class MusicManager{
	private static final float VOLUME = 1.0f;
	/**
	 * Assigned by the constructor itself; getInstance only tests it.
	 */
	private static MusicManager instance = null;
	
	private boolean is_music = true;
	private boolean is_sound = true;
	private MediaPlayer background = null;	
	/**
	 * -1 means no track; setBackground starts playback only for ids of zero or more.
	 */
	private int background_id = -1;
	
	private SoundPool pool;
	private HashMap<Integer,Integer> soundPoolMap;

	
	private MusicManager(){
		instance = this;
		soundPoolMap = new HashMap<Integer, Integer>();
		int[] sound_ids = {
			R.raw.snd_atack_fail,
			R.raw.snd_bonus,
			R.raw.snd_btn,
			R.raw.snd_catch,
			R.raw.snd_ferromon,
			R.raw.snd_hypno,
			R.raw.snd_lose,
			R.raw.snd_more_money,
			R.raw.snd_protect,
			R.raw.snd_sethypno,
			R.raw.snd_speed,
			R.raw.snd_spend_money,
			R.raw.snd_win
		};
		// At most four effects sound at once.
		pool = new SoundPool(4,AudioManager.STREAM_MUSIC,0);		
		for(int res : sound_ids){
			int id = pool.load(Main.getContext(),res,1);
			soundPoolMap.put(res, id);
		}
	}
	
	public static MusicManager getInstance(){
		return (instance==null)?(new MusicManager()):(instance);
	}

	public static void enableMusic(boolean state){
		MusicManager mm = MusicManager.getInstance();
		if(mm.is_music != state){
			mm.is_music = state;
			// Reuses the stored id: off releases the player, on creates it again.
			setBackground(mm.background_id);
		}
	}

	public static void enableSound(boolean state){
		MusicManager mm = MusicManager.getInstance();
		mm.is_sound = state;
	}
	
	public static void setBackground(int res_id){
		MusicManager mm = MusicManager.getInstance();
		if(mm.background != null){
			mm.background.release();
			mm.background = null;
		}		
		mm.background_id = res_id;
		if(mm.is_music && mm.background_id>=0){
			mm.background = MediaPlayer.create(Main.getContext(), mm.background_id);
			mm.background.setLooping(true);
			mm.background.start();
		}
	}

	public static void playSound(int res_id){
		MusicManager mm = MusicManager.getInstance();
		if(mm.is_sound){
			// Unboxing fails with NullPointerException for an id not in sound_ids.
			int id = mm.soundPoolMap.get(res_id);
			mm.pool.play(id,VOLUME,VOLUME,1,0,1.0f);
		}				
	}

	public static void release(){
		MusicManager mm = MusicManager.getInstance();
		if(mm.background != null){
			mm.background.release();
		}
		mm.pool.release();
		mm.pool = null;		
		instance = null;
	}

}
