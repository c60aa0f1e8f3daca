/*
 * Lets the user edit a stored device or add a new one, working directly on the shared object
 * returned by CurrentDevice.getDevice(). onCreate loads every stored device, picks add mode when
 * the id is -1 and fills the form. FieldWatcher copies each edit back into that object as the user
 * types. Save runs SaveThread off the UI thread: readInputs validates the fields, isUnique rejects
 * duplicates, then the device is registered with the cloud service (type 4) or queried for its
 * channel count before being written to the database. The worker never touches views itself; every
 * visible reaction goes through handler message codes.
 */
package com.garladex.issmobile.devicemanage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.DeviceItemInfo;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.R;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.SystemConfig;
import com.garladex.issmobile.adapter.ResultMessages;
import com.garladex.issmobile.alarm.DeviceIdProvider;
import com.garladex.issmobile.cloud.CloudDevice;
import com.garladex.issmobile.cloud.CloudUser;
import com.garladex.issmobile.liveplay.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 功能：点击列表项修改设备信息或添加设备
 */
public class DeviceAddActivity extends Activity implements OnClickListener {

	private EditText deviceNameEdit;						//设备名输入框
	private TextView regtypeText;							//设备类型文本框
	private EditText addressEdit;							//设备地址框
	private EditText portEdit;								//设备端口框
	private EditText streamPortEdit;						//设备码流端口框
	private EditText usernameEdit;							//设备用户名输入框
	private EditText passwordEdit;							//设备用户密码输入框
	private EditText channelEdit;							//信道数框

	private TextView addressLabel;							//地址栏名称框
	private TextView netPortLabel;							//端口栏名称框

	private Button startLiveButton;							//实时监控页面直接监控按钮
	private TextView titleText;								//顶栏标题文本框
	private Dialog progressDialog;							//进度对话框
	private NetApi netApi;									//网络接口
	/**
	 * Replaced on each accepted save tap; checked with isAlive so only one save runs at a time.
	 */
	private SaveThread saveThread;							//running save, so a second tap does not save twice

	/**
	 * Set by readInputs when a parsed value differs from the stored one, and by the type picker
	 * when the type changes.
	 */
	boolean modified = false;								//文本框内容是否修改过
	/**
	 * Device whose channels the live button assigns to screens; taken from deviceInfo here and
	 * replaced after every successful save.
	 */
	int deviceId = -1;
	/**
	 * Caps how many screens the live button fills; refreshed from deviceInfo.channelnum after a
	 * successful save.
	 */
	int channelCount = 0;									//通道数

	ActivityTransitions navigator = new ActivityTransitions();//进入页面动画辅助类

	private DeviceTypeTable regtypeHelper = new DeviceTypeTable();//设备类型辅助类
	public String[] regtypeNames = regtypeHelper.getTypeNames();//设备类型数组

	/**
	 * Field initialisers run at construction, before onCreate, so this is the same object the
	 * caller prepared. Edits made here change it before any save.
	 */
	private DeviceInfo deviceInfo = CurrentDevice.getDevice();				//当前设备信息
	private SystemConfig playLayoutHelper = new SystemConfig(this);//屏幕布局设置辅助类
	private DeviceDatabase deviceDatabase;						//数据库功能类
	private ResultMessages errorReporter;							//设备通道数访问错误提示框
	private Resources resources;										//资源
	/**
	 * Snapshot that isUnique searches; reloaded after each successful save so later checks see the
	 * new or changed record.
	 */
	private ArrayList<DeviceInfo> deviceList;				//设备列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_add);    //实例化页面

		resources = this.getResources();
		errorReporter = new ResultMessages(this, resources);

		//为部分控件对象设置监听器
		this.findViewById(R.id.device_add_back).setOnClickListener(this);
		this.findViewById(R.id.device_add_save).setOnClickListener(this);
		this.findViewById(R.id.device_add_regtype).setOnClickListener(this);

