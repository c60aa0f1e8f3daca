/*
 * A title bar fragment with a left button, a right button and a centred title, all inflated in
 * onCreateView; both button clicks are routed to one TitleClickListener. Because the views are
 * only looked up in onCreateView, updateTitle must run after it.
 */
package com.garladex.issmobile;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class TitleLayoutFragment extends Fragment implements View.OnClickListener{

	private View rootView = null;
	private Button leftButton,rightButton;
	private TitleClickListener titleListener = null;
	private TextView titleView;
	public interface TitleClickListener{
		void onLeftClick();
		void onRightClick();
	}
	/**
	 * Passing -1 for a background hides that button with INVISIBLE, which keeps its space. Any
	 * other value sets the background but does not restore visibility, so a button hidden once
	 * stays hidden. Example: updateTitle(-1, icon, "Home") hides the left button and shows the
	 * right one with icon.
	 */
	public void updateTitle(int leftBg,int rightBg,String text){
		if(leftBg != -1){
			leftButton.setBackgroundResource(leftBg);
		}else{
			leftButton.setVisibility(View.INVISIBLE);
		}
		if(rightBg != -1){
			rightButton.setBackgroundResource(rightBg);
		}else{
			rightButton.setVisibility(View.INVISIBLE);
		}
		titleView.setText(text);
	}
	public void setTitleListener(TitleClickListener titleListener) {
		this.titleListener = titleListener;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_title_layout, container, false);
		leftButton = (Button) rootView.findViewById(R.id.title_left_button);
		rightButton = (Button) rootView.findViewById(R.id.title_right_button);
		titleView = (TextView) rootView.findViewById(R.id.title_center_title);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id; clicks that arrive while no listener is set are ignored.
		switch(v.getId()){
		case R.id.title_left_button:
			if(titleListener != null){
				titleListener.onLeftClick();
			}
			break;
        case R.id.title_right_button:
        	if(titleListener != null){
				titleListener.onRightClick();
			}
			break;
		}
	}

}
