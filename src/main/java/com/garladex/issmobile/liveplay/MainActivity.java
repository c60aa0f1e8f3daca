/*
 * Runs the live-view screen: a grid of video cells, the toolbars for portrait and landscape, and
 * popups for PTZ, stream quality, snapshots and alarm outputs. Quick actions call the video layout
 * directly on the UI thread. Device commands go as messages to commandHandler on a worker thread;
 * each command first asks uiHandler to show a busy dialog, then asks it to close the dialog, then
 * posts its result to resultHandler, which updates toasts and button images on the UI thread.
 * onResume must start the worker before any command is sent, and onPause quits it. Popup fields
 * are set to null by their dismiss listeners, so null means "not showing", and several paths test
 * them. In landscape a 3-second timer hides the toolbar and its popups, and each touch or click
 * restarts it.
 */
package com.garladex.issmobile.liveplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.issmobile.ChannelGroup;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.DeviceItemInfo;
import com.garladex.issmobile.DisplayUtil;
import com.garladex.issmobile.MenuPopup;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.R;
import com.garladex.issmobile.ToolScrollView;
import com.garladex.issmobile.alarm.AlarmConfigActivity;
import com.garladex.issmobile.alarm.CallbackReceiver;
import com.garladex.issmobile.adapter.ResultMessages;
import com.garladex.issmobile.configuration.ConfigurationActivity;
import com.garladex.issmobile.devicemanage.DeviceManagerActivity;
import com.garladex.issmobile.logsearch.LogSearchActivity;
import com.garladex.issmobile.playback.RemotePlayBackActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the click listener for both toolbars, as a touch listener that restarts the auto-hide
 * timer, and as the scroll callback that fades the arrow buttons of the toolbar in use.
 */