		//直播按钮设置监听器
		startLiveButton = (Button) this.findViewById(R.id.device_startlive_button);
		startLiveButton.setOnClickListener(this);

		netApi = NetApi.getInstance();//获取网络接口实例
		//实例化数据库功能对象
		deviceDatabase = DatabaseManager.getInstance().getDeviceDatabase(this);

		//根据id获得各个控件对象
		addressLabel = (TextView) this.findViewById(R.id.addr_name_text);
		netPortLabel = (TextView) this.findViewById(R.id.device_add_netport_name);
		titleText = (TextView) this.findViewById(R.id.device_add_title);
		deviceNameEdit = (EditText)this.findViewById(R.id.device_add_devicename);
		regtypeText = (TextView) this.findViewById(R.id.device_add_regtype);
		addressEdit = (EditText) this.findViewById(R.id.device_add_address);
		portEdit = (EditText) this.findViewById(R.id.device_add_port);
		streamPortEdit = (EditText) this.findViewById(R.id.device_add_streamport);
		usernameEdit = (EditText) this.findViewById(R.id.device_add_username);
		passwordEdit = (EditText) this.findViewById(R.id.device_add_password);
		channelEdit = (EditText) this.findViewById(R.id.device_add_channel);

		this.findViewById(R.id.search_img).setOnClickListener(this);

		deviceList = new ArrayList<>();
		// Must run before any save, since isUnique compares the form only against this list.
		deviceDatabase.loadAllDevices(deviceList);//加载所有设备

		//获得设备通道数
		channelCount = deviceInfo.channelnum;
		// Keeps the live button working for an already stored device without first saving it.
		deviceId = this.deviceInfo.id;

		//根据页面启动来源决定页面显示模式
		if (deviceInfo.getId() == -1) {
			showAddMode();
			titleText.setText(R.string.InsertDeviceInfo);
		} else {
			showEditMode();
			// In edit mode the live button is hidden when the shared modified flag is set or when
			// any of the extras search, qrcode or login equals 1; a missing extra counts as 0.
			if (CurrentDevice.modified != 0)
				startLiveButton.setVisibility(View.INVISIBLE);
			if (this.getIntent().getIntExtra("search", 0) == 1)
				startLiveButton.setVisibility(View.INVISIBLE);
			if (this.getIntent().getIntExtra("qrcode", 0) == 1)
				startLiveButton.setVisibility(View.INVISIBLE);
			if (this.getIntent().getIntExtra("login", 0) == 1)
				startLiveButton.setVisibility(View.INVISIBLE);
		}

		//填写相应信息
		populateFields();

