/*
 * Feeds an expandable list whose group rows are ChannelGroup objects and whose child rows are
 * their channel items, both drawn from the one channel_list_item layout. Group rows show an expand
 * indicator, a device or favorites icon, the title and a three-state check icon. Child rows show
 * the channel name, the device name for favorites, and the checked number. Tapping a group's state
 * area reports the group position and its displayed check state to the registered listener, which
 * is left to change the data. The group list is held by reference, so edits to it show once the
 * list is refreshed.
 */
package com.garladex.issmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garladex.issmobile.liveplay.FavoriteChannelEntry;

import java.util.List;

public class ChannelListAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	private List<ChannelGroup> groups;
	
	/**
	 * Drawable ids handed to every check icon; they stay 0 until setCheckIcons is called.
	 */
	private int iconNone;
	private int iconSome;
	private int iconAll;
	
	/**
	 * Receives the group position and the check state shown before the tap, so the listener can
	 * pick the next state itself.
	 */
	public interface OnCheckClickListener{
		public void onCheckClick(int groupPosition, CheckBoxImageView.CheckedType type);
	}
	
	private OnCheckClickListener listener;
	
	public ChannelListAdapter(Context c, List<ChannelGroup> list) {
		context = c;
		groups = list;
	}
	
	/**
	 * The order is all, some, none, which is the same order later passed to
	 * CheckBoxImageView.setResourceIds.
	 */
	public void setCheckIcons(int all, int some, int none){
		iconNone = none;
		iconSome = some;
		iconAll = all;
	}
	
	public void setOnCheckClickListener(OnCheckClickListener l){
		listener = l;
	}
	
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getChannels().get(childPosition);
	}

	/**
	 * Ids are plain positions, so they change when channels are added or removed.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is given. Both row kinds share this layout, so every
		// part the row uses is set again below.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.channel_list_item, null);
		}
		
		// The background is set on every bind, so a recycled view always gets the child look
		// rather than keeping an earlier one.
		convertView.setBackgroundResource(R.drawable.listcell_sub_selector);
		
		// Child rows hide the expand indicator; group rows always set it again.
		convertView.findViewById(R.id.channel_imageview).setVisibility(View.INVISIBLE);
		ImageView iconImageView = (ImageView) convertView.findViewById(R.id.channel_listitem_icon);
		iconImageView.setBackgroundResource(R.drawable.bg_listcell_icon_channel);
		
		TextView nameText = (TextView) convertView.findViewById(R.id.channel_listitem_text_0);
		nameText.setText(groups.get(groupPosition).getChannels().get(childPosition).getName());
		TextView subNameText = (TextView) convertView.findViewById(R.id.channel_listitem_text_1);
		// Favorite groups must hold FavoriteChannelEntry items, or the cast below throws
		// ClassCastException. Other groups hide the subtitle with GONE, so it takes no space.
		if(groups.get(groupPosition).getType() == ChannelGroup.GroupType.FAVORITE){
			subNameText.setVisibility(View.VISIBLE);
			subNameText.setText(((FavoriteChannelEntry)groups.get(groupPosition).getChannels().get(childPosition)).getDeviceName());
		}
		else{
			subNameText.setVisibility(View.GONE);
		}
		
		TextView numberText = (TextView) convertView.findViewById(R.id.channel_listitem_number);
		// The number appears only when it is positive; otherwise the nothing string resource is
		// shown, so a recycled row does not keep an old count.
		if(groups.get(groupPosition).getChannels().get(childPosition).getCheckedNumber()> 0){
			numberText.setText(String.valueOf(groups.get(groupPosition).getChannels().get(childPosition).getCheckedNumber()));
		}
		else{
			numberText.setText(R.string.nothing);
		}
		
		CheckBoxImageView checkIcon = (CheckBoxImageView) convertView.findViewById(R.id.channel_listitem_state_imageview);
		checkIcon.setResourceIds(iconAll, iconSome, iconNone);
		// A single channel is either checked or not, so it shows only ALL_CHECKED or NO_CHECKED,
		// never SOME_CHECKED.
		checkIcon.setCheckedType(
				(groups.get(groupPosition).getChannels().get(childPosition).getCheckedNumber() > 0)? 
						CheckBoxImageView.CheckedType.ALL_CHECKED : CheckBoxImageView.CheckedType.NO_CHECKED);
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getChannelCount();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.channel_list_item, null);
		}
		
		convertView.setBackgroundResource(R.drawable.listcell_selector);
		
		ImageView indicatorImageView = (ImageView) convertView.findViewById(R.id.channel_imageview);
		// An expanded group with no children still shows the collapsed indicator.
		if(isExpanded && getChildrenCount(groupPosition) > 0){
			indicatorImageView.setBackgroundResource(R.drawable.bg_listcell_expanded);
		}
		else{
			indicatorImageView.setBackgroundResource(R.drawable.bg_listcell_shrinked);
		}		
		
		ImageView iconImageView = (ImageView) convertView.findViewById(R.id.channel_listitem_icon);
		if(groups.get(groupPosition).getType() == ChannelGroup.GroupType.FAVORITE){
			iconImageView.setBackgroundResource(R.drawable.bg_listcell_icon_favorites);
		}
		else{
			iconImageView.setBackgroundResource(R.drawable.bg_listcell_icon_device);
		}
		
		TextView nameText = (TextView) convertView.findViewById(R.id.channel_listitem_text_0);
		nameText.setText(groups.get(groupPosition).getTitle());
		
		final CheckBoxImageView checkIcon = (CheckBoxImageView) convertView.findViewById(R.id.channel_listitem_state_imageview);
		checkIcon.setResourceIds(iconAll, iconSome, iconNone);
		
		// Groups with channels take their state from those channels; empty groups use their own
		// flag.
		if(getChildrenCount(groupPosition) > 0){
			checkIcon.setCheckedType(groups.get(groupPosition).getSelectionState());
		}
		else{
			checkIcon.setCheckedType(groups.get(groupPosition).getCheckedType());
		}
		
		// The listener is replaced on every bind, so the captured groupPosition and checkIcon
		// always belong to the row as it is now displayed.
		View stateLayout = convertView.findViewById(R.id.channel_listitem_state_layout);
		stateLayout.setClickable(true);
		stateLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onCheckClick(groupPosition, checkIcon.getCheckedType());
				}
			}
		});
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

}
