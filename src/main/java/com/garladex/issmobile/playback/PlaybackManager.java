/*
 * Keeps one lazily created static instance whose list of record segments and playback state are
 * shared by every caller of getInstance.
 */
package com.garladex.issmobile.playback;

import java.util.ArrayList;

public class PlaybackManager {
	public static PlaybackManager instance;
	public ArrayList<RecordSegment> records = new ArrayList<RecordSegment>();
	public  PlaybackState  store = new PlaybackState();
	public static PlaybackManager getInstance(){
		if(instance == null){
			instance = new PlaybackManager();
		}
		return instance;
	}
}