		//设置键盘弹出方式,进入页面时隐藏键盘
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back always reopens the device manager instead of returning to whichever screen started
		// this one.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			startActivity(new Intent(DeviceAddActivity.this,DeviceManagerActivity.class));
			this.finish();
			navigator.applyBackTransition(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Text is set before the watchers are attached, so filling the form does not fire
	 * FieldWatcher, which would mark the device modified and hide the live button.
	 */
	private void populateFields()
	{
		// Labels and row visibility depend on the type, so they are set before the values appear.
		setupRegtypeViews(deviceInfo.getRegtype());
		deviceNameEdit.setText(deviceInfo.getNickname());
		regtypeText.setText(regtypeHelper.getTypeName(deviceInfo.getRegtype()));
		//QR码设备(类型3)及云账号设备(类型4)的地址栏显示二维码
		if (deviceInfo.getRegtype() == 3 || deviceInfo.getRegtype() == 4)
			addressEdit.setText(deviceInfo.getQrcodeId());
		else
			addressEdit.setText(deviceInfo.getAddress());
		// Appending "" turns the stored int into text. The channel field gets no watcher below, so
		// typing in it never changes deviceInfo.
		portEdit.setText(deviceInfo.getPort()+"");
		streamPortEdit.setText(deviceInfo.getStreamPort()+"");
		usernameEdit.setText(deviceInfo.getUsername());
		passwordEdit.setText(deviceInfo.getPassword());
		channelEdit.setText(deviceInfo.getChannelnum()+"");

		deviceNameEdit.addTextChangedListener(new FieldWatcher(deviceNameEdit));
		addressEdit.addTextChangedListener(new FieldWatcher(addressEdit));
		portEdit.addTextChangedListener(new FieldWatcher(portEdit));
		streamPortEdit.addTextChangedListener(new FieldWatcher(streamPortEdit));
		usernameEdit.addTextChangedListener(new FieldWatcher(usernameEdit));
		passwordEdit.addTextChangedListener(new FieldWatcher(passwordEdit));
	}

	//修改模式UI设定
	void showEditMode() {
		titleText.setText(R.string.ModifyDeviceInfo);
		startLiveButton.setVisibility(View.VISIBLE);
		findViewById(R.id.device_add_save)
		.setBackgroundResource(R.drawable.button_save_selector);
	}

	//添加模式UI设定
	void showAddMode() {
		titleText.setText(R.string.ModifyDeviceInfo);
		startLiveButton.setVisibility(View.GONE);
		findViewById(R.id.device_add_save)
		.setBackgroundResource(R.drawable.button_save_selector);
	}

	//根据传入的设备类型来设定部分控件的显示样式
	void setupRegtypeViews(int regtype) {
		switch (regtype) {
			case 0:
			case 1:
			case 5:
				addressLabel.setText(R.string.NetAddress);
				this.findViewById(R.id.search_img).setBackgroundResource(R.drawable.device_search_selector);
				addressLabel.setText(R.string.NetAddress);
				netPortLabel.setText(R.string.NetPort);//将端口设置为网络端口
				findViewById(R.id.stream_port_table).setVisibility(View.GONE);//隐藏流媒体端口栏
				findViewById(R.id.port_table).setVisibility(View.VISIBLE);//显示端口栏
				findViewById(R.id.username_table).setVisibility(View.VISIBLE);
				findViewById(R.id.pswd_table).setVisibility(View.VISIBLE);
				break;
			case 2://端口为SDK端口，需要增加流媒体端口栏
				addressLabel.setText(R.string.NetAddress);
				this.findViewById(R.id.search_img).setBackgroundResource(R.drawable.device_search_selector);
				addressLabel.setText(R.string.NetAddress);
				netPortLabel.setText(R.string.SDKPort);//将端口设置为SDK端口SDKPort
				findViewById(R.id.stream_port_table).setVisibility(View.VISIBLE);//显示流媒体端口栏
				findViewById(R.id.port_table).setVisibility(View.VISIBLE);//显示端口栏
				findViewById(R.id.username_table).setVisibility(View.VISIBLE);
				findViewById(R.id.pswd_table).setVisibility(View.VISIBLE);
				break;
			case 3://QR码设备
				addressLabel.setText(R.string.NetAddress);
				this.findViewById(R.id.search_img).setBackgroundResource(R.drawable.device_qrcode_selector);
				//将网络地址栏改为QR码栏
				addressLabel.setText(R.string.QRCode);
				findViewById(R.id.stream_port_table).setVisibility(View.GONE);
				findViewById(R.id.port_table).setVisibility(View.GONE);
				findViewById(R.id.username_table).setVisibility(View.VISIBLE);
				findViewById(R.id.pswd_table).setVisibility(View.VISIBLE);
				break;
		}
	}

	//检查设备名及地址是否与已有设备重复
	boolean isUnique(DeviceInfo deviceInfo) {
		//如果有同名设备则报错
		for (DeviceInfo device : deviceList) {
			if (device.nickname.equals(deviceInfo.nickname)) {
				if (device.id != deviceInfo.id) {
					Message msg = new Message();
					msg.what = 4;

					handler.sendMessage(msg);
					return false;
				}
			}
		}

		//如果有同地址同端口同QR码设备则报错
		for (DeviceInfo device : deviceList) {
			// A clash needs address, port and QR code all equal. readInputs stores "0" in the
			// unused one, so two QR devices both have address "0" and collide only when their port
			// and QR code also match.
			if (device.address.equals(deviceInfo.address)) {
				if (device.id != deviceInfo.id) {
					if (device.port == deviceInfo.port) {
						if (device.qrcode_id.equals(deviceInfo.qrcode_id)) {
							Message msg = new Message();
							msg.what = 5;
							handler.sendMessage(msg);
							return false;
						}
					}
				}
			}
		}

		return true;
	}

	//为第regType种设备类型填写相应的初始默认值
	void fillDefaultsForRegtype(int regtype) {
		//填写相应初始值
		if (regtype== 3)
			addressEdit.setText(regtypeHelper.getDefaultQrcodeId(regtype));
		else
			addressEdit.setText(regtypeHelper.getDefaultAddress(regtype));
		portEdit.setText(regtypeHelper.getDefaultPort(regtype)+"");
		streamPortEdit.setText(regtypeHelper.getDefaultStreamPort(regtype)+"");
		usernameEdit.setText(regtypeHelper.getDefaultUsername(regtype));
		passwordEdit.setText(regtypeHelper.getDefaultPassword(regtype));
	}

	//读取用户输入的设备信息
	public DeviceInfo readInputs() {
		if(deviceInfo == null )
		{
			deviceInfo = new DeviceInfo();
		}
		//判断是否正确填写
		String str = deviceNameEdit.getText().toString();
		if (str.length() == 0) {
			Message msg = new Message();
			msg.what = 6;
			handler.sendMessage(msg);
			return null;
		} else {
			deviceInfo.setNickname(str);
		}

		str = addressEdit.getText().toString();
		if (str.length() == 0) {
			Message msg = new Message();
			msg.what = 7;
			handler.sendMessage(msg);
			return null;
		} else {
			//如果是QR码设备类型或云账号设备，则设备地址栏为二维码，其它设备此项值为0
			// The unused field is stored as "0" even when the field in use is unchanged (a form
			// opened from the list or from a search hit shows it as ""), as isUnique relies on.
			if (deviceInfo.getRegtype() == 3 || deviceInfo.getRegtype() == 4) {
				// Types 3 and 4 keep the typed text as QR code. Other types keep it as address.
				if (!deviceInfo.qrcode_id.equals(str)) {
					deviceInfo.setQrcodeId(str);
					modified = true;
				}
				deviceInfo.setAddress("0");
			} else {
				if (!deviceInfo.address.equals(str)) {
					deviceInfo.setAddress(str);
					modified = true;
				}
				deviceInfo.setQrcodeId("0");
			}
		}

		str = portEdit.getText().toString();
		if (str.length() == 0) {
			Message msg = new Message();
			msg.what = 9;
			handler.sendMessage(msg);
			return null;
		} else {
			// The text is parsed twice, once to compare and once to store; modified is set only
			// when the number differs.
			if (deviceInfo.port != Integer.valueOf(str).intValue()) {
				deviceInfo.setPort(Integer.valueOf(str));
				modified = true;
			}
		}

		// The stream port is required even for types whose stream port row is hidden; that box
		// then holds the stored or default value. It shares code 9 with the main port.
		str = streamPortEdit.getText().toString();
		if (str.length() == 0) {
			Message msg = new Message();
			msg.what = 9;
			handler.sendMessage(msg);
			return null;
		} else {
			if (deviceInfo.stream_port != Integer.valueOf(str).intValue()) {
				deviceInfo.setStreamPort(Integer.valueOf(str));
				modified = true;
			}
		}

		//类型4以外的设备需要校验用户名和密码
		if (deviceInfo.getRegtype() != 4) {
			// Type 4 skips both checks, so a cloud device may be saved with empty credentials.
			str = usernameEdit.getText().toString();
			if (str.length() == 0) {
				Message msg = new Message();
				msg.what = 10;
				handler.sendMessage(msg);
				return null;
			} else {
				if (!deviceInfo.username.equals(str)) {
					deviceInfo.setUsername(str);
					modified = true;
				}
			}
			// Unlike the user name, an empty password is accepted.
			str = passwordEdit.getText().toString();
			if (!deviceInfo.password.equals(str)) {
				deviceInfo.setPassword(str);
				modified = true;
			}
		}

		return deviceInfo;
	}

	//添加，修改，删除设备的相关事件和方法
	class SaveThread extends Thread {
		@Override
		public void run() {
			super.run();
			//读取用户输入的设备信息
			DeviceInfo deviceInfo = readInputs();
			int ret;

			//用户信息不全时不执行
			if (deviceInfo == null)
				return;
			//判断设备不重名
			if (!isUnique(deviceInfo)) {
				return;
			}

			//发送事件显示进度框
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);

			//如果设备上次有设备报警，先取消该报警
			if (deviceInfo.alarm_flag == 1) {
				//以设备唯一标识和报警标识取消推送
				ret = netApi.DelPushDevice(new DeviceIdProvider().getDeviceId(DeviceAddActivity.this), deviceInfo.alarm_id);
				if (ret < 0) {
					msg = new Message();
					msg.what = 11;
					handler.sendMessage(msg);

					//发送事件关闭进度框
					msg = new Message();
					msg.what = 3;
					msg.arg1 = ret;
					handler.sendMessage(msg);
					return;
				}
			}
			//取消报警通知,
			NotificationManager notificationManager = (NotificationManager) DeviceAddActivity.this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(deviceInfo.notify_id);

			//更改报警信息
			deviceInfo.alarm_flag = 0;
			String alarm_id = deviceInfo.alarm_id;

			//如果页面为云采页面，需要调用不同方法
			if (deviceInfo.getRegtype() == 4) {
				// The single user name box is used as user name, email and mobile number for the
				// cloud account.
				CloudUser cloudUser = new CloudUser();
				CloudDevice cloudDevice = new CloudDevice("", "");
				cloudUser.username = deviceInfo.username;
				cloudUser.email = deviceInfo.username;
				cloudUser.mobile = deviceInfo.username;
				cloudUser.password = deviceInfo.password;

				cloudDevice.id = deviceInfo.qrcode_id;
				cloudDevice.device_name = deviceInfo.nickname;

				//添加云采设备,如果添加失败，向用户显示错误信息并关闭进度框
				ret = netApi.AddCloudDevice(cloudUser, cloudDevice);
				if (ret < 0) {
					msg = new Message();
					msg.what = 2;
					msg.arg1 = ret;
					handler.sendMessage(msg);

					msg = new Message();
					msg.what = 3;
					msg.arg1 = ret;
					handler.sendMessage(msg);
					return;
				}

				//如果是修改状态，并且QR码发生改变，则将原QR设备删除
				if (deviceInfo.getId() != -1) {
					DeviceInfo tmp_device = new DeviceInfo();
					deviceDatabase.loadDevice(deviceInfo.getId(), tmp_device);

					if (!deviceInfo.qrcode_id.equals(tmp_device.qrcode_id)) {
						cloudDevice.id = tmp_device.qrcode_id;
						cloudDevice.device_name = tmp_device.nickname;
						//删除原设备
						ret = netApi.DelCloudDevice(cloudUser, cloudDevice);
						if (ret < 0) {
							msg = new Message();
							msg.what = 2;
							msg.arg1 = ret;
							handler.sendMessage(msg);

							msg = new Message();
							msg.what = 3;
							msg.arg1 = ret;
							handler.sendMessage(msg);
							return;
						}
					}
				}

				//标记推送码
				deviceInfo.alarm_id = deviceInfo.qrcode_id;
				deviceInfo.channelnum = 1;
			} else {
				//获得设备通道数，ret大于0时为正确通道数，小于0时为出错码，需要返回出错信息并返回
				ret = netApi.GetAbility(deviceInfo.regtype, deviceInfo.qrcode_id,
						deviceInfo.address, deviceInfo.port, deviceInfo.stream_port,
						deviceInfo.username, deviceInfo.password, deviceInfo);
			}

			//发送事件显示出错信息
			msg = new Message();
			// Code 2 is sent on success too: the handler shows an error only for a negative arg1
			// but always writes arg2 into the channel box.
			msg.what = 2;
			msg.arg1 = ret;
			msg.arg2 = deviceInfo.channelnum;
			handler.sendMessage(msg);

			if (ret < 0) {
				//发送事件关闭进度框
				msg = new Message();
				// A negative arg1 keeps the handler from switching to edit mode.
				msg.what = 3;
				msg.arg1 = ret;
				handler.sendMessage(msg);
			} else {
				//代码能运行到这里可以确认ret为正确设备通道数，将设备的通道信息添加到设备当中，并将该设备信息
				//写入到数据库当中，最后将该设备的信息添加到设备列表当中

				//添加初始通道信息
				deviceInfo.getDeviceItemInfoVector().clear();
				for (int i = 0; i < deviceInfo.channelnum; i++) {
					DeviceItemInfo info = new DeviceItemInfo();
					info.setChannelNo(i + 1);
					deviceInfo.getDeviceItemInfoVector().add(info);
				}

				//如果为添加页面，添加至数据库，否则更新原设备
				if (deviceInfo.getId() == -1) {
					//设备推送标识
					deviceInfo.setNotifyId((int) System.currentTimeMillis());

					deviceId = deviceDatabase.addDevice(deviceInfo);
				} else {
					if (deviceInfo.getNotifyId() == 0) {
						//设备推送标识
						deviceInfo.setNotifyId((int) System.currentTimeMillis());
					}
					deviceDatabase.updateDevice(deviceInfo);
					deviceId = deviceInfo.id;

					// For cloud devices alarm_id was just set to the QR code, so changing the QR
					// code clears the stored alarm records.
					if (!alarm_id.equals(deviceInfo.alarm_id)) {
						//清空alarm表中原有记录
						deviceDatabase.deleteAlarms(deviceId);
					}
				}
				// Writing the id back onto the object readInputs returned makes a second save take
				// the update branch instead of adding a duplicate.
				deviceInfo.id = deviceId;

				//获得设备通道数
				channelCount = deviceInfo.channelnum;

				//重新加载设备
				deviceList.clear();
				deviceDatabase.loadAllDevices(deviceList);

				//发送事件关闭进度框
				msg = new Message();
				msg.what = 3;
				// A positive arg1 makes the handler reset CurrentDevice.modified and switch to edit mode. A
				// channel count of 0 leaves the page as it was.
				msg.arg1 = channelCount;
				handler.sendMessage(msg);
			}
		}
	}

