/*
 * Translates device record types and sub-types into eight local category codes, 0 through 7. It
 * turns those codes into localized labels and back into a type mask and a sub-type flag. Those
 * mask and flag values match the inputs toRecordType accepts.
 */
package com.garladex.issmobile.playback;

import android.content.res.Resources;

import com.garladex.issmobile.R;

public class RecordTypeMapper {
	private final int TYPE_LOCAL = 7;
	private final int TYPE_ALL=0;
	private final int TYPE_TIMER=1;
	private final int TYPE_MANUAL=2;
	private final int TYPE_MOTION=3;
	private final int TYPE_IO_ALARM=4;
	private final int TYPE_PIR_ALARM=5;
	private final int TYPE_OVERLAY=6;

	/**
	 * Number of category codes, 0 through 7, that getTypeName can label.
	 */
	public int typeCount=8;
	public String typeName;
	private Resources resources;
	public RecordTypeMapper(Resources res) {
		this.resources=res;
	}
	
	/**
	 * Maps a device record type and sub-type to the codes above: 0 to local, 1 to timer, 4
	 * to manual and 255 to all. Type 2 with sub-type 1, 2, 4 or 8 maps to motion, IO alarm, PIR alarm
	 * or overlay. Anything else gives 0.
	 */
	public int toRecordType(int recordType,int recordSubType) {
		// Later checks overwrite this start value, so the last match wins. For example, (2, 4)
		// starts at 0, skips the timer check and becomes PIR alarm 5.
		int type = recordType == TYPE_ALL ? TYPE_LOCAL : 0;
		type = recordType == TYPE_TIMER ? TYPE_TIMER : type;
		if(recordType == 2){
			 if(recordSubType==1)type=TYPE_MOTION;
			 else if(recordSubType==2)type=TYPE_IO_ALARM;
			 else if(recordSubType==4)type=TYPE_PIR_ALARM;
			 else if(recordSubType==8)type=TYPE_OVERLAY;
        }
		 
        
        type = recordType == 4 ? TYPE_MANUAL : type;
        type = recordType == 255 ? TYPE_ALL : type;
		return type;
	}
	
	/**
	 * The result is stored in the typeName field. A code outside 0 to 7 therefore returns whatever
	 * label the previous call stored, or null before any call matched.
	 */
	public String getTypeName(int ty) {
		switch (ty) {
		case TYPE_LOCAL:
			typeName=resources.getString(R.string.RecTypeLocal);
			break;
		case TYPE_ALL:
			typeName=resources.getString(R.string.RecTypeAll);
			break;
		case TYPE_TIMER:
			typeName=resources.getString(R.string.RecTypeTimer);
			break;
		case TYPE_MANUAL:
			typeName=resources.getString(R.string.RecTypeManul);
			break;
		case TYPE_MOTION:
			typeName=resources.getString(R.string.RecTypeMotion);
			break;
		case TYPE_IO_ALARM:
			typeName=resources.getString(R.string.RecTypeIOAlarm);
			break;
		case TYPE_PIR_ALARM:
			typeName=resources.getString(R.string.RecTypePIRAlarm);
			break;
		case TYPE_OVERLAY:
			typeName=resources.getString(R.string.RecTypeOverlay);
			break;
		default:
			break;
		}
		return typeName;
	}
	
	/**
	 * Reverses toRecordType on the main type. All gives 0xFF, timer gives 1, manual gives 4, and
	 * the four alarm kinds share 2; local and unknown codes give 0. Paired with toFlag, IO alarm 4
	 * yields mask 2 and flag 2, the same pair toRecordType maps to 4.
	 */
	public int toMask(int mType){
		int mask = 0;

		switch(mType){
			case TYPE_ALL:
				mask = 0xFF;
				break;
			case TYPE_TIMER:
				mask = 1;
				break;
			case TYPE_MOTION:
			case TYPE_IO_ALARM:
			case TYPE_PIR_ALARM:
			case TYPE_OVERLAY:
				mask = 2;
				break;
			case TYPE_MANUAL:
				mask = 4;
				break;
		}

		return mask;
	}
	
	/**
	 * Gives the sub-type bit for the alarm categories only; every other code yields 0.
	 */
	public int toFlag(int mType){
		int flag = 0;

		switch(mType){
			case TYPE_MOTION:
				flag = 1;
				break;
			case TYPE_IO_ALARM:
				flag = 2;
				break;
			case TYPE_PIR_ALARM:
				flag = 4;
				break;
			case TYPE_OVERLAY:
				flag = 8;
				break;
		}

		return flag;
	}
}