public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener, ToolScrollView.ScrollListener
{
    /**
     * The first pair belongs to the portrait toolbar (scrollBar) and the "2" pair to the landscape
     * toolbar (scrollBar2). onScrolled picks a pair by the landscape flag.
     */
    private ImageButton scrollNextBtn, scrollFrontBtn, scrollNextBtn2, scrollFrontBtn2;
    private ToolScrollView scrollBar, scrollBar2;
    private LinearLayout indicatorBar;
    private ImageView deletedImage;
    /**
     * Created in onCreate on the main thread, so its message 1 runs there. The message hides the
     * landscape toolbar and closes its popups.
     */
    private AutoHideHandler timerHandler;

    private VideoLayout videoLayout;
    private CallbackReceiver alarmReceiver;
    /**
     * Badge on the title bar. alarmCount holds the unread total that updateAlarmBadge last read
     * from the database.
     */
    TextView alarmCountView;
    int alarmCount = 0;
    ActivityTransitions navigator = new ActivityTransitions();

    private Activity activity;

    /*
     * device for database
     */
    private DeviceDatabase deviceRepository;
    /**
     * Filled by refreshChannelList, which clears these lists and reloads them from the database.
     * channelGroups lists every favorite group first, then every device group.
     */
    private ArrayList<DeviceInfo> devices;
    private ArrayList<FavoriteGroup> favorites;
    private ArrayList<ChannelItem> channelItems;
    private List<ChannelGroup> channelGroups;

    private NetApi netApi;

    /**
     * Message codes shared by the worker and resultHandler. The worker copies each request's code
     * into its result message, so both handlers switch on the same value.
     */
    private final int msgStreamType = 1;
    private final int msgPtzCommand = 2;
    private final int msgSync = 3;
    private final int msgAlarm = 4;
    private final int msgSetAlarmOut = 5;
    private final int msgVoiceTalk = 6;
    private final int msgStopAll = 7;
    private final int msgPlayAll = 8;

    /* busy dialog shown while a command runs on the worker thread */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The worker sends 1 before each command and 2 after it. Both reach this handler in
            // that order on the main thread, so each 2 closes the dialog that the matching 1
            // opened.
            switch(msg.what) {
                case 1:
                {
                    // A new dialog is inflated for every command, with its text set to
                    // R.string.nothing.
                    View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.downloaddialog, null);
                    view.findViewById(R.id.updateText);
                    ((TextView) view.findViewById(R.id.updateText)).setText(R.string.nothing);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setView(view);
                    // progressDialog is replaced on each 1, and case 2 dismisses whichever dialog
                    // is stored at that moment.
                    progressDialog = builder.create();
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog.show();
                        // A touch outside the dialog cannot close it while the command runs. Case
                        // 2 turns that back on before dismissing.
                        progressDialog.setCanceledOnTouchOutside(false);
                    }
                }
                break;
                case 2:
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Written by the worker thread in run() and read on the UI thread. It is volatile so the wait
     * loop in onResume sees the new handler once the worker has assigned it.
     */
    private volatile Handler commandHandler;
    /* results of the worker thread's commands, handled on the UI thread */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A result code of -99 ends handling here, with no toast and no button change.
            if(msg.arg1 == -99)
                return;

            switch(msg.what) {
                case msgPtzCommand:
                    // arg2 is 1 only when the worker sent the auto-scan start command. If that
                    // start fails (arg1 not 0), the scan button image and autoScanOn go back to
                    // "off", undoing the change ptzMenuListener made before sending.
                    resultMessages.showResult(msg.arg1);
                    if(msg.arg2 == 1 && msg.arg1 != 0) {
                        ptzView.findViewById(R.id.liveview_ptz_auto).setBackgroundResource(R.drawable.bn_ptz_scan0);
                        autoScanOn = false;
                    }
                    break;
                case msgSync:
                case msgSetAlarmOut:
                    resultMessages.showResult(msg.arg1);
                    break;
                case msgAlarm:
                {
                    // For msgAlarm, arg1 is either a negative error from the device or the number
                    // of alarm outputs. An error is shown through resultMessages, and a count of 0
                    // gives the "no alarm out" toast.
                    if(msg.arg1 < 0) {
                        resultMessages.showResult(msg.arg1);
                        break;
                    }
                    int alarmOutNum = msg.arg1;
                    if(alarmOutNum == 0) {
                        Toast.makeText(MainActivity.this, getString(R.string.FoundNoAlarmOut), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // obj is the 8-char bit field filled by getAlarmOut, and it is set only
                    // when arg1 is a positive count.
                    char bitField[] = (char[])msg.obj;
                    showAlarmOutPopup(alarmOutNum, bitField);
                }
                break;
                case msgVoiceTalk:
                    // A negative voice-talk result is shown as an error.
                    if(msg.arg1 < 0) {
                        resultMessages.showResult(msg.arg1);
                        break;
                    }
                    if(msg.arg1 == 0) {
                    }
                    break;
                // msgStopAll follows a stop-all request, so both stop buttons switch to the play
                // image. msgPlayAll below switches them back.
                case msgStopAll:
                    findViewById(R.id.btn_stop).setBackgroundResource(R.drawable.liveview_play_selector);
                    findViewById(R.id.btn_stop1).setBackgroundResource(R.drawable.liveview_play_selector);
                    break;
                case msgPlayAll:
                    findViewById(R.id.btn_stop).setBackgroundResource(R.drawable.liveview_stop_selector);
                    findViewById(R.id.btn_stop1).setBackgroundResource(R.drawable.liveview_stop_selector);
                    break;
                default:
                    break;
            }
        }
    };

    /*progress*/
    private Dialog progressDialog = null;

    private ResultMessages resultMessages;
    /**
     * Menu Popup Window
     */
    private MenuPopup menuPopup;

    /*
     * Popup Window
     */
    private PopupWindow splitScreenPopup, ptzPopup, qualityPopup, capturePopup, alarmPopup=null, focusPopup=null,
                        zoomPopup=null, aperturePopup=null, presetPopup=null;

    /**
     * Bound again to the preset popup's text box each time showPresetPopup runs. presetListener
     * reads the preset number from it.
     */
    private EditText presetNoInput;

    /**
     * Command codes passed to controlPtz, either directly or through msgPtzCommand to the
     * worker.
     */
    private int ptzStopCmd=0, ptzUpCmd=1, ptzDownCmd=2, ptzLeftCmd=3, ptzRightCmd=4, ptzUpLeftCmd=5,
            ptzDownLeftCmd=6, ptzUpRightCmd=7, ptzDownRightCmd=8,
            focusNearCmd=9, focusFarCmd=10,
            zoomInCmd=11, zoomOutCmd=12,
            irisOpenCmd=13, irisCloseCmd=14,
            presetSetCmd=15, presetCallCmd=16,
            autoScanStartCmd=0x1D, autoScanStopCmd=0x1E;

    /**
     * True while PTZ mode is on, meaning the layout is in single view with the PTZ popup. While it
     * is set, onClick only leaves PTZ mode. onConfigurationChanged and resetAutoHideTimer reopen
     * the popup when this is true but ptzPopup is null, for example after the auto-hide timer
     * closed it.
     */
    private boolean ptzMenuOpen = false;

    private View ptzView;
    /**
     * Follows the image of the auto-scan button. Pressing focus, zoom or iris, sending a preset,
     * dragging a cell, and closing the PTZ popup each set it back to false and the image to "off".
     */
    private boolean autoScanOn;

    private boolean stopAllPlaying = false;      //Media Stop/Play Status

    /*
     * Portrait and landscape
     */
    private boolean landscape=false;

    private int ptzPopupMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        activity = this;
        alarmCountView = (TextView) findViewById(R.id.title_alarm_number);
        deviceRepository = DatabaseManager.getInstance().getDeviceDatabase(this);

        alarmCount = deviceRepository.getUnreadTotal();
        // Reads the unread total again and shows it on the badge.
        updateAlarmBadge();

        channelGroups = new ArrayList<>();
        devices = new ArrayList<DeviceInfo>();
        favorites = new ArrayList<FavoriteGroup>();
        channelItems = new ArrayList<ChannelItem>();

        findViewById(R.id.live_navigationbar_left).setOnClickListener(this);
        findViewById(R.id.live_navigationbar_right).setOnClickListener(this);

        scrollNextBtn = (ImageButton)findViewById(R.id.scroll_next);
        scrollFrontBtn = (ImageButton)findViewById(R.id.scroll_front);
        scrollNextBtn2 = (ImageButton)findViewById(R.id.scroll_next1);
        scrollFrontBtn2 = (ImageButton)findViewById(R.id.scroll_front1);

        scrollBar = (ToolScrollView)findViewById(R.id.scrollBar);
        scrollBar2 = (ToolScrollView)findViewById(R.id.scrollBar1);

        // Both bars report scrolling to onScrolled, and touching either bar restarts the auto-hide
        // timer.
        scrollBar.setScrollViewCallBack(this);
        scrollBar2.setScrollViewCallBack(this);
        scrollBar.setOnTouchListener(scrollTouchListener);
        scrollBar2.setOnTouchListener(scrollTouchListener);

        //Portrait
        findViewById(R.id.btn_stopall).setOnClickListener(this);
        findViewById(R.id.btn_capturepic).setOnClickListener(this);
        findViewById(R.id.btn_ptz).setOnClickListener(this);
        findViewById(R.id.btn_quality).setOnClickListener(this);
        findViewById(R.id.btn_sound).setOnClickListener(this);
        findViewById(R.id.btn_stop).setOnClickListener(this);
        findViewById(R.id.btn_voicetalk).setOnClickListener(this);
        findViewById(R.id.btn_alarm).setOnClickListener(this);
        findViewById(R.id.btn_fill).setOnClickListener(this);
        findViewById(R.id.btn_record).setOnClickListener(this);
        findViewById(R.id.btn_sync).setOnClickListener(this);
        //Land
        findViewById(R.id.btn_spiltscreen1).setOnClickListener(this);

        findViewById(R.id.btn_capturepic1).setOnClickListener(this);
        findViewById(R.id.btn_ptz1).setOnClickListener(this);
        findViewById(R.id.btn_quality1).setOnClickListener(this);
        findViewById(R.id.btn_sound1).setOnClickListener(this);
        findViewById(R.id.btn_stop1).setOnClickListener(this);
        findViewById(R.id.btn_voicetalk1).setOnClickListener(this);
        findViewById(R.id.btn_alarm1).setOnClickListener(this);
        findViewById(R.id.btn_fill1).setOnClickListener(this);
        findViewById(R.id.btn_record1).setOnClickListener(this);
        findViewById(R.id.btn_sync1).setOnClickListener(this);


        deletedImage = (ImageView)findViewById(R.id.videolayout_deleted_img2);
        indicatorBar = (LinearLayout) findViewById(R.id.indicate_dot_bar);
        // onPageChanged fills this bar with one dot per page, centered in a row.
        indicatorBar.setOrientation(LinearLayout.HORIZONTAL);
        indicatorBar.setGravity(Gravity.CENTER);

        videoLayout = (VideoLayout) findViewById(R.id.liveview_videoLayout);
        // Sizes the layout for 4 cells at start. The onConfigurationChanged call below sizes it
        // again using the cell count the layout reports.
        DisplayUtil.resizeVideoLayout(videoLayout.getLayoutParams(), activity, 4);

        netApi = NetApi.getInstance();

        resultMessages = new ResultMessages(this, getResources());

        videoLayout.setOnVideoLayoutListener(videoLayoutListener);

        timerHandler = new AutoHideHandler();

        // Called directly so the current orientation's flags, bar visibility and layout size are
        // applied at start. It uses timerHandler and videoLayout, so both must be set before this
        // line.
        onConfigurationChanged(getResources().getConfiguration());

        alarmReceiver = new CallbackReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garladex.issmobile.alarm.NEW");
        // Receives broadcasts for this alarm action. onDestroy unregisters the receiver to balance
        // this call.
        registerReceiver(alarmReceiver, filter);
        alarmReceiver.setListener(new CallbackReceiver.ReceiverCallback() {
        });

        //init arraylists
        refreshChannelList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(ptzPopup != null) {
            ptzPopup.dismiss();
            ptzMenuOpen = false;
        }

        //Destroy the broadcast receiver
        unregisterReceiver(alarmReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            new AlertDialog.Builder(this).setTitle(R.string.HintTitle).setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getResources().getString(R.string.Exit) + "?")
                    .setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int i)
                        {
                            deviceRepository.close();
                            NetApi.Done();
                            finish();
                            System.exit(0);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, null).show();
        }
        return false;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        videoLayout.updateAddMarks();

        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            timerHandler.removeMessages(1);	                //stop auto-hide timer
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	//cancel full screen
            findViewById(R.id.live_navigationbar).setVisibility(View.VISIBLE);//menu
            findViewById(R.id.toolscroll_bar).setVisibility(View.VISIBLE);//bar 1
            findViewById(R.id.scroll_img_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.toolscroll_bar1).setVisibility(View.INVISIBLE);	//bar 2
            findViewById(R.id.scroll_img_layout1).setVisibility(View.INVISIBLE);
            findViewById(R.id.screensize_bar).setVisibility(View.VISIBLE);

            // Brings the PTZ popup back when PTZ mode is still on but the popup was closed, so the
            // PTZ controls survive the rotation.
            if(ptzMenuOpen) {
                if(ptzPopup == null)
                    showPtzPopup();
            }

            landscape=false;
            videoLayout.setLandscape(false);

            DisplayUtil.resizeVideoLayout(videoLayout.getLayoutParams(), activity, videoLayout.getScreen());
        }
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//full screen
            if(menuPopup != null)
                menuPopup.dismiss();

            findViewById(R.id.live_navigationbar).setVisibility(View.GONE);
            findViewById(R.id.toolscroll_bar).setVisibility(View.GONE);
            findViewById(R.id.scroll_img_layout).setVisibility(View.GONE);
            findViewById(R.id.toolscroll_bar1).setVisibility(View.VISIBLE);
            findViewById(R.id.scroll_img_layout1).setVisibility(View.VISIBLE);
            findViewById(R.id.screensize_bar).setVisibility(View.INVISIBLE);

            landscape=true;
            videoLayout.setLandscape(true);

            DisplayUtil.resizeVideoLayout(videoLayout.getLayoutParams(), activity, videoLayout.getScreen());
            resetAutoHideTimer();
        }
    }

    /**
     * Reloads the unread total and formats it. Example: 150 shows "99+", 7 shows "7", and 0 or
     * less hides the badge.
     */
    void updateAlarmBadge() {
        alarmCount = deviceRepository.getUnreadTotal();
        if(alarmCount > 99) {
            alarmCountView.setText("99+");
            alarmCountView.setVisibility(View.VISIBLE);
        } else if(alarmCount > 0) {
            alarmCountView.setText(String.valueOf(alarmCount));
            alarmCountView.setVisibility(View.VISIBLE);
        } else {
            alarmCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing in portrait. In landscape it shows the toolbar again, reopens the PTZ popup if
     * PTZ mode lost it, and cancels any pending hide. It arms a new 3-second hide only when no
     * focus, zoom, iris or preset popup is open. Those popups call this method again from their
     * dismiss listeners, so the timer starts once they close.
     */
    public void resetAutoHideTimer() 
    {
        if(landscape)
        {
            findViewById(R.id.toolscroll_bar1).setVisibility(View.VISIBLE);

            if(ptzMenuOpen) {
                if(ptzPopup == null)
                    showPtzPopup();
            }

            timerHandler.removeMessages(1);
            if(focusPopup == null && zoomPopup == null && aperturePopup == null && presetPopup == null)
            {
                Message msg = timerHandler.obtainMessage(1);
                timerHandler.sendMessageDelayed(msg, 3000);	//3 seconds later, auto hide
            }
        }	
    }

    /*
     * add favorite
     */
    public void favorite(View view)
    {
        // Runs only when the selected cell has a channel. It asks for a group name in a dialog
        // with one text box.
        if(videoLayout.getSelectedCell().hasChannel() == true)
        {
            LinearLayout layout = new LinearLayout(this);
            final EditText nameInput = new EditText(this);
            nameInput.setHint(R.string.InputFavoritesName);
            nameInput.requestLayout();

            LinearLayout.LayoutParams layoutParm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParm.setMargins(10,0,10,0);
            nameInput.setLayoutParams(layoutParm);
            layout.addView(nameInput);

            new AlertDialog.Builder(this).setTitle(R.string.FavoriteName).setView(layout)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,int which)
                        {
                            final String name = nameInput.getText().toString();
                            // An empty name gives a toast and saves nothing.
                            if(name.length() != 0)
                            {
                                /*判断名字是否重复*/
                                for(FavoriteGroup f : favorites)
                                {
                                    // Names are compared with equals, so the check is exact and
                                    // case-sensitive, and only against the favorites that
                                    // refreshChannelList last loaded. A duplicate name gives a
                                    // toast and saves nothing.
                                    if(f.getName().equals(name))
                                    {
                                        Toast.makeText(getApplicationContext(), R.string.FavoritesNameExist, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }


                                // The layout builds the group from its cells under the given name.
                                // Its channel records supply the entries copied into the
                                // ChannelGroup below.
                                FavoriteGroup favoriteGroup = videoLayout.buildFavorite(name);

                                ChannelGroup cgself = new ChannelGroup(0, favoriteGroup.getName(),ChannelGroup.GroupType.FAVORITE);
                                for(ChannelRecord channel : favoriteGroup.getChannels())
                                {
                                    cgself.getChannels().add(new FavoriteChannelEntry(channel.getRecordId(),
                                            channel.getDeviceId(), 0,
                                            channel.getChannelNo(), channel.getName(), channel.getDescription(), channel.getCheckedNumber()));
                                }

                                // Before the save, each record's checked number is refreshed from
                                // the matching device channel's live flag.
                                syncFavoriteWithDevices(favoriteGroup);

                                // The database assigns the group id, which is stored on both the
                                // group and its ChannelGroup.
                                int favoriteGroupId = deviceRepository.addFavorite(favoriteGroup);
                                favoriteGroup.setId(favoriteGroupId);
                                cgself.setGroupId(favoriteGroupId);

                                int index = 0;
                                for(; index < channelGroups.size() && channelGroups.get(index).getType() != ChannelGroup.GroupType.DEVICE; index++);
                                // Reloads devices, favorites and channelGroups from the database,
                                // so the new group appears in the rebuilt lists.
                                refreshChannelList();

                            }
                            else
                                Toast.makeText(getApplicationContext(), 
                                        getString(R.string.FavoriteNameIsNull), Toast.LENGTH_SHORT).show();
                        }
                    }).setNegativeButton(R.string.Cancel, null).show();
        }
    }

    /**
     * Rebuilds channelGroups from a fresh database read: one FAVORITE group per favorite, in load
     * order, then one DEVICE group per device. For channel 3, a favorite entry's description is
     * the "Channel" string followed directly by 3, and a device entry's label is the "Channel"
     * string, a space, then 3.
     */
    void refreshChannelList() {
        //init arraylists
        channelGroups.clear();
        devices.clear();
        favorites.clear();

        deviceRepository.loadAllDevices(devices);
        deviceRepository.loadFavorites(favorites);

        for(FavoriteGroup f : favorites) {
            ChannelGroup cg = new ChannelGroup(f.getId(), f.getName(),ChannelGroup.GroupType.FAVORITE);
            for(ChannelRecord channel : f.getChannels())
            {
                cg.getChannels().add(new FavoriteChannelEntry(channel.getRecordId(),
                        channel.getDeviceId(), 0,
                        channel.getChannelNo(), channel.getName(), getString(R.string.Channel) + channel.getChannelNo(), channel.getCheckedNumber()));
            }

            channelGroups.add(cg);
        }

        for(DeviceInfo d : devices) {
            ChannelGroup cgdevice = new ChannelGroup(d.getId(), d.getNickname(), ChannelGroup.GroupType.DEVICE);
            for(DeviceItemInfo channel : d.getDeviceItemInfoVector()) {
                cgdevice.getChannels().add(new ChannelItem(channel.getDeviceId(),
                        0, channel.getChannelNo(), 
                        ""+getString(R.string.Channel) + " " + String.valueOf(channel.getChannelNo()), channel.getIsLive()));
            }

            channelGroups.add(cgdevice);
        }
    }

    /**
     * Loads its own fresh device list, separate from the field of the same name. Each favorite
     * record whose device id and channel number match a device channel gets that channel's live
     * flag as its checked number. Records with no match keep their value. The work is devices ×
     * channels × records.
     */
    void syncFavoriteWithDevices(FavoriteGroup favorite) {
        /* sync the value in real-time */
        ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        deviceRepository.loadAllDevices(devices);

        for(DeviceInfo d : devices) {
            for(DeviceItemInfo channel : d.getDeviceItemInfoVector()) {
                for(ChannelRecord element : favorite.getChannels()) {
                    if(element.getDeviceId() == channel.getDeviceId() && element.getChannelNo() == channel.getChannelNo())
                        element.setCheckedNumber(channel.getIsLive());
                }
            }
        }
    }

    @Override
    public void onScrolled(int position, int oldposition, int width) {
        // range is the scroll range left from oldposition, and the arrows fade in proportion to
        // position over it. Example: width 1000, oldposition 400 and position 300 give 300 / 600 *
        // 255 = 127, so the next arrow gets 128.
        int range = width - oldposition;
        int alpha;
        if(range > 0)
        {
            alpha = (int)(((double)position / range) * 255);
            if(landscape)
            {
                scrollFrontBtn2.getBackground().setAlpha(alpha);
                scrollNextBtn2.getBackground().setAlpha(255 - alpha);
            }
            else
            {
                scrollFrontBtn.getBackground().setAlpha(alpha);
                scrollNextBtn.getBackground().setAlpha(255 - alpha);				
            }
        }
        else
        {
            // With no range left (range <= 0), both arrows of the current bar are made fully
            // transparent.
            if(landscape)
            {
                scrollFrontBtn2.getBackground().setAlpha(0);
                scrollNextBtn2.getBackground().setAlpha(0);				
            }
            else
            {
                scrollFrontBtn.getBackground().setAlpha(0);
                scrollNextBtn.getBackground().setAlpha(0);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        resetAutoHideTimer();
        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        resetAutoHideTimer();
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v)
    {
        if(ptzMenuOpen) {
            if(ptzPopup != null && ptzPopup.isShowing()) {
                ptzPopup.dismiss();
                ptzPopup = null;
            }
            videoLayout.exitSingleView();
            ptzMenuOpen = false;

            return;
        }

        switch(v.getId())
        {
            case R.id.live_navigationbar_left:
                // Opens the main menu popup, anchored on the menu button.
                showMenuPopup();

                break;
            case R.id.live_navigationbar_right:
                // Stops playback and empties the cells before moving to ChannelActivity. This
                // activity then finishes.
                videoLayout.release();
                videoLayout.clearCells();
                startActivity(new Intent(this, ChannelActivity.class));
                navigator.applyForwardTransition(this);
                finish();

                break;
            case R.id.btn_capturepic:
            case R.id.btn_capturepic1:
                showCapturePopup();
                break;
            case R.id.btn_quality:
            case R.id.btn_quality1:
                showQualityPopup();
                break;
            case R.id.btn_ptz:
            case R.id.btn_ptz1:
                // The first press enters PTZ mode only when enterSingleView returns 0. Any other
                // return leaves PTZ mode off and shows no popup. A press while the popup exists
                // closes it and leaves single view.
                if(ptzPopup == null) {
                    if(videoLayout.enterSingleView() == 0) {
                        showPtzPopup();
                        ptzMenuOpen = true;
                    }
                } else {
                    if(ptzPopup.isShowing()) {
                        ptzPopup.dismiss();
                        ptzPopup = null;
                    }
                    videoLayout.exitSingleView();
                    ptzMenuOpen = false;
                }
                break;
            case R.id.btn_record:
            case R.id.btn_record1:
                videoLayout.toggleRecord();
                break;
            case R.id.btn_sound:
            case R.id.btn_sound1:
                videoLayout.toggleSelectedAudio();
                break;
            case R.id.btn_voicetalk:
            case R.id.btn_voicetalk1:
                // Voice talk is switched on the worker thread. Its result comes back to
                // resultHandler as msgVoiceTalk.
                Message msgVT = commandHandler.obtainMessage();
                msgVT.what = msgVoiceTalk;
                commandHandler.sendMessage(msgVT);

                break;
            case R.id.btn_alarm:
            case R.id.btn_alarm1:
                // The worker reads the alarm-output count and states, and resultHandler then opens
                // the alarm-output popup with them.
                Message msg = commandHandler.obtainMessage();
                msg.what = msgAlarm;
                commandHandler.sendMessage(msg);
                break;
            case R.id.btn_fill:
            case R.id.btn_fill1:
                videoLayout.toggleFill();
                break;
            case R.id.btn_stopall:
                // Acts only when some cell has a channel. stopAllPlaying true means streams are
                // stopped, so this press resumes them (msgPlayAll) and the next press stops them
                // (msgStopAll).
                if(videoLayout.hasAssignedCell()) {
                    if(stopAllPlaying == true)
                    {
                        Message msgPlay = commandHandler.obtainMessage();
                        msgPlay.what = msgPlayAll;
                        commandHandler.sendMessage(msgPlay);
                        // This button's own image changes at once. The two stop buttons change
                        // only when the worker's msgStopAll or msgPlayAll result reaches
                        // resultHandler.
                        v.setBackground(getResources().getDrawable(R.drawable.liveview_stopall_stop_selector));
                        stopAllPlaying = false;
                    }
                    else
                    {
                        Message msgStop = commandHandler.obtainMessage();
                        msgStop.what = msgStopAll;
                        v.setBackground(getResources().getDrawable(R.drawable.liveview_stopall_play_selector));
                        commandHandler.sendMessage(msgStop);
                        stopAllPlaying = true;
                    }
                }
                break;
            case R.id.btn_stop:
            case R.id.btn_stop1:
                // Shares stopAllPlaying with btn_stopall, so the two buttons toggle the same
                // state. This case does not change btn_stopall's image.
                if(videoLayout.hasAssignedCell()) {
                    if(stopAllPlaying == true)
                    {
                        Message msgPlay = commandHandler.obtainMessage();
                        msgPlay.what = msgPlayAll;
                        commandHandler.sendMessage(msgPlay);
                        stopAllPlaying = false;
                    }
                    else
                    {
                        Message msgStop = commandHandler.obtainMessage();
                        msgStop.what = msgStopAll;
                        commandHandler.sendMessage(msgStop);
                        stopAllPlaying = true;
                    }
                }
                break;
            case R.id.btn_sync:
            case R.id.btn_sync1:
                Message msgS = commandHandler.obtainMessage();
                msgS.what = msgSync;
                commandHandler.sendMessage(msgS);

                break;
            case R.id.btn_spiltscreen1:
                // Steps through the landscape layouts 1 → 4 → 6 → 9 → 16 → 1. Example: 9 cells
                // become 16. A count outside that cycle becomes 0.
                int display = videoLayout.getScreen();
                switch (display) 
                {
                    case 1:
                        display = 4;
                        break;
                    case 4:
                        display = 6;
                        break;
                    case 6:
                        display = 9;
                        break;
                    case 9:
                        display = 16;
                        break;
                    case 16:
                        display = 1;
                        break;															
                    default:
                        display = 0;
                        break;
                }

                videoLayout.setScreen(display);

                DisplayUtil.resizeVideoLayout(videoLayout.getLayoutParams(), activity, display);
                break;
            default:
                break;
        }

        // Every click that reaches the switch, handled or not, restarts the auto-hide timer.
        resetAutoHideTimer();
    }

    /**
     * Press-and-hold for focus, zoom and iris. ACTION_DOWN sends the matching command with speed 1
     * straight to the layout on the UI thread, and ACTION_UP sends the stop command. Returning
     * false lets the button still see the event.
     */
    View.OnTouchListener ptzTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                // A manual lens move turns the scan image and flag off.
                if(autoScanOn) {
                    ptzView.findViewById(R.id.liveview_ptz_auto).setBackgroundResource(R.drawable.bn_ptz_scan0);
                    autoScanOn = false;
                }
                switch(v.getId()) {
                    case R.id.ptz_focus_add:
                        videoLayout.controlPtz(focusFarCmd, 1);
                        break;
                    case R.id.ptz_focus_sub:
                        videoLayout.controlPtz(focusNearCmd, 1);
                        break;
                    case R.id.ptz_zoom_add:
                        videoLayout.controlPtz(zoomInCmd, 1);
                        break;
                    case R.id.ptz_zoom_sub:
                        videoLayout.controlPtz(zoomOutCmd, 1);
                        break;
                    case R.id.ptz_aperture_add:
                        videoLayout.controlPtz(irisOpenCmd, 1);
                        break;
                    case R.id.ptz_aperture_sub:
                        videoLayout.controlPtz(irisCloseCmd, 1);
                        break;
                    default:
                        break;
                }

            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                videoLayout.controlPtz(ptzStopCmd, 1);
            }

            return false;
        }
    };

    View.OnClickListener presetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The preset number must be 1 to 256. A value below 1 sets the box to "1", and a value
            // above 256 sets it to "256". Both show a toast and return without sending, so the
            // user must press again. Example: 300 becomes "256" and nothing goes to the device.
            if(presetNoInput.length() == 0) {
                Toast.makeText(MainActivity.this, R.string.PresetEmpty, Toast.LENGTH_SHORT).show();
                return;
            }

            int preset = Integer.valueOf(presetNoInput.getText().toString());
            if(preset < 1) {
                presetNoInput.setText("1");
                Toast.makeText(MainActivity.this, R.string.PresetLess1, Toast.LENGTH_SHORT).show();
                return;
            } else if(preset > 256) {
                presetNoInput.setText("256");
                Toast.makeText(MainActivity.this, R.string.PresetLarge256, Toast.LENGTH_SHORT).show();
                return;
            }

            if(autoScanOn) {
                ptzView.findViewById(R.id.liveview_ptz_auto).setBackgroundResource(R.drawable.bn_ptz_scan0);
                autoScanOn = false;
            }

            // arg1 carries the set or call command, and arg2 carries the preset number. The worker
            // passes both to controlPtz.
            Message msg = commandHandler.obtainMessage();
            msg.what = msgPtzCommand;

            switch(v.getId()) {
                case R.id.ptz_preset_set:
                    msg.arg1 = presetSetCmd;
                    break;
                case R.id.ptz_preset_call:
                    msg.arg1 = presetCallCmd;
                    break;
            }

            msg.arg2 = preset;
            commandHandler.sendMessage(msg);

            // Hides the soft keyboard opened by the preset box once the command has been queued.
            InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(MainActivity.this.presetNoInput.getWindowToken(), 0);
        }
    };

    VideoLayout.OnVideoLayoutListener videoLayoutListener = new VideoLayout.OnVideoLayoutListener() {
        @Override
        public void onTouchStart() {
            resetAutoHideTimer();
        }

        @Override
        public void onMoveStart() {
            // Dragging a cell cancels the scan image and flag, as a manual PTZ move does.
            if(autoScanOn) {
                ptzView.findViewById(R.id.liveview_ptz_auto).setBackgroundResource(R.drawable.bn_ptz_scan0);
                autoScanOn = false;
            }
        }

        @Override
        public void onTouchModeChanged(int mode) {
            // Mode 1 and mode 2 show the delete image with different backgrounds. Any other mode
            // hides it.
            if(mode == 1) {
                deletedImage.setBackgroundResource(R.drawable.bg_delete_channel09);
                deletedImage.setVisibility(View.VISIBLE);
            } else if(mode == 2) {
                deletedImage.setBackgroundResource(R.drawable.bg_delete_channel19);
                deletedImage.setVisibility(View.VISIBLE);
            } else {
                deletedImage.setBackgroundResource(R.drawable.bg_delete_channel09);
                deletedImage.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageChanged(int totalPage, int curPage) {
            // Rebuilds the dots from scratch on every page change. Example: totalPage 3 and
            // curPage 1 give dark, bright, dark.
            indicatorBar.removeAllViews();
            for(int i=0; i < totalPage; i++)
            {
                ImageView imageView = new ImageView(MainActivity.this);	
                if(i == curPage)
                    imageView.setBackgroundResource(R.drawable.liveview_videolayout_indicator_bright);
                else
                    imageView.setBackgroundResource(R.drawable.liveview_videolayout_indicator_dark);

                indicatorBar.addView(imageView);							
            }
        }

        @Override
        public void onCellStatusChanged(int soundStatus, int speakStatus, int fillStatus) {
            // Each status is checked against 1, which shows the "on" image; any other value shows
            // "off". Both toolbars are updated so they stay in step.
            if(soundStatus == 1) {
                findViewById(R.id.btn_sound).setBackgroundResource(R.drawable.liveview_sound_on_selector);
                findViewById(R.id.btn_sound1).setBackgroundResource(R.drawable.liveview_sound_on_selector);
            } else {
                findViewById(R.id.btn_sound).setBackgroundResource(R.drawable.liveview_sound_off_selector);
                findViewById(R.id.btn_sound1).setBackgroundResource(R.drawable.liveview_sound_off_selector);
            }
            if(speakStatus == 1) {
                findViewById(R.id.btn_voicetalk).setBackgroundResource(R.drawable.liveview_voicetalk_on_selector);
                findViewById(R.id.btn_voicetalk1).setBackgroundResource(R.drawable.liveview_voicetalk_on_selector);
            } else {
                findViewById(R.id.btn_voicetalk).setBackgroundResource(R.drawable.liveview_voicetalk_off_selector);
                findViewById(R.id.btn_voicetalk1).setBackgroundResource(R.drawable.liveview_voicetalk_off_selector);
            }
            if(fillStatus == 1) {
                findViewById(R.id.btn_fill).setBackgroundResource(R.drawable.liveview_fillopen_selector);
                findViewById(R.id.btn_fill1).setBackgroundResource(R.drawable.liveview_fillopen_selector);
            } else {
                findViewById(R.id.btn_fill).setBackgroundResource(R.drawable.liveview_fillclose_selector);
                findViewById(R.id.btn_fill1).setBackgroundResource(R.drawable.liveview_fillclose_selector);
            }
        }
    };

    /**
     * Hides only the landscape toolbar and closes the open toolbar popups. Each dismiss listener
     * then sets its own field to null. Closing the PTZ popup leaves ptzMenuOpen set, so the next
     * touch reopens it through resetAutoHideTimer.
     */
    class AutoHideHandler extends Handler{
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 1:
                    findViewById(R.id.toolscroll_bar1).setVisibility(View.INVISIBLE);
                    if(splitScreenPopup != null)
                        splitScreenPopup.dismiss();
                    if(ptzPopup != null)
                        ptzPopup.dismiss();
                    if(qualityPopup != null)
                        qualityPopup.dismiss();
                    if(capturePopup != null)
                        capturePopup.dismiss();

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume restarts playback and starts a fresh worker for device commands. Its
        // handler is waited for, so clicks and onPause reach this worker's looper.
        videoLayout.startPlayback();
        // The worker's run() replaces commandHandler, so the loop spins until the field differs
        // from the old value. That happens once the new looper's handler exists.
        Handler old = commandHandler;
        new WorkerThread().start();
        while (commandHandler == old) Thread.yield();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Resuming restarts playback, so the stop state and the stop buttons go back to
        // "playing".
        stopAllPlaying = false;
        // Also resets the stop-all button image, which only onClick otherwise changes.
        findViewById(R.id.btn_stop).setBackgroundResource(R.drawable.liveview_stop_selector);
        findViewById(R.id.btn_stop1).setBackgroundResource(R.drawable.liveview_stop_selector);
        findViewById(R.id.btn_stopall).setBackgroundResource(R.drawable.liveview_stopall_stop_selector);
        if(ptzPopup != null) {
            // ptzMenuOpen is cleared before dismissing, so nothing tries to reopen the PTZ popup
            // while paused.
            ptzMenuOpen = false;
            ptzPopup.dismiss();
        }
        if(commandHandler.getLooper() != null) {
            // Quitting the looper ends this worker's run(). Looper.quit drops messages still
            // queued, so commands sent just before pausing may never run. onResume starts a new
            // worker.
            commandHandler.getLooper().quit();
        }

        // Playback stops last. onResume starts it again with startPlayback.
        videoLayout.release();
    }

    /**
     * The four splitScreen methods take a View so a layout can use them as click handlers.
     * splitScreenListener calls them with null. Leaving single view first passes the selected
     * cell's index to setStartIndex, then the cell count is set and the layout is resized to
     * match.
     */
    public void splitScreen04(View view) {
        if(videoLayout.getScreen() == 1)
            videoLayout.setStartIndex(videoLayout.findSelectedIndex());
        videoLayout.setScreen(4);
        DisplayUtil.resizeVideoLayout(videoLayout.getLayoutParams(), activity, 4);
    }

    public void splitScreen06(View view) {
        if(videoLayout.getScreen() == 1)
            videoLayout.setStartIndex(videoLayout.findSelectedIndex());
        videoLayout.setScreen(6);
        DisplayUtil.resizeVideoLayout(videoLayout.getLayoutParams(), activity, 6);
    }

    public void splitScreen09(View view) {
        if(videoLayout.getScreen() == 1)
            videoLayout.setStartIndex(videoLayout.findSelectedIndex());
        videoLayout.setScreen(9);
        DisplayUtil.resizeVideoLayout(videoLayout.getLayoutParams(), activity, 9);
    }

    public void splitScreen16(View view) {
        if(videoLayout.getScreen() == 1)
            videoLayout.setStartIndex(videoLayout.findSelectedIndex());
        videoLayout.setScreen(16);
        DisplayUtil.resizeVideoLayout(videoLayout.getLayoutParams(), activity, 16);
    }

    /**
     * Runs the command loop that does device work off the UI thread. Each onResume starts a new
     * one and waits until its run() has replaced commandHandler, and onPause quits its looper.
     */
    class WorkerThread extends Thread
    {
        @Override
        public void run() {
            super.run();

            // prepare must run before the Handler is created, so that the handler binds to this
            // thread's looper and not the main one.
            Looper.prepare();

            commandHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);

                    // Both messages go to handlers on the main looper. The dialog opens before the
                    // device call, and its close message is queued before the result, so the
                    // dialog is closed first.
                    Message msgui = uiHandler.obtainMessage();
                    msgui.what = 1;
                    uiHandler.sendMessage(msgui);

                    Message msgR = resultHandler.obtainMessage();
                    // Results copy the request's code. Results that do not set arg1 (stream type,
                    // stop all, play all) carry 0 from the obtained message.
                    msgR.what = msg.what;

                    switch(msg.what) {
                        case msgStreamType:
                        {
                            int streamType = msg.arg1;
                            // No result code comes back for this command, and resultHandler
                            // ignores it.
                            videoLayout.setStreamType(streamType);
                        }
                        break;
                        case msgSync:
                        {
                            msgR.arg1 = videoLayout.syncTime();
                        }
                        break;
                        case msgPtzCommand:
                        {
                            msgR.arg1 = videoLayout.controlPtz(msg.arg1, msg.arg2);

                            // Marks an auto-scan start, so resultHandler can undo the scan button
                            // state if the device rejects it.
                            if(msg.arg1 == autoScanStartCmd)
                                msgR.arg2 = 1;
                        }
                        break;
                        case msgAlarm:
                        {
                            // For a positive count, 8 chars of output bits are read. A negative
                            // read replaces the count with that error code. A count of 0 or less
                            // is passed back as it is, so resultHandler can tell "none" from an
                            // error.
                            int alarmOutNum = videoLayout.getAlarmOutNum();
                            if(alarmOutNum > 0) {
                                char bitField[] = new char[8];
                                int ret = videoLayout.getAlarmOut(bitField);
                                if(ret < 0) {
                                    msgR.arg1 = ret;
                                } else {
                                    msgR.arg1 = alarmOutNum;
                                    msgR.obj = bitField;
                                }
                            } else {
                                msgR.arg1 = alarmOutNum;
                            }
                        }
                        break;
                        case msgSetAlarmOut:
                        {
                            char bitField[] = (char[])msg.obj;
                            msgR.arg1 = videoLayout.setAlarmOut(bitField);
                        }
                        break;
                        case msgVoiceTalk:
                            msgR.arg1 = videoLayout.switchTalk();
                            break;
                        case msgStopAll:
                            // The one-second pause keeps the busy dialog up before the msgStopAll
                            // result switches the stop buttons. An interrupt is only printed.
                            videoLayout.stopAll();
                            try {
                                Thread.sleep(1000);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case msgPlayAll:
                            videoLayout.startAll();
                            break;
                        default:
                            break;
                    }

                    msgui = uiHandler.obtainMessage();
                    msgui.what = 2;
                    uiHandler.sendMessage(msgui);

                    resultHandler.sendMessage(msgR);
                }
            };

            Looper.loop();
        }

    }

    /**
     * Builds a new PTZ popup each time, anchored to the bottom of the screen and raised by the PTZ
     * button's height so it sits above the toolbar of the current orientation. It is not focusable
     * and accepts outside touches, so the video and toolbar still receive input while it is shown.
     */
    private void showPtzPopup() 
    {
        final Button ptzBtn = (Button)findViewById(R.id.btn_ptz);
        final Button ptzBtn1 = (Button)findViewById(R.id.btn_ptz1);

        ptzPopup = new PopupWindow(this);
        ptzPopup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ptzPopup.setBackgroundDrawable(null);
        ptzPopup.setFocusable(false);
        ptzPopup.setTouchable(true);
        ptzPopup.setOutsideTouchable(true);
        LayoutInflater inflater = LayoutInflater.from(this);
        ptzView = inflater.inflate(R.layout.ptzpopup, null);
        ptzPopup.setContentView(ptzView);

        if(landscape == true)
        {
            if(!ptzPopup.isShowing())
            {
                ptzPopup.showAtLocation(scrollBar, Gravity.BOTTOM, 0, ptzBtn1.getHeight());
            }
            else 
            {
                ptzPopup.dismiss();
            }			
        }
        else
        {
            if(!ptzPopup.isShowing())
            {
                ptzPopup.showAtLocation(scrollBar, Gravity.BOTTOM, 0, ptzBtn.getHeight());
            }
            else 
            {
                ptzPopup.dismiss();
            }
        }

        // Touches on the PTZ panel and its auto button go to onTouch, which restarts the auto-hide
        // timer.
        ptzView.setOnTouchListener(this);

        ptzView.findViewById(R.id.liveview_ptz_auto).setOnClickListener(ptzMenuListener);
        ptzView.findViewById(R.id.liveview_ptz_auto).setOnTouchListener(this);
        ptzView.findViewById(R.id.liveview_ptz_zoom).setOnClickListener(ptzMenuListener);
        ptzView.findViewById(R.id.liveview_ptz_focus).setOnClickListener(ptzMenuListener);
        ptzView.findViewById(R.id.liveview_ptz_aperture).setOnClickListener(ptzMenuListener);
        ptzView.findViewById(R.id.liveview_ptz_preset).setOnClickListener(ptzMenuListener);

        // Closing the PTZ popup closes any open sub-popup, restores both PTZ button images, resets
        // the scan image and flag, and sets ptzPopup to null. That null is what the reopen checks
        // in onConfigurationChanged and resetAutoHideTimer look for.
        ptzPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if(focusPopup != null)
                    focusPopup.dismiss();
                if(zoomPopup != null)
                    zoomPopup.dismiss();
                if(aperturePopup != null)
                    aperturePopup.dismiss();
                if(presetPopup != null)
                    presetPopup.dismiss();

                findViewById(R.id.btn_ptz).setBackgroundResource(R.drawable.liveview_ptz_selector);
                findViewById(R.id.btn_ptz1).setBackgroundResource(R.drawable.liveview_ptz_selector);
                if(autoScanOn) {
                    ptzView.findViewById(R.id.liveview_ptz_auto).setBackgroundResource(R.drawable.bn_ptz_scan0);
                    autoScanOn = false;
                }
                ptzPopup = null;
            }
        });

        // Both PTZ buttons show the active image while the popup is open.
        findViewById(R.id.btn_ptz).setBackgroundResource(R.drawable.bn_functionbar_ptz1);
        findViewById(R.id.btn_ptz1).setBackgroundResource(R.drawable.bn_functionbar_ptz1);
    }

    View.OnClickListener ptzMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.liveview_ptz_focus:
                    showFocusPopup();
                    break;
                case R.id.liveview_ptz_zoom:
                    showZoomPopup();
                    break;
                case R.id.liveview_ptz_aperture:
                    showAperturePopup();
                    break;
                case R.id.liveview_ptz_preset:
                    showPresetPopup();
                    break;
                case R.id.liveview_ptz_auto:
                    // Auto-scan toggles by flag. Start sends the start command with arg2 5, and
                    // stop sends the stop command with arg2 0. The image and flag change before
                    // the worker replies, and resultHandler undoes them only if a start fails.
                    Message msg = commandHandler.obtainMessage();
                    msg.what = msgPtzCommand;
                    if(autoScanOn == false) {
                        ptzView.findViewById(R.id.liveview_ptz_auto).setBackgroundResource(R.drawable.bn_ptz_scan1);
                        autoScanOn = true;
                        msg.arg1 = autoScanStartCmd;
                        msg.arg2 = 5;
                    } else {
                        ptzView.findViewById(R.id.liveview_ptz_auto).setBackgroundResource(R.drawable.bn_ptz_scan0);
                        autoScanOn = false;
                        msg.arg1 = autoScanStopCmd;
                        msg.arg2 = 0;
                    }
                    commandHandler.sendMessage(msg);
                    break;
                default:
                    break;
            }

            resetAutoHideTimer();
        }
    };

    View.OnClickListener splitScreenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetAutoHideTimer();
            switch(v.getId()) {
                // The single-cell choice sets the screen directly, without the start-index step of
                // the other sizes.
                case R.id.liveview_spiltscreen1:
                    videoLayout.setScreen(1);
                    DisplayUtil.resizeVideoLayout(videoLayout.getLayoutParams(), activity, 1);
                    break;
                case R.id.liveview_spiltscreen4:
                    splitScreen04(null);
                    break;
                case R.id.liveview_spiltscreen6:
                    splitScreen06(null);
                    break;
                case R.id.liveview_spiltscreen9:
                    splitScreen09(null);
                    break;
                case R.id.liveview_spiltscreen16:
                    splitScreen16(null);
                    break;
                default:
                    break;
            }

            // The popup closes after any choice, including one no case matched.
            if(splitScreenPopup != null)
                splitScreenPopup.dismiss();
        }
    };

    /**
     * Opens above the PTZ panel: the y offset is the PTZ button height plus the focus button
     * height plus 1. Example: 80 and 60 px give 141 px up from the bottom. The popup is focusable
     * and ignores outside touches, and its buttons use the press-and-hold listener.
     */
    private void showFocusPopup() {
        focusPopup = new PopupWindow(this);
        focusPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        focusPopup.setBackgroundDrawable(new BitmapDrawable());
        focusPopup.setFocusable(true);
        focusPopup.setTouchable(true);
        focusPopup.setOutsideTouchable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.ptzfocuswindow, null);
        focusPopup.setContentView(view);

        if(landscape == true)
        {
            if(!focusPopup.isShowing())
            {
                int height = findViewById(R.id.btn_ptz1).getHeight() + ptzView.findViewById(R.id.liveview_ptz_focus).getHeight();
                focusPopup.showAtLocation(scrollBar, Gravity.BOTTOM, 0, height + 1);
            }
            else
                focusPopup.dismiss();
        }
        else
        {
            if(!focusPopup.isShowing())
            {
                int height = findViewById(R.id.btn_ptz).getHeight() + ptzView.findViewById(R.id.liveview_ptz_focus).getHeight();
                focusPopup.showAtLocation(scrollBar, Gravity.BOTTOM, 0, height + 1);
            }
            else
                focusPopup.dismiss();
        }

        view.findViewById(R.id.ptz_focus_add).setOnTouchListener(ptzTouchListener);
        view.findViewById(R.id.ptz_focus_sub).setOnTouchListener(ptzTouchListener);

        // Restores the focus button image and sets the field to null. It then restarts the hide
        // timer, which resetAutoHideTimer did not arm while this popup was open.
        focusPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                ptzView.findViewById(R.id.liveview_ptz_focus).setBackgroundResource(R.drawable.bn_ptz_focus0);
                focusPopup = null;
                resetAutoHideTimer();
            }
        });

        ptzView.findViewById(R.id.liveview_ptz_focus).setBackgroundResource(R.drawable.bn_ptz_focus1);
    }

    /**
     * Zoom popup, placed and wired the same way as the focus popup, using the zoom button's height
     * in the offset.
     */
    private void showZoomPopup() {
        zoomPopup = new PopupWindow(this);
        zoomPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zoomPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        zoomPopup.setFocusable(true);
        zoomPopup.setTouchable(true);
        zoomPopup.setOutsideTouchable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.ptzzoomwindow, null);
        zoomPopup.setContentView(view);

        if(landscape == true)
        {
            if(!zoomPopup.isShowing())
            {
                int height = findViewById(R.id.btn_ptz1).getHeight() + ptzView.findViewById(R.id.liveview_ptz_zoom).getHeight();
                zoomPopup.showAtLocation(scrollBar, Gravity.BOTTOM, 0, height + 1);
            }
            else
                zoomPopup.dismiss();
        }
        else
        {
            if(!zoomPopup.isShowing())
            {
                int height = findViewById(R.id.btn_ptz).getHeight() + ptzView.findViewById(R.id.liveview_ptz_zoom).getHeight();
                zoomPopup.showAtLocation(scrollBar, Gravity.BOTTOM, 0, height + 1);
            }
            else
                zoomPopup.dismiss();
        }

        view.findViewById(R.id.ptz_zoom_add).setOnTouchListener(ptzTouchListener);
        view.findViewById(R.id.ptz_zoom_sub).setOnTouchListener(ptzTouchListener);

        // Besides restoring the image and re-arming the timer, this sets ptzPopupMode back to 0.
        zoomPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                ptzView.findViewById(R.id.liveview_ptz_zoom).setBackgroundResource(R.drawable.bn_ptz_ratio0);
                zoomPopup = null;
                ptzPopupMode = 0;
                resetAutoHideTimer();
            }
        });

        ptzView.findViewById(R.id.liveview_ptz_zoom).setBackgroundResource(R.drawable.bn_ptz_ratio1);
    }

    /**
     * Iris popup. It follows the zoom popup's pattern with the aperture button's height and the
     * iris open and close commands.
     */
    private void showAperturePopup() {
        aperturePopup = new PopupWindow(this);
        aperturePopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        aperturePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        aperturePopup.setFocusable(true);
        aperturePopup.setTouchable(true);
        aperturePopup.setOutsideTouchable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.ptzaperturewindow, null);
        aperturePopup.setContentView(view);

        if(landscape == true)
        {
            if(!aperturePopup.isShowing())
            {
                int height = findViewById(R.id.btn_ptz1).getHeight() + ptzView.findViewById(R.id.liveview_ptz_aperture).getHeight();
                aperturePopup.showAtLocation(scrollBar, Gravity.BOTTOM, 0, height + 1);
            }
            else
                aperturePopup.dismiss();
        }
        else
        {
            if(!aperturePopup.isShowing())
            {
                int height = findViewById(R.id.btn_ptz).getHeight() + ptzView.findViewById(R.id.liveview_ptz_aperture).getHeight();
                aperturePopup.showAtLocation(scrollBar, Gravity.BOTTOM, 0, height + 1);
            }
            else
                aperturePopup.dismiss();
        }

        view.findViewById(R.id.ptz_aperture_add).setOnTouchListener(ptzTouchListener);
        view.findViewById(R.id.ptz_aperture_sub).setOnTouchListener(ptzTouchListener);

        aperturePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                ptzView.findViewById(R.id.liveview_ptz_aperture).setBackgroundResource(R.drawable.bn_ptz_iris0);
                aperturePopup = null;
                ptzPopupMode = 0;
                resetAutoHideTimer();
            }
        });

        ptzView.findViewById(R.id.liveview_ptz_aperture).setBackgroundResource(R.drawable.bn_ptz_iris1);
    }

    /**
     * Preset popup. ADJUST_RESIZE lets the window resize when the keyboard opens for the number
     * box. Set and call both go through presetListener, which checks the range.
     */
    private void showPresetPopup() {
        presetPopup = new PopupWindow(this);
        presetPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        presetPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        presetPopup.setFocusable(true);
        presetPopup.setTouchable(true);
        presetPopup.setOutsideTouchable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.ptzpresetwindow, null);
        presetPopup.setContentView(view);
        presetPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if(landscape == true)
        {
            if(!presetPopup.isShowing())
            {
                int height = findViewById(R.id.btn_ptz1).getHeight() + ptzView.findViewById(R.id.liveview_ptz_preset).getHeight();
                presetPopup.showAtLocation(scrollBar, Gravity.BOTTOM, 0, height + 1);
            }
            else
                presetPopup.dismiss();
        }
        else
        {
            if(!presetPopup.isShowing())
            {
                int height = findViewById(R.id.btn_ptz).getHeight() + ptzView.findViewById(R.id.liveview_ptz_preset).getHeight();
                presetPopup.showAtLocation(scrollBar, Gravity.BOTTOM, 0, height + 1);
            }
            else
                presetPopup.dismiss();
        }

        // Rebinds the shared field to this popup's box, so presetListener reads the box that is
        // showing.
        presetNoInput = (EditText)view.findViewById(R.id.ptz_preset_no);//preset number

        view.findViewById(R.id.ptz_preset_set).setOnClickListener(presetListener);
        view.findViewById(R.id.ptz_preset_call).setOnClickListener(presetListener);

        presetPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                ptzView.findViewById(R.id.liveview_ptz_preset).setBackgroundResource(R.drawable.bn_ptz_point0);
                presetPopup = null;
                ptzPopupMode = 0;
                resetAutoHideTimer();
            }
        });

        ptzView.findViewById(R.id.liveview_ptz_preset).setBackgroundResource(R.drawable.bn_ptz_point1);
    }

    /**
     * Shows the stream-quality choices above the toolbar, using the quality button's height as the
     * y offset. While it is open both quality buttons show the active image, and its dismiss
     * listener restores them and sets the field to null.
     */
    private void showQualityPopup() {
        final Button qualityBtn = (Button)findViewById(R.id.btn_quality);
        final Button qualityBtn1 = (Button)findViewById(R.id.btn_quality1);

        qualityPopup = new PopupWindow(this);
        qualityPopup.setBackgroundDrawable(new BitmapDrawable());
        qualityPopup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qualityPopup.setFocusable(true);
        qualityPopup.setTouchable(true);
        qualityPopup.setOutsideTouchable(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.qualitywindow, null);
        qualityPopup.setContentView(view);

        if(landscape == true)
        {
            if(!qualityPopup.isShowing())
            {
                qualityPopup.showAtLocation(scrollBar, Gravity.BOTTOM, 0, qualityBtn1.getHeight());
            }
            else 
            {
                qualityPopup.dismiss();
            }
        }
        else
        {
            if(!qualityPopup.isShowing())
            {
                qualityPopup.showAtLocation(scrollBar, Gravity.BOTTOM, 0, qualityBtn.getHeight());
            }
            else 
            {
                qualityPopup.dismiss();
            }
        }

        view.findViewById(R.id.liveview_quality_high).setOnClickListener(qualityListener);
        view.findViewById(R.id.liveview_quality_middle).setOnClickListener(qualityListener);
        view.findViewById(R.id.liveview_quality_low).setOnClickListener(qualityListener);

        qualityPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                qualityBtn.setBackgroundResource(R.drawable.liveview_quality_selector);
                qualityBtn1.setBackgroundResource(R.drawable.liveview_quality_selector);
                qualityPopup = null;
            }
        });

        qualityBtn.setBackgroundResource(R.drawable.bn_functionbar_quality1);
        qualityBtn1.setBackgroundResource(R.drawable.bn_functionbar_quality1);
    }

    View.OnClickListener qualityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetAutoHideTimer();

            // high sends stream type 0 and low sends 1. The worker passes the value to
            // setStreamType, and no result is shown.
            Message msg = commandHandler.obtainMessage();
            msg.what = msgStreamType;

            switch(v.getId()) {
                case R.id.liveview_quality_high:
                    msg.arg1 = 0;
                    break;
                case R.id.liveview_quality_low:
                    msg.arg1 = 1;
                    break;
                default:
                    break;
            }

            commandHandler.sendMessage(msg);

            if(qualityPopup != null)
                qualityPopup.dismiss();
        }
    };

    /**
     * Snapshot choices, placed like the quality popup. Both capture buttons show the active image
     * while it is open.
     */
    private void showCapturePopup() {
        final Button captureBtn = (Button)findViewById(R.id.btn_capturepic);
        final Button captureBtn1 = (Button)findViewById(R.id.btn_capturepic1);

        capturePopup = new PopupWindow(this);
        capturePopup.setBackgroundDrawable(new BitmapDrawable());
        capturePopup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        capturePopup.setFocusable(true);
        capturePopup.setTouchable(true);
        capturePopup.setOutsideTouchable(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.capturewindow, null);
        capturePopup.setContentView(view);

        if(landscape == true)
        {
            if(!capturePopup.isShowing())
            {
                capturePopup.showAtLocation(scrollBar, Gravity.BOTTOM, 0, captureBtn1.getHeight());
            }
            else 
            {
                capturePopup.dismiss();
            }
        }
        else
        {
            if(!capturePopup.isShowing())
            {
                capturePopup.showAtLocation(scrollBar, Gravity.BOTTOM, 0, captureBtn.getHeight());
            }
            else 
            {
                capturePopup.dismiss();
            }
        }

        view.findViewById(R.id.liveview_capture_1).setOnClickListener(captureListener);
        view.findViewById(R.id.liveview_capture_3).setOnClickListener(captureListener);
        view.findViewById(R.id.liveview_capture_5).setOnClickListener(captureListener);

        capturePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                captureBtn.setBackgroundResource(R.drawable.bn_functionbar_capture0);
                captureBtn1.setBackgroundResource(R.drawable.bn_functionbar_capture0);
                capturePopup = null;
            }
        });

        captureBtn.setBackgroundResource(R.drawable.bn_functionbar_capture1);
        captureBtn1.setBackgroundResource(R.drawable.bn_functionbar_capture1);
    }

    View.OnClickListener captureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetAutoHideTimer();
            // The 1, 3 and 5 buttons pass that number to saveSnapshot.
            switch(v.getId()) {
                case R.id.liveview_capture_1:
                    videoLayout.saveSnapshot(1);
                    break;
                case R.id.liveview_capture_3:
                    videoLayout.saveSnapshot(3);
                    break;
                case R.id.liveview_capture_5:
                    videoLayout.saveSnapshot(5);
                    break;
            }

            if(capturePopup != null)
                capturePopup.dismiss();
        }
    };

    /**
     * Shared by both toolbars. Returning false lets the scroll view still handle the touch.
     */
    View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            resetAutoHideTimer();
            return false;
        }
    };

    /**
     * Builds one checkbox row per alarm output, checked when bit i % 8 of char i / 8 is set.
     * Example: output 11 (i = 10) reads bit 2 of bitField[1]. The array has 8 chars, so this
     * layout covers at most 64 outputs.
     */
    private void showAlarmOutPopup(final int alarmOutNum, char bitField[]) {
        final Button alarmBtn = (Button)findViewById(R.id.btn_alarm);
        final Button alarmBtn1 = (Button)findViewById(R.id.btn_alarm1);

        alarmPopup = new PopupWindow(this);
        alarmPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alarmPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alarmPopup.setFocusable(true);
        alarmPopup.setTouchable(true);
        alarmPopup.setOutsideTouchable(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.alarmsetshow, null);
        alarmPopup.setContentView(view);

        if (!alarmPopup.isShowing()) {
            alarmPopup.showAtLocation(scrollBar, Gravity.CENTER, 0, 0);
        } else {
            alarmPopup.dismiss();
        }

        final LinearLayout outContainer = (LinearLayout) view.findViewById(R.id.liveview_alarmout_l);//Alarm set container
        for(int i=0; i < alarmOutNum; i++) {
            final CheckBox box = new CheckBox(this);
            TextView txt = new TextView(this);
            txt.setText(getString(R.string.AlarmOut) + " " + (i+1));
            if((bitField[i/8] & (1 << (i % 8))) != 0)
                box.setChecked(true);

            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.addView(box);
            line.addView(txt);
            outContainer.addView(line);
        }
        // With more than 4 outputs, the popup height is fixed at five alarm-button heights.
        if(alarmOutNum > 4)
        {
            ViewGroup.LayoutParams para = view.getLayoutParams();
            para.height = alarmBtn.getHeight() * 5;//view num
            view.setLayoutParams(para);
        }

        alarmPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                char bitList[] = new char[8];//According to the current channel number
                Arrays.fill(bitList, (char)0);
                // Rows were added in output order, so child i's first child is output i's
                // checkbox. The bits are rebuilt from scratch, so unchecked outputs are sent as 0.
                for(int i=0; i < alarmOutNum; i++) {
                    CheckBox ckBox = (CheckBox)((LinearLayout)outContainer.getChildAt(i)).getChildAt(0);
                    if(ckBox.isChecked() == true)
                        bitList[i/8] |= (1 << (i % 8));
                }

                // Writing the outputs uses the msgSetAlarmOut command, and the worker passes this
                // array to setAlarmOut.
                Message msgA = commandHandler.obtainMessage();
                msgA.what = msgSetAlarmOut;
                msgA.obj = bitList;
                commandHandler.sendMessage(msgA);

                alarmPopup = null;
            }
        });

    }


    /**
     * While the menu is open the badge is hidden and the menu button is shown. Closing the menu
     * hides the button and reloads the badge from the database.
     */
    private void showMenuPopup() {
        final ImageButton menuBtn = (ImageButton)findViewById(R.id.img_menu_btn);
        alarmCountView.setVisibility(View.GONE);
        menuBtn.setVisibility(View.VISIBLE);
        menuBtn.setOnClickListener(this);

        menuPopup = new MenuPopup(this);
        menuPopup.toggle(menuBtn);
        menuPopup.setMenuListener(new MenuPopup.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int index) {
                menuBtn.setVisibility(View.INVISIBLE);
                menuPopup.dismiss();
                Intent intent = null;

                switch (index) {
                    // Item 0 only closes the menu. Items 1 to 5 each open their screen after
                    // releasing playback and clearing the cells, and this activity finishes.
                    case 0:
                        return;
                    case 1:
                        //Remote playback
                        intent = new Intent(MainActivity.this, RemotePlayBackActivity.class);
                        break;
                    case 2:
                        //Log search
                        intent = new Intent(MainActivity.this, LogSearchActivity.class);
                        break;
                    case 3:
                        intent = new Intent(MainActivity.this, DeviceManagerActivity.class);
                        break;
                    case 4:
                        //Alarm management
                        intent = new Intent(MainActivity.this, AlarmConfigActivity.class);
                        break;
                    case 5:
                        //configuration
                        intent = new Intent(MainActivity.this, ConfigurationActivity.class);
                        break;
                    default:
                        break;
                }

                videoLayout.release();
                videoLayout.clearCells();
                startActivity(intent);
                finish();
                navigator.applyDefaultTransition(MainActivity.this);
            }
        });
        menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                menuBtn.setVisibility(View.INVISIBLE);
                updateAlarmBadge();
                menuPopup = null;
            }
        });
    }
}
