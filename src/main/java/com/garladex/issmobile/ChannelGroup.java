/*
 * Holds one titled group of channel items, either a device's channels or a favorites list, plus a
 * group-level checked flag. The adapter reads its count, type and derived check state to draw the
 * group row.
 */
package com.garladex.issmobile;

import com.garladex.issmobile.liveplay.ChannelItem;

import java.util.ArrayList;

public class ChannelGroup {
	
	public static enum GroupType{
		DEVICE,FAVORITE;
	}
	
	private GroupType type;
	private String title;
	private ArrayList<ChannelItem> channels;
	private boolean checked;
	private int groupId;
	
	public ChannelGroup(int id, String str, GroupType t){
		groupId = id;
		title = str;
		type = t;
		channels = new ArrayList<ChannelItem>();
	}
	
	public ArrayList<ChannelItem> getChannels(){
		return channels;
	}
	
	public void setGroupId(int id){
		groupId = id;
	}
	
	public void setChecked(boolean ch){
		checked = ch;
	}
	
	public int getChannelCount(){
		return channels != null ? channels.size() : 0; 
	}
	
	public GroupType getType(){
		return type;
	}
	
	public String getTitle(){
		return title;
	}
	
	public int getGroupId(){
		return groupId;
	}
	
	public boolean isChecked(){
		return checked;
	}
	
	/**
	 * Uses only the stored flag, so it never yields SOME_CHECKED; the adapter falls back to it for
	 * groups that have no channels.
	 */
	public CheckBoxImageView.CheckedType getCheckedType(){		
		return checked? CheckBoxImageView.CheckedType.ALL_CHECKED : CheckBoxImageView.CheckedType.NO_CHECKED;
	}
	
	/**
	 * Counts channels whose checked number is above zero. For example, 2 of 5 gives SOME_CHECKED
	 * and 5 of 5 gives ALL_CHECKED. An empty list gives NO_CHECKED, because count stays 0.
	 */
	public CheckBoxImageView.CheckedType getSelectionState(){
		int count = 0;
		for(ChannelItem c : channels){
			count = c.getCheckedNumber() > 0? count+1 : count;			
		}
		
		if(count == 0){
			return CheckBoxImageView.CheckedType.NO_CHECKED;
		}
		else if(count < channels.size()){
			return CheckBoxImageView.CheckedType.SOME_CHECKED;
		}
		else if(count == channels.size()){
			return CheckBoxImageView.CheckedType.ALL_CHECKED;
		}
		else{
			// The count cannot exceed the list size, so the loop never reaches this branch.
			return CheckBoxImageView.CheckedType.NO_CHECKED;
		}
	}
}
