/*
 * Shows a dropdown menu of six entries in a popup window and reports the chosen entry to a
 * registered listener as a position number. The alarm entry carries a badge with the unread alarm
 * total read from the device database; it is filled once at construction and again whenever
 * refreshBadge is called. toggle shows or hides the popup under an anchor view, and any entry
 * click closes it.
 */
package com.garladex.issmobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class MenuPopup extends PopupWindow implements View.OnClickListener{
	private View mMenuView;
	private int menuNum;
	public OnMenuItemClickListener menuListener;
	
	private DeviceDatabase mDeviceDB;
	private int unreadAlarmsNum = 0;
	private TextView tvUnreadAlarmsNum;
	private SystemConfig mSystemConfig;
	
	public MenuPopup(Activity context) {
		mSystemConfig = new SystemConfig(context);
		mDeviceDB = DatabaseManager.getInstance().getDeviceDatabase(context);
		
		LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflator.inflate(R.layout.menubar, null);	
		this.setContentView(mMenuView);	
		this.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		// Being focusable and outside-touchable lets a touch outside the popup close it.
		this.setOutsideTouchable(true);
		this.update();
		
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(dw);
		
		mMenuView.findViewById(R.id.menu_preview).setOnClickListener(this);
		mMenuView.findViewById(R.id.menu_e_playback).setOnClickListener(this);
		mMenuView.findViewById(R.id.menu_log_search).setOnClickListener(this);
		mMenuView.findViewById(R.id.menu_devicemanager).setOnClickListener(this);
		mMenuView.findViewById(R.id.menu_alarm).setOnClickListener(this);
		mMenuView.findViewById(R.id.menu_local_set).setOnClickListener(this);
		
		tvUnreadAlarmsNum = (TextView)mMenuView.findViewById(R.id.menubar_alarm_number);
		
		refreshBadge();
	}
	
	/**
	 * 	刷新未读报警个数
	 */
	public void refreshBadge(){
		// Caps the badge text at three characters: a total of 150 shows "99+", 7 shows "7", and
		// zero or a negative total hides the badge entirely.
		unreadAlarmsNum = mDeviceDB.getUnreadTotal();
		if(tvUnreadAlarmsNum != null){
			if(unreadAlarmsNum>99){
				tvUnreadAlarmsNum.setText("99+");
				tvUnreadAlarmsNum.setVisibility(View.VISIBLE);
			}else if(unreadAlarmsNum > 0){
				tvUnreadAlarmsNum.setText(String.valueOf(unreadAlarmsNum));
				tvUnreadAlarmsNum.setVisibility(View.VISIBLE);
			}else{
				tvUnreadAlarmsNum.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The same call opens the menu under the anchor or, when it is already showing, closes it, so
	 * one button can drive both.
	 */
	public void toggle(View anchorView) {
		if (!isShowing()) {
			showAsDropDown(anchorView);
		} else {
			dismiss();
		}
	}
	
	public void setMenuListener(OnMenuItemClickListener menuListener) {
		this.menuListener = menuListener;
	}

	@Override
	public void onClick(View v) {
		// Menu positions sent to the listener are 0 to 5, in the menu's order.
		switch (v.getId()){
			case R.id.menu_preview:
				menuNum = 0;
				break;
			case R.id.menu_e_playback:
				menuNum = 1;
				break;
			case R.id.menu_log_search:
				menuNum = 2;
				break;
			case R.id.menu_devicemanager:
				menuNum = 3;
				break;
			case R.id.menu_alarm:
				menuNum = 4;
				break;
			case R.id.menu_local_set:
				menuNum = 5;
				break;
		}
		// Without a listener the click only closes the menu.
		if(menuListener != null){
			menuListener.onMenuItemClick(menuNum);
		}
		dismiss();
	}

	public interface OnMenuItemClickListener {
        void onMenuItemClick(int position);
	}
}
