/*
 * Builds the configuration list from stored settings and sends taps on it to the matching screens.
 * In onCreate, buildGroups reads the stored password and login state through SystemConfig, and the
 * resulting groupList goes to ConfigExpandableAdapter. The remembered group is then re-expanded,
 * and only after that are the listeners attached, since the handlers need the adapter and a set
 * hasPassword. The navigation bar's left button opens a popup menu of the app's main sections, and
 * both that menu and the back key clear the shared selection before leaving. Logging out happens
 * in place: the adapter callback edits the account entries in groupList and invalidates the
 * adapter.
 */
package com.garladex.issmobile.configuration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.garladex.issmobile.R;
import com.garladex.issmobile.alarm.AlarmConfigActivity;
import com.garladex.issmobile.alarm.AlarmQueryActivity;
import com.garladex.issmobile.alarm.AlarmSetActivity;
import com.garladex.issmobile.ConfigChild;
import com.garladex.issmobile.ConfigExpandableAdapter;
import com.garladex.issmobile.ConfigGroup;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DeviceManager;
import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.MenuPopup;
import com.garladex.issmobile.SystemConfig;
import com.garladex.issmobile.cloud.ChangePswdActivity;
import com.garladex.issmobile.cloud.LoginActivity;
import com.garladex.issmobile.cloud.SessionState;
import com.garladex.issmobile.devicemanage.DeviceManagerActivity;
import com.garladex.issmobile.liveplay.MainActivity;
import com.garladex.issmobile.logsearch.LogSearchActivity;
import com.garladex.issmobile.logsearch.LogSearchChannelActivity;
import com.garladex.issmobile.playback.RemotePlayBackActivity;

import java.util.ArrayList;

/**
 * Configuration screen: an expandable list of five groups. Tapping an entry opens another screen
 * and finishes this one. The last group and child tapped are kept in the shared ConfigSelection, so
 * the new instance created on return re-expands that group.
 */
public class ConfigurationActivity extends Activity implements View.OnClickListener {

    // 之前获取的数据库对象
    private DeviceDatabase deviceDatabase;

    private final int groupUnusedIndex = 0;
    /**
     * Group indices are positions in groupList. They must match the order buildGroups adds the
     * groups: 0 local settings, 1 device settings, 2 help, 3 about, 4 cloud account.
     */
    private final int groupLocalSettingIndex = 0;
    /**
     * These indices and the child indices below are used as case labels. That compiles only
     * because each one is a final field with a constant initializer, so removing final or
     * computing the value breaks the switches.
     */
    private final int groupDeviceSettingIndex = 1;
    private final int groupHelpIndex = 2;
    private final int groupAboutIndex = 3;
    private final int groupAccountIndex = 4;



    // 所有配置(全局变量)
    private SystemConfig systemConfig;

    /**
     * -1 in selection.groupIndex and childIndex means nothing is selected. onCreate then expands no
     * group.
     */
    private final int noSelectionIndex = -1;

    // 主布局菜单
    private MenuPopup popupMenu;

    // 定义显示分组的ExpandableListView
    private ExpandableListView expandableList;
    // 指定ExpandableListView控件的适配器
    private ConfigExpandableAdapter adapter;

    /**
     * These child positions are used only in the groupAccountIndex branches of the click handlers.
     */
    private final int childLoginIndex = 0;
    private final int childChangePasswordIndex = 1;
    private final int childAlarmSetIndex = 2;
    private final int childAlarmQueryIndex = 3;


    private final int childDeviceLogIndex = 1;
    /**
     * Positions inside the local settings group. They must follow the order in which buildGroups
     * adds its four children: password on/off, change password, settings, file management.
     */
    private final int childPasswordIndex = 0;
    private final int childModifyPasswordIndex = 1;
    private final int childSettingIndex = 2;
    private final int childFilesIndex = 3;

    /**
     * Filled by buildGroups and passed to the adapter; the logout handler edits its entries in
     * place and then invalidates the adapter.
     */
    private ArrayList<ConfigGroup> groupList = new ArrayList<ConfigGroup>();

    // 中间转递参数
    public ConfigSelection selection = ConfigSelection.getInstance();

    // 页面过渡管理类
    ActivityTransitions transitionHelper = new ActivityTransitions();
    // 配置菜单当前选中的一级菜单项
    int selectedIndex = 0;