	//点击事件的响应
	public void onClick(View v) {
		switch (v.getId()) {
		//点击返回栏
		case R.id.device_add_back: {
			Intent intent = new Intent(this,DeviceManagerActivity.class);
			startActivity(intent);
			finish();
			navigator.applyBackTransition(this);
		}
			break;

		//点击保存栏,在线程中执行保存
		case R.id.device_add_save: {
			((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(startLiveButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			// A second tap while a save still runs is ignored, so the device is stored once.
			if (saveThread != null && saveThread.isAlive())
				break;
			// Runs the save off the UI thread because it includes network calls.
			saveThread = new SaveThread();
			saveThread.start();
		}
			break;

		//点击直播按钮
		case R.id.device_startlive_button:
			{
				//清除所有屏幕上的设备列表
				deviceDatabase.clearLiveFlags();

				//根据设备通道数来设定合适的播放屏幕数
				int scrNum = 1;
				// The screen count is the smaller of the channel count and the layout maximum. For
				// example, a maximum of 9 and 4 channels gives 4.
				int layout = playLayoutHelper.getMaxItemCount();
				layout = (channelCount<=layout)?channelCount:layout;

				for (int chNo = 0; chNo < layout; chNo++) {
					// Passes the same 1-based index twice for each channel from 1 to layout; the
					// live flags were cleared just before.
					deviceDatabase.updateLiveState(deviceId, chNo+1, chNo + 1);
				}

				// Rounds up to the nearest supported split: 0 or 1 gives 1, 2 to 4 gives 4, 5 or 6
				// gives 6, 7 to 9 gives 9, and more gives 16.
				if (layout <= 1) {
					scrNum = 1;
				} else if (layout > 1 && layout <= 4) {
					scrNum = 4;
				} else if (layout > 4 && layout <= 6) {
					scrNum = 6;
				} else if (layout > 6 && layout <=9)
					scrNum = 9;
				else {
					//选择16分屏
					scrNum =16;
				}

				// Stores both the split size and the number of channels actually assigned.
				new SystemConfig(this).saveLiveScreenInfo(scrNum, layout);//保存屏幕信息

				//跳转至实时监控界面
				Intent intent = new Intent(DeviceAddActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
			break;

		//点击设备类型选择栏
		case R.id.device_add_regtype:
		{
			// The type is set before fillDefaultsForRegtype so the address watcher routes the new
			// default into QR code or address according to the new type. Picking the current type
			// changes nothing.
			new AlertDialog.Builder(this).setItems(regtypeNames,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//设备类型发生更改，重新填充默认信息
							if (deviceInfo.regtype != regtypeHelper
									.getRegtype(which)) {
								modified = true;
								deviceInfo.setRegtype(regtypeHelper
										.getRegtype(which));

								regtypeText
										.setText(regtypeNames[which]);
								fillDefaultsForRegtype(regtypeHelper
										.getRegtype(which));
								setupRegtypeViews(deviceInfo.getRegtype());
							}
						}
					}).show();
		}
			break;

		//点击搜索栏或扫描二维码栏
		case R.id.search_img:
		{
			//根据页面的设备类型决定搜索的样式
			switch (deviceInfo.getRegtype()) {
				// Type 3 opens the QR scanner and types 0, 1, 2 and 5 open the device search; both
				// close this page. Type 4 does nothing.
				case 3: {
					//跳转页面
					Intent intent = new Intent(DeviceAddActivity.this,CaptureActivity.class);
					startActivity(intent);
					this.finish();
					navigator.applyForwardTransition(this);
				}
					break;
				case 0:
				case 1:
				case 2:
				case 5:
				{
					//跳转页面
					Intent intent = new Intent(DeviceAddActivity.this,DeviceSearchActivity.class);
					startActivity(intent);
					this.finish();
					navigator.applyForwardTransition(this);
				}
				break;
			}
		}
		break;
		default:
			break;
		}
	}

	//设置控件监听器
	public class FieldWatcher implements TextWatcher {
		private EditText watchedField;	//监听对象输入框

		public FieldWatcher(EditText editText) {
			this.watchedField = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			//根据各个输入框的标识来设定对应值
			if (watchedField == deviceNameEdit) {
				deviceInfo.setNickname(s.toString());
			} else if (this.watchedField == addressEdit) {
				// Same routing as readInputs: the field not in use is set to "0".
				if (deviceInfo.getRegtype() == 3 || deviceInfo.getRegtype() == 4) {
					deviceInfo.setQrcodeId(s.toString());
					deviceInfo.setAddress("0");
				} else {
					deviceInfo.setAddress(s.toString());
					deviceInfo.setQrcodeId("0");
				}
			} else if (this.watchedField == portEdit) {
				// An empty port box stores 0, so deviceInfo always holds a number while the user
				// types.
				if (s.toString().length() != 0)
					deviceInfo.port = Integer.valueOf(s.toString());
				else
					deviceInfo.port = 0;
			} else if (this.watchedField == streamPortEdit) {
				if (s.toString().length() != 0)
					deviceInfo.stream_port = Integer.valueOf(s.toString());
				else
					deviceInfo.stream_port = 0;
			} else if (this.watchedField == usernameEdit) {
				deviceInfo.setUsername(s.toString());
			} else if (this.watchedField == passwordEdit) {
				deviceInfo.setPassword(s.toString());
			}

			//如果设备信息发生了更改，一些相关活动不能正常进行
			CurrentDevice.modified = 1;
			// Every change, including setText from fillDefaultsForRegtype, sets the shared
			// modified flag and hides the live button. onCreate reads this flag on re-entry;
			// handler code 3 with a positive arg1 clears it.
			startLiveButton.setVisibility(View.GONE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
		}
	}

	//处理界面显示的handler
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//根据传递过来的消息码弹出相应的对话框进行信息显示
			switch (msg.what) {
			// Created only after validation and the duplicate check pass; code 3 dismisses it.
			case 1://点击保存设备按钮后初始化进度对话框
				{
				View v = LayoutInflater.from(DeviceAddActivity.this).inflate(
						R.layout.downloaddialog, null);
				TextView tv = (TextView) v.findViewById(R.id.updateText);
				tv.setText(R.string.nothing);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DeviceAddActivity.this);
				builder.setView(v);
				progressDialog = builder.create();
				progressDialog.show();
				// Touches outside cannot close the dialog while the save is still running.
				progressDialog.setCanceledOnTouchOutside(false);
				}
				break;
			case 2://将错误信息显示
				// Negative values are error codes passed on to ResultMessages; zero or positive
				// values show no error.
				if (msg.arg1 < 0) {
					errorReporter.showResult(msg.arg1);
				}
				channelEdit.setText(String.valueOf(msg.arg2));
				break;
			case 3://关闭对话框
				{
				// Made cancellable again before dismissing, whatever the outcome.
				progressDialog.setCanceledOnTouchOutside(true);
				progressDialog.dismiss();
				// Only a positive channel count switches the page to edit mode and clears the
				// modified flag; an error or 0 leaves the page as it was.
				if (msg.arg1 > 0) {
					//显示模式为修改模式
					CurrentDevice.modified = 0;
					showEditMode();
				}
				}
				break;
			case 4://有重名设备，显示提示
				Toast.makeText(DeviceAddActivity.this, resources.getString(R.string.DeviceNameExist), Toast.LENGTH_SHORT).show();
				break;
			case 5://有地址端口完全相同的设备，显示提示
				Toast.makeText(DeviceAddActivity.this, resources.getString(R.string.DeviceAddrExist), Toast.LENGTH_SHORT).show();
				break;
			case 6://未填写设备名，显示提示
				Toast.makeText(DeviceAddActivity.this, resources.getString(R.string.NameEmpty), Toast.LENGTH_SHORT).show();
				break;
			case 7://未填写QR码或地址，显示提示
				Toast.makeText(DeviceAddActivity.this, resources.getString(R.string.AddressEmpty), Toast.LENGTH_SHORT).show();
				break;
			case 9://未填写端口号，显示提示
				Toast.makeText(DeviceAddActivity.this, resources.getString(R.string.PortEmpty), Toast.LENGTH_SHORT).show();
				break;
			case 10://未填写用户名，显示提示
				Toast.makeText(DeviceAddActivity.this, resources.getString(R.string.UserNameEmpty), Toast.LENGTH_SHORT).show();
				break;
			case 11://更改报警失败
				Toast.makeText(DeviceAddActivity.this, resources.getString(R.string.StopAlarmFailed), Toast.LENGTH_SHORT).show();
				break;
			case 12:
				Toast.makeText(DeviceAddActivity.this, resources.getString(R.string.NoCloudAccount), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}
