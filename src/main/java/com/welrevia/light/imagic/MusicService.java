/*
 * Plays the app's music list with one MediaPlayer, driven only by CONTORL broadcasts whose int
 * "contorl" extra selects previous, play/pause, next, seek or a list pick. After every command it
 * broadcasts UPDATE with its state (0 stopped, 1 playing, 2 paused) and position. It then starts a
 * thread that repeats a "ui" broadcast each second while the player is playing. The track index
 * lives in MyApp; commands and track completion move it before play() reloads the player.
 */
package com.welrevia.light.imagic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.welrevia.light.entity.Music;

public class MusicService extends Service{
	private static final String TAG = "MusicService";
	private MediaPlayer player;
	private static final String CONTORL = "com.musicplayertest.contorl";
	private static final String UPDATE = "com.musicplayertest.update";
	private MyReceiver receiver;
	private MyApp app;
	private int state=0;//0停止 1播放 2暂停
	protected int currentp;
	private long lastTime;
	private int currentWaveform = 0;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		 receiver=new MyReceiver();
		 IntentFilter filter = new IntentFilter(CONTORL);
		 registerReceiver(receiver, filter);
		 player=new MediaPlayer();
		 app=(MyApp) getApplication();
		 // A finished track advances the index by one and plays it. State is left unchanged, so it
		 // still reports 1.
		 player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				int current=app.getCurrent();
				app.setCurrent(current+1);
				play();
				sendUpdate();
			}
		});
	}
	/**
	 * Stops taking commands and lets go of the player; a progress thread still running then ends.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		player.release();
		super.onDestroy();
	}
  /**
   * Loads and starts the app's current track from the beginning; callers set state to 1 first.
   */
  public void play(){
	  try {
		Music m=app.getCurrentMusic();
		// reset is required before setDataSource on a player that already had a source; on an error
		// the service reports itself stopped.
		player.reset();
		player.setDataSource(m.getPath());
		player.prepare();
		player.start();
	} catch (Exception e) {
		state=0;
	}

  }
  /**
   * Each call starts a new polling thread, which exits as soon as isPlaying is false, for example
   * after a pause.
   */
  public void sendUpdate(){
	  Intent sintent=new Intent(UPDATE);
	  sintent.putExtra("update", state);
	  currentp=player.getCurrentPosition();
	  sintent.putExtra("seek", currentp);
	  sendBroadcast(sintent);//发送广播
	  /*线程控制SeekBar的进度条*/
	  new Thread(){
		@Override
		public void run() {
		  try {
		    while(player.isPlaying()){
			  try {
				currentp=player.getCurrentPosition();
				Intent intent1=new Intent("ui");
				intent1.putExtra("seek", currentp);
				intent1.putExtra("update", state);
				intent1.putExtra("wave_form", currentWaveform);
			Log.v(TAG, "currentWaveform is " + currentWaveform);
				sendBroadcast(intent1);
				sleep(1000);
			} catch (Exception e) {
			}
		  }
		  } catch (IllegalStateException released) {
		  }
		}
	}.start();
  }
  class MyReceiver extends BroadcastReceiver
  {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra gives -1, which only triggers the update broadcast.
		int contorl=intent.getIntExtra("contorl", -1);
		int current= app.getCurrent();
		switch (contorl) {
		case 0:
			state=1;
			app.setCurrent(current-1);
			play();
		break;
		case 1:
			int progress=app.getProgress();//获得当前播放位置，断点播放
			// Command 1 cycles the state: 0 → 1 (starting fresh, or resuming at app.getProgress()
			// when that is nonzero), 1 → 2 pause, 2 → 1 resume.
			if(state==0){
				if(progress!=0){//断点播放
				 state = 1;
				try {
					player.setDataSource(app.getCurrentMusic().getPath());
					player.prepare();
					player.start();
					player.seekTo(progress);
				} catch (Exception e) {
					state=0;
				}
				}else{
				state=1;
				play();
				}
			}else if(state==1){
				state=2;
				player.pause();
			}else{
				state=1;
				player.start();
			}
		break;
		case 2:
			state=1;
			app.setCurrent(current+1);
			play();
			break;
		case 3:
			int sbcurrent=intent.getIntExtra("sbprogress", 0);
			// Seeking while stopped loads the track, moves to the position and pauses, so the
			// state becomes 2 rather than playing.
			if(state==0){
				try {
					player.setDataSource(app.getCurrentMusic().getPath());
					player.prepare();
					player.start();
					player.seekTo(sbcurrent);
					player.pause();
					state=2;
				} catch (Exception e) {
				}
			}else{
				player.seekTo(sbcurrent);
			}
			break;
		case 4:
			int postion=intent.getIntExtra("postion", 0);
			// A pick outside 0..size-1 is ignored, but the update broadcast is still sent.
			if (postion < 0 || postion >= app.getMusic().size()) {
				break;
			}
			state=1;
			app.setCurrent(postion);
			play();
			break;
		default:
			break;
		}
		sendUpdate();
	}
  }
  
}