    @Override
    public void onClick(View v) {
        // Only the navigation bar's left button is handled here; it builds and toggles the popup
        // menu.
        switch (v.getId()) {
            case R.id.configuration_navigationbar_left:
                setupMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Set by buildGroups from whether the stored password is non-empty. The child click handler
     * uses it to choose between the screen that removes the password and the one that sets it.
     */
    private boolean hasPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_config);

        this.findViewById(R.id.configuration_navigationbar_left).setOnClickListener(this);
        deviceDatabase = DatabaseManager.getInstance().getDeviceDatabase(this);
        systemConfig = new SystemConfig(this);
        expandableList = (ExpandableListView) findViewById(R.id.configuration_expandablelistview);

        if (noSelectionIndex == selection.groupIndex) {
            groupsExpanded = true;
        }

        // Must run before the adapter is created, because the adapter receives groupList already
        // filled, and hasPassword must be set before any child click.
        buildGroups();

        //设置ListView
        adapter = new ConfigExpandableAdapter(this, groupList);
        expandableList.setAdapter(adapter);

        // 切换页面时还原原来展开的分组
        if (selection.groupIndex != noSelectionIndex) {
            // Runs after setAdapter because the position refers to the adapter's groups. Example:
            // on return from the About screen, selection.groupIndex is 3, so the About group is
            // expanded again.
            expandableList.expandGroup(selection.groupIndex);
        }

        systemConfig = new SystemConfig(this);


        //为ExpandableListView绑定监听器
        setupListeners();
    }




    void refreshList() {
    }

    /**
     * Appends the five groups to groupList in the order the group index fields assume, so a second
     * call would append a second set. Password and login state are read only here. Changes made on
     * other screens appear only when a new instance rebuilds the list, and that happens because
     * each of those screens returns by starting a new ConfigurationActivity.
     */
    void buildGroups() {
        if (systemConfig.getPassword().length() == 0) {
            hasPassword = false;
        } else {
            hasPassword = true;
        }

        // 本地设置
        ConfigGroup group0 = new ConfigGroup(1, getString(R.string
                .LocalSetting), "");

        // With a password, the first child offers to remove it and the second to change it.
        // Without one, the first child offers to set it, and the change entry gets 0 instead of 1
        // as its first argument. Either way the children keep positions 0 and 1, so the click
        // handler's index fields still fit.
        if (hasPassword) {
            group0.children.add(new ConfigChild(1, getString(R
                    .string.ToShutPassword), ""));
            group0.children.add(new ConfigChild(1, getString(R
                    .string.ToChangePassword), ""));
        } else {
            group0.children.add(new ConfigChild(1, getString(R
                    .string.ToOpenPassword), ""));
            group0.children.add(new ConfigChild(0, getString(R
                    .string.ToChangePassword), ""));
        }


        // Settings and file management sit at positions 2 and 3 whatever the password state.
        group0.children.add(new ConfigChild(1, getString(R.string
                .Setting), ""));
        group0.children.add(new ConfigChild(1, getString(R.string
                .FileManagement), ""));

        groupList.add(group0);

        // 设备设置
        ConfigGroup group1 = new ConfigGroup(1, getString(R.string
                .DeviceSetting), "");
        group1.children.add(new ConfigChild(1, getString(R.string
                .DeviceLogs), ""));
        // Device settings has a single child, log search, at position 0.
        groupList.add(group1);

        // 帮助
        ConfigGroup group2 = new ConfigGroup(1, getString(R.string
                .Help), "");
        // Help and About have no children; a click on their group opens a screen instead of
        // expanding.
        groupList.add(group2);

        // 关于
        ConfigGroup group3 = new ConfigGroup(1, getString(R.string
                .AboutMe), "");


        groupList.add(group3);

        // 云账号: logged in, the first child shows the user name and a logout value
        boolean loggedIn = systemConfig.getAutoLogin() == 1;
        // An auto login value of 1 is taken as logged in. Example: with auto login 1, the first
        // child shows the remote user name with the Logout text as its value, and change password
        // gets 1. Otherwise the first child shows Login with an empty value, and change password
        // gets 0.
        ConfigGroup group4 = new ConfigGroup(1, getString(R.string.CloudAccount), "");
        group4.children.add(new ConfigChild(1, loggedIn ? systemConfig.getRemoteUser()
                : getString(R.string.Login), loggedIn ? getString(R.string.Logout) : ""));
        group4.children.add(new ConfigChild(loggedIn ? 1 : 0, getString(R.string.ChangePassword), ""));
        // The alarm entries are added at positions 2 and 3 in both states, matching
        // childAlarmSetIndex and childAlarmQueryIndex.
        group4.children.add(new ConfigChild(1, getString(R.string.AlarmPush), ""));
        group4.children.add(new ConfigChild(1, getString(R.string.AlarmInfo), ""));
        groupList.add(group4);

        // 刷新列表
        refreshList();
    }


