/*
 * Shows the device log results held in the SearchCache singleton as a list. The title's back
 * button and the Back key both return to LogSearchChannelActivity. items and filter are the
 * cache's own results list and search parameters, so clearing or changing them here changes the
 * cache itself. onCreate builds the adapter, then reports on a finished search when the intent's
 * search extra is 1, or else resets the filter and empties the list. It sets the title last. Each
 * row shows the log type, time and one-based channel, with either the alarm type or a description
 * depending on filter.mode.
 */
package com.garladex.issmobile.logsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.R;
import com.garladex.issmobile.TitleLayoutFragment;
import com.garladex.issmobile.adapter.ResultMessages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LogSearchActivity extends Activity {

    /**
     * Uses the phone's default locale and time zone, because no others are given.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private ListView listView;
    public AlarmTypeFormatter nameFormatter;

    private TitleLayoutFragment titleFragment;

    private LogListAdapter listAdapter;
    private LayoutInflater inflater;
    private DeviceDatabase deviceDatabase;
    /**
     * items and filter are read from the cache once, when the activity is built. If the cache
     * later replaced results or searchParams with new objects, this activity would keep the old
     * ones.
     */
    public SearchCache store = SearchCache.getInstance();
    public ArrayList<SearchResult> items = store.results;
    public LogSearchFilter filter = store.searchParams;
    ActivityTransitions transitions = new ActivityTransitions();
    int resultCount = 0;


    /**
     * Needs the fragment declared in activity_logsearch, so onCreate calls this after
     * setContentView. filter.title, when set, replaces the default DeviceLogs title.
     */
    void initTitleBar() {
        titleFragment = (TitleLayoutFragment) getFragmentManager().findFragmentById(R.id.log_navigationbar);
        if (filter.title != null)
	        titleFragment.updateTitle(R.drawable.button_back_selector,-1, filter.title);
        else
	        titleFragment.updateTitle(R.drawable.button_back_selector,-1, getString(R.string.DeviceLogs));

        titleFragment.setTitleListener(new TitleLayoutFragment.TitleClickListener() {

            @Override
            public void onLeftClick() {
                // Back starts a new channel screen and finishes this one rather than only closing
                // it; onKeyDown does the same for the Back key.
                Intent i = new Intent(LogSearchActivity.this,
                        LogSearchChannelActivity.class);
                startActivity(i);

                finish();
                new ActivityTransitions().applyBackTransition(LogSearchActivity.this);
            }

            @Override
            public void onRightClick() {

            }
        });

    }

    /**
     * Empties the shared result list and sets each listed filter field back to 0 or null.
     */
    void resetFilter() {
        items.clear();
        filter.mode = 0;
        filter.title = null;
        filter.deviceName = null;
        filter.channelNo = 0;
        filter.pageSize = 0;
        filter.pageIndex = 0;
        filter.keyword = null;
        filter.alarmName = null;
        filter.sortOrder = 0;

    }

    void showResultMessage() {
        // display error message for errorCode
        Intent intent = getIntent();
        // A missing errorno defaults to 1, which shows no message. 0 means the search found
        // nothing, and a negative value is turned into text by ResultMessages.
        int errorCode = intent.getIntExtra("errorno", 1);

        // The adapter is told to refresh in both branches; a message can appear only when the list
        // is empty.
        if (items.size() > 0) {
            listAdapter.notifyDataSetChanged();
        } else {
            listAdapter.notifyDataSetChanged();
            Toast msg;
            if (errorCode == 0) {
                msg = Toast.makeText(LogSearchActivity.this,
                        getResources()
                                .getString(
                                        R.string.NotFoundLog),
                        Toast.LENGTH_SHORT);
                msg.setGravity(Gravity.CENTER, 0, 0);
                msg.show();
            } else if (errorCode < 0) {
                ResultMessages adapter = new ResultMessages(this,
                        getResources());
                msg = Toast.makeText(LogSearchActivity.this,
                        adapter.getErrorMessage(errorCode),
                        Toast.LENGTH_SHORT);
                msg.setGravity(Gravity.CENTER, 0, 0);
                msg.show();
            }

        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logsearch);
        inflater = this.getLayoutInflater();

        DatabaseManager dm = DatabaseManager.getInstance();
        deviceDatabase = dm.getDeviceDatabase(this);
        listView = (ListView) findViewById(R.id.log__list);
        listAdapter = new LogListAdapter();
        listView.setAdapter(listAdapter);
        nameFormatter = new AlarmTypeFormatter(getResources());

        Intent intent = getIntent();
        // Any value other than 1, including a missing extra, is treated as a fresh visit and
        // clears the cache.
        int search = intent.getIntExtra("search", 0);
        if (search == 1) {  // 有搜索结果
            showResultMessage();
        } else {
            resetFilter();
        }
        // Runs after resetFilter, so a fresh visit always shows the default title because
        // filter.title is then null.
        initTitleBar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returns false for every key, so no key press is reported as handled by this method.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent i = new Intent(LogSearchActivity.this,
                        LogSearchChannelActivity.class);
                startActivity(i);
                finish();

                new ActivityTransitions().applyBackTransition(LogSearchActivity.this);
                break;
        }
        return false;
    }

    /**
     * Reads straight from the shared items list, so notifyDataSetChanged is enough to redraw after
     * that list changes.
     */
    class LogListAdapter extends BaseAdapter {

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // A newly inflated row keeps its three TextViews in a holder stored as its tag, so a
            // recycled row skips the findViewById lookups.
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.log_list_item, null);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.log_item_name);
                holder.idView = (TextView) convertView
                        .findViewById(R.id.log_item_id);
                holder.infoView = (TextView) convertView
                        .findViewById(R.id.log_item_info);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            // Mode 5 adds the alarm type to the bracketed name line and shows the item's
            // description on the info line. Every other mode shows the alarm type on the info
            // line.
            if (filter.mode != 5) {
                SearchResult item = items.get(position);
                String name;
                // Channel number is channel + 1, padded to two digits. channel 3 shows "CH04" and
                // channel 11 shows "CH12".
                if (item.channel + 1 < 10) {
                    // item.time is in seconds and is widened to long before the multiply. Without
                    // that, any time past 2147483 seconds would overflow int milliseconds.
                    name = "[" + nameFormatter.formatLogType(item.logType) + " " + timeFormat.format(new Date(((long) item.time) * 1000))
                            + " CH0" + (item.channel + 1) + "]";
                } else {
                    name = "[" + nameFormatter.formatLogType(item.logType) + " " + timeFormat.format(new Date(((long) item.time) * 1000))
                            + " CH" + (item.channel + 1) + "]";
                }
                holder.nameView.setText(name);
                // The shown index is one-based, so position 0 shows 1.
                holder.idView.setText(String.valueOf(position + 1));
                holder.infoView.setText(nameFormatter.formatAlarmType(item.alarmType));
            } else {
                SearchResult item = items.get(position);
                String name;
                if (item.channel + 1 < 10) {
                    name = "[" + nameFormatter.formatLogType(item.logType) + " " + timeFormat.format(new Date(((long) item.time) * 1000))
                            + " CH0" + (item.channel + 1) + "]" + nameFormatter.formatAlarmType(item.alarmType);
                } else {
                    name = "[" + nameFormatter.formatLogType(item.logType) + " " + timeFormat.format(new Date(((long) item.time) * 1000))
                            + " CH" + (item.channel + 1) + "]" + nameFormatter.formatAlarmType(item.alarmType);
                }
                holder.nameView.setText(name);
                holder.idView.setText(String.valueOf(position + 1));
                holder.infoView.setText(item.description);

            }

            return convertView;
        }
    }

    final class ItemViewHolder {
        TextView nameView;
        TextView idView;
        TextView infoView;
    }

}