    // 侧边栏菜单
    private void setupMenu() {
        // The menu button is visible only while the popup is open; both the item handler and the
        // dismiss listener hide it again.
        final ImageButton menuButton = (ImageButton) findViewById(R.id.config_img_menu_btn);
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(this);

        // A new popup is made on every call and replaces any earlier one held in popupMenu.
        popupMenu = new MenuPopup(this);

        popupMenu.toggle(menuButton);
        popupMenu.setMenuListener(new MenuPopup.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int index) {
                menuButton.setVisibility(View.INVISIBLE);
                popupMenu.dismiss();
                Intent nextIntent = null;
                // Indexes 0 to 4 lead to the main section screens. Index 5 returns after the popup
                // is dismissed and leaves this screen open.
                switch (index) {
                    case 0:
                        nextIntent = new Intent(ConfigurationActivity.this, MainActivity.class);
                        break;
                    case 1:
                        nextIntent = new Intent(ConfigurationActivity.this,
                                RemotePlayBackActivity.class);
                        break;
                    case 2:
                        nextIntent = new Intent(ConfigurationActivity.this, LogSearchActivity.class);

                        break;
                    case 3:
                        nextIntent = new Intent(ConfigurationActivity.this, DeviceManagerActivity
                                .class);
                        break;
                    case 4:
                        nextIntent = new Intent(ConfigurationActivity.this, AlarmConfigActivity
                                .class);
                        break;
                    case 5:
                        return;
                    default:
                        break;
                }

                // Leaving for another section clears the remembered group and child, so the next
                // configuration screen opens with every group collapsed.
                startActivity(nextIntent);
                ConfigurationActivity.this.finish();
                transitionHelper.applyDefaultTransition(ConfigurationActivity.this);
                selection.groupIndex = noSelectionIndex;
                selection.childIndex = noSelectionIndex;
            }
        });
        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Every dismissal, including the one from the item handler, hides the button and
                // clears popupMenu.
                menuButton.setVisibility(View.INVISIBLE);
                popupMenu = null;
            }
        });
    }

    // Group的展开收缩状态.
    private boolean groupsExpanded = false;


    /**
     * Must run after the adapter is created, since the last step registers a callback on it.
     */
    void setupListeners() {
        // 为ExpandableListView绑定点击Group事件监听器
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                // 类型为0的一级菜单点击不会有动作
                if (groupList.get(groupPosition).enabled == 0) {
                    // Returning true consumes the click, so a disabled group does not expand, open
                    // a screen or get remembered.
                    return true;
                }
                Intent intent = null;
                // Only Help and About open screens; the other groups fall through, and the list
                // expands or collapses them.
                switch (groupPosition) {
                    case groupHelpIndex: // help
                        intent = new Intent(ConfigurationActivity.this, HelpActivity.class);
                        startActivity(intent);
                        ConfigurationActivity.this.finish();
                        break;
                    case groupAboutIndex: // about
                        intent = new Intent(ConfigurationActivity.this, AboutActivity.class);
                        startActivity(intent);
                        ConfigurationActivity.this.finish();
                        break;
                    default: //状态展开收缩
                        break;
                }
                // Every enabled group click is remembered, so coming back re-expands that group.
                // Returning false leaves the default expand and collapse to the list.
                selection.groupIndex = groupPosition;
                transitionHelper.applyForwardTransition(ConfigurationActivity.this);
                return false;
            }
        });

        // 为ExpandableListView绑定点击Item事件监听器
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int
                    childPosition, long id) {
                // intent stays null for positions without a target, such as a child index outside
                // the known ones. In that case the selection is still recorded, but nothing is
                // opened.
                Intent intent = null;
                switch (groupPosition) {
                    case groupAccountIndex:
                        switch (childPosition) {
                            case childLoginIndex:
                                SessionState.getInstance().state = SessionState.STATE_IDLE;
                                intent = new Intent(ConfigurationActivity.this, LoginActivity.class);
                                break;
                            case childChangePasswordIndex:
                                intent = new Intent(ConfigurationActivity.this,
                                        ChangePswdActivity.class);
                                break;
                            case childAlarmSetIndex:
                                intent = new Intent(ConfigurationActivity.this,
                                        AlarmSetActivity.class);
                                break;
                            case childAlarmQueryIndex:
                                intent = new Intent(ConfigurationActivity.this,
                                        AlarmQueryActivity.class);
                                break;
                            default:
                                break;
                        }
                        break;
                    case groupLocalSettingIndex: //本地设置
                        switch (childPosition) {
                            case childPasswordIndex:
                                // hasPassword reflects the password as it was when this list was
                                // built, which matches the first child's title.
                                if (hasPassword) {
                                    intent = new Intent(ConfigurationActivity.this,
                                            ConfigurationPasswordCloseActivity.class);
                                } else {
                                    intent = new Intent(ConfigurationActivity.this,
                                            ConfigurationPasswordOpenActivity.class);
                                }
                                break;
                            case childModifyPasswordIndex:
                                intent = new Intent(ConfigurationActivity.this,
                                        ConfigurationPasswordModifyActivity.class);
                                break;
                            case childSettingIndex:
                                intent = new Intent(ConfigurationActivity.this,
                                        ConfigurationSetActivity.class);
                                break;
                            case childFilesIndex:
                                intent = new Intent(ConfigurationActivity.this, FilesActivity.class);
                                break;
                            default:
                                break;
                        }
                        break;
                    case groupDeviceSettingIndex: //设备设置
                        switch (childPosition) {
                            case 0://日志查询
                                intent = new Intent(ConfigurationActivity.this,
                                        LogSearchChannelActivity.class);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                selection.groupIndex = groupPosition;
                selection.childIndex = childPosition;

                // Only a resolved target finishes this screen; otherwise the screen stays open
                // with the click recorded.
                if (intent != null) {
                    startActivity(intent);
                    ConfigurationActivity.this.finish();
                    transitionHelper.applyForwardTransition(ConfigurationActivity.this);
                }

                return false;
            }
        });

        // 为ExpandableListView绑定分组扩展监听器
        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (-1 == groupPosition) {
                    groupsExpanded = true;
                    refreshList();
                    if (null != adapter) {
                        adapter.notifyDataSetInvalidated();  //更新数据跟显示
                    }
                }
            }
        });

        // 为ExpandableListView绑定分组收缩监听器
        expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                if (-1 == groupPosition) {
                    groupsExpanded = false;
                    refreshList();
                    if (null != adapter) {
                        adapter.notifyDataSetInvalidated();  //更新数据跟显示
                    }
                }
            }
        });

        // 为adapter处理子项的点击事件
        adapter.setOnConfigItemClickListener(new ConfigExpandableAdapter
                .OnConfigItemClickListener() {
            @Override
            public void onGroupClick(int groupPosition) {
            }

            @Override
            public void onChildClick(int groupPosition, int childPosition) {
                // Only the first account child reacts here, by logging out; other groups and
                // positions are ignored.
                switch (groupPosition) {
                    case groupAccountIndex:
                        switch (childPosition) {
                            // 注销
                            case childLoginIndex:
                                // Resets the first account child to the text and value that
                                // buildGroups uses when not logged in, and gives change password 0
                                // as buildGroups does in that state.
                                groupList.get(groupAccountIndex).children.get(childPosition).title
                                        = getString(R.string.Login);
                                groupList.get(groupAccountIndex).children.get(childPosition)
                                        .value = "";
                                groupList.get(groupAccountIndex).children.get(childPosition).enabled
                                        = 1;

                                groupList.get(groupAccountIndex).children.get
                                        (childChangePasswordIndex).enabled = 0;
                                // 退出登录
                                new DeviceManager(ConfigurationActivity.this).logoutAndClear
                                        (ConfigurationActivity.this);
                                refreshList();
                                // Invalidating the adapter makes the list redraw from the edited
                                // entries.
                                adapter.notifyDataSetInvalidated();
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the main screen rather than to an earlier activity, since
        // configuration screens finish themselves when moving on. The selection is cleared so that
        // the next visit starts collapsed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, MainActivity.class));
            this.finish();

            transitionHelper.applyDefaultTransition(this);

            // 初始化默认选择项为分组
            selection.groupIndex = noSelectionIndex;
            selection.childIndex = noSelectionIndex;
        }
        return false;
    }
}
