/*
 * An Android screen that lists locally stored recording segments, lets the user sort, select and
 * delete them, and opens one in playback. A background RecordLoadThread fills records by searching
 * local storage and naming each segment after a matching saved device, sorts it, and talks to the
 * UI thread only through uiHandler messages. The list adapter, the sort buttons, the per-row
 * checkboxes and the select-all checkbox all read and write the same records list and each
 * record's checked flag. Tapping a row writes into the shared PlaybackManager singleton before
 * starting FilePlayBackActivity, so the singleton is reset when this screen is created.
 */
package com.garladex.issmobile.configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.CheckBoxImageView;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.LocalRecord;
import com.garladex.issmobile.R;
import com.garladex.issmobile.playback.PlaybackManager;
import com.garladex.issmobile.playback.PlaybackState;
import com.garladex.issmobile.playback.RecordSegment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

public class FilesActivity extends Activity implements android.view.View.OnClickListener{

    /**
     * Shared by the loader thread, the adapter, the comparator and every click handler; the loader
     * clears and refills it in place rather than replacing it.
     */
    public List<RecordSegment> records = new ArrayList<>();
    public PlaybackManager playbackManager = PlaybackManager.getInstance();
    /**
     * These two fields point at the singleton's own list and store objects, so writes here are
     * what the playback screen sees.
     */
    public ArrayList<RecordSegment> playbackRecords = playbackManager.records;
    public PlaybackState playbackSession = playbackManager.store;

    private DeviceDatabase deviceLoader;
    private ListView fileListView;
    private FileListAdapter adapter;
    ActivityTransitions activityTransition = new ActivityTransitions();
    private LayoutInflater inflater;
    private CheckBoxImageView selectAllCheckBox;
    private Handler uiHandler;



    private Button sortByNameButton;
    private Button sortByTimeButton;
    private Button sortBySizeButton;

    private GregorianCalendar calendar = new GregorianCalendar();
    /**
     * One of the six SORT_* values; 0 means the list opens sorted by name ascending, and
     * updateSortButtons draws the buttons to match.
     */
    private int sortMode = 0;
    private final int SORT_NAME_NORMAL = 0;
    private final int SORT_NAME_REVERSE = 1;
    private final int SORT_TIME_NORMAL = 2;
    private final int SORT_TIME_REVERSE = 3;
    private final int SORT_SIZE_NORMAL = 4;
    private final int SORT_SIZE_REVERSE = 5;

    private Dialog progressDialog;

    /**
     * Static and shared by every row; it formats epoch milliseconds in the device's default time
     * zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager);
        inflater = getLayoutInflater();
        // The device database is only read here, to map record addresses to device nicknames in
        // loadRecords.
        deviceLoader = DatabaseManager.getInstance().getDeviceDatabase(this);

        this.findViewById(R.id.file_manager_back_btn).setOnClickListener(this);
        this.findViewById(R.id.file_manager_del_btn).setOnClickListener(this);

        sortByNameButton = (Button) this.findViewById(R.id.sort_name_layout);
        sortByNameButton.setOnClickListener(sortClickListener);
        sortByTimeButton = (Button) this.findViewById(R.id.sort_time_layout);
        sortByTimeButton.setOnClickListener(sortClickListener);
        sortBySizeButton = (Button) this.findViewById(R.id.sort_volume_layout);
        sortBySizeButton.setOnClickListener(sortClickListener);


        selectAllCheckBox = (CheckBoxImageView) this.findViewById(R.id.chose_all_imageview);
        selectAllCheckBox.setOnClickListener(this);
        selectAllCheckBox.setResourceIds(R.drawable.bn_checkbox_full,
                R.drawable.bn_checkbox_none);
        selectAllCheckBox.setCheckedType(CheckBoxImageView.CheckedType.NO_CHECKED);

        // Must run after the three sort buttons are looked up above, since it sets their
        // backgrounds.
        updateSortButtons();
        // Clears anything a previous playback session left in the singleton, so a row tap starts
        // playback with just that one record.
        resetPlaybackState();
        fileListView = (ListView) this.findViewById(R.id.file_list);
        adapter = new FileListAdapter();
        // Position indexes records directly, which holds because the adapter shows records in list
        // order.
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playbackRecords.add(records.get(position));
                playbackSession.deviceName = records.get(position).deviceName;
                // channelNo is 1-based, the record's channel 0-based (CH01 is channel 0)
                playbackSession.channelNo = records.get(position).channel + 1;
                startActivity(new Intent(FilesActivity.this, FilePlayBackActivity.class));
                finish();
                activityTransition.applyDefaultTransition(FilesActivity.this);
            }
        });

        // 1: show the loading dialog, 2: loading finished, 3: no files found
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages run in the order the loader sends them, so case 1 has created
                // progressDialog before case 2 dismisses it.
                switch (msg.what) {
                    case 1:
                        View dialogView = LayoutInflater.from(FilesActivity.this).inflate(R.layout.downloaddialog, null);
                        ((TextView) dialogView.findViewById(R.id.updateText))
                                .setText(R.string.nothing);
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                FilesActivity.this);
                        builder.setView(dialogView);
                        progressDialog = builder.create();
                        progressDialog.show();
                        progressDialog.setCanceledOnTouchOutside(false);
                        break;
                    case 2:
                        progressDialog.setCanceledOnTouchOutside(true);
                        progressDialog.dismiss();
                        // The adapter is attached only once loading ends, after the delete path
                        // set it to null; re-attaching also rebuilds the rows from the refilled
                        // list.
                        fileListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        selectAllCheckBox.setCheckedType(CheckBoxImageView.CheckedType.NO_CHECKED);
                        break;
                    case 3:
                        Toast toast = Toast.makeText(FilesActivity.this, R.string.NotFoundFile, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                }
            }
        };

        // Loading runs off the UI thread; the list stays empty until message 2 arrives.
        new RecordLoadThread().start();
    }

    /**
     * Returns every shared playback field to its empty value; selectedIndex goes to -1 rather than
     * 0.
     */
    void resetPlaybackState() {
        playbackRecords.clear();
        playbackSession.mode = 0;
        playbackSession.fileCount = 0;
        playbackSession.device = null;
        playbackSession.duration = 0;
        playbackSession.offset = 0;
        playbackSession.selectedIndex = -1;
        playbackSession.endTime = 0;
        playbackSession.startTime = 0;
        playbackSession.currentFile = null;
        playbackSession.fileList = null;
        playbackSession.channelNo = 0;
        playbackSession.streamType = 0;
        playbackSession.playSpeed = 0;
        playbackSession.playPosition = 0;
    }

    /**
     * Rebuilds devices and records from scratch, so running it again never piles up duplicates.
     */
    void loadRecords() {
        devices.clear();
        records.clear();
        deviceLoader.loadAllDevices(devices);
        LocalRecord local = new LocalRecord(this);
        local.SearchLocalRecords(records);
        
        for(int i=0;i<records.size();i++)
        {
            RecordSegment record = records.get(i);
            int j;
            for(j=0; j < devices.size(); j++)
            {
                DeviceInfo device = devices.get(j);
                // A record with a nonzero port is matched on address plus port; with port 0 its
                // address is compared against the device's qrcode_id instead.
                if(record.port != 0)
                {
                    if(record.address.equals(device.address) && record.port == device.port) 
                    {
                        record.setDeviceName(device.nickname);
                        break;
                    }
                }
                else
                {
                    if(record.address.equals(device.qrcode_id)) 
                    {
                        record.setDeviceName(device.nickname);
                        break;
                    }
                }
            }
            // The inner loop reaches devices.size() only when no device matched, for example with
            // an empty device list, and then the raw address serves as the name.
            if(j == devices.size()) 
            {
            	record.setDeviceName(record.address);
            }
            // Every freshly loaded record starts unselected, so no selection survives a reload.
            record.setChecked(0);
        }
    }

    /**
     * Sorts in place using whatever sortMode holds at the time of the call.
     */
    void sortRecords() {
        Collections.sort(records, new FileSortComparator());
    }

    public class FileSortComparator implements Comparator {
        /**
         * Name modes use String order; time modes put older startTime first in NORMAL; size modes
         * put the larger size first in NORMAL, e.g. sizes 3.0 and 1.5 list as 3.0, 1.5.
         */
        public int compare(Object lhs, Object rhs) {
            // The -1 start value is always overwritten, since the default branch sets 0.
            int result = -1;
            RecordSegment a = (RecordSegment) lhs;
            RecordSegment b = (RecordSegment) rhs;

            switch (sortMode) {
                case SORT_NAME_NORMAL:
                    result = (a.fileName.compareTo(b.fileName));
                    break;

                case SORT_NAME_REVERSE:
                    result = ((a.fileName.compareTo(b.fileName)) * -1);
                    break;

                case SORT_TIME_NORMAL:
                    if (b.startTime > a.startTime) result = -1;
                    else if (b.startTime < a.startTime) result = 1;
                    else
                        result = 0;
                    break;

                case SORT_TIME_REVERSE:
                    if (b.startTime > a.startTime) result = 1;
                    else if (b.startTime < a.startTime) result = -1;
                    else
                        result = 0;
                    break;

                case SORT_SIZE_NORMAL:
                    if (b.size > a.size) result = 1;
                    else if (b.size < a.size) result = -1;
                    else
                        result = 0;
                    break;

                case SORT_SIZE_REVERSE:
                    if (b.size > a.size) result = -1;
                    else if (b.size < a.size) result = 1;
                    else
                        result = 0;
                    break;

                default:
                    result = 0;
                    break;
            }
            return result;
        }
    }

    /**
     * All three buttons fall back to their plain background first, then only the button for the
     * active mode gets its ascending or descending look.
     */
    void updateSortButtons() {

        sortByNameButton.setBackgroundResource(R.drawable.files_sortbyname_init_selector);
        sortByTimeButton.setBackgroundResource(R.drawable.files_sortbytime_init_selector);
        sortBySizeButton.setBackgroundResource(R.drawable.files_sortbysize_init_selector);

        switch (sortMode) {
            case SORT_NAME_NORMAL:
                sortByNameButton.setBackgroundResource(R.drawable.files_sortbyname_normal_selector);
                break;
            case SORT_NAME_REVERSE:
                sortByNameButton.setBackgroundResource(R.drawable.files_sortbyname_reverse_selector);
                break;

            case SORT_TIME_NORMAL:
                sortByTimeButton.setBackgroundResource(R.drawable.files_sortbytime_normal_selector);
                break;

            case SORT_TIME_REVERSE:
                sortByTimeButton.setBackgroundResource(R.drawable.files_sortbytime_reverse_selector);
                break;

            case SORT_SIZE_NORMAL:
                sortBySizeButton.setBackgroundResource(R.drawable.files_sortbysize_normal_selector);
                break;

            case SORT_SIZE_REVERSE:
                sortBySizeButton.setBackgroundResource(R.drawable.files_sortbysize_reverse_selector);
                break;
        }
    }

    /**
     * Tapping the active button's NORMAL mode switches it to REVERSE; any other state, including
     * that button's REVERSE, goes to NORMAL. Example: NAME_NORMAL, tap name gives NAME_REVERSE,
     * tap again gives NAME_NORMAL, then tap time gives TIME_NORMAL.
     */
    View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sort_name_layout:
                    if (sortMode != SORT_NAME_NORMAL) sortMode = SORT_NAME_NORMAL;
                    else
                        sortMode = SORT_NAME_REVERSE;

                    sortRecords();
                    updateSortButtons();

                    // Sorting changes only the order, so notifying the adapter is enough to redraw
                    // the rows.
                    adapter.notifyDataSetChanged();
                    break;

                case R.id.sort_time_layout:
                    if (sortMode != SORT_TIME_NORMAL) sortMode = SORT_TIME_NORMAL;
                    else
                        sortMode = SORT_TIME_REVERSE;

                    sortRecords();
                    updateSortButtons();

                    adapter.notifyDataSetChanged();
                    break;

                case R.id.sort_volume_layout:
                    if (sortMode != SORT_SIZE_NORMAL) sortMode = SORT_SIZE_NORMAL;
                    else
                        sortMode = SORT_SIZE_REVERSE;

                    sortRecords();
                    updateSortButtons();

                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_manager_back_btn:
                startActivity(new Intent(FilesActivity.this,ConfigurationActivity.class));
                finish();
                activityTransition.applyBackTransition(this);
                break;

            case R.id.file_manager_del_btn:
                // The whole list is scanned even after a hit; one checked record is enough to go
                // on.
                boolean hasSelected = false;
                for (int i = 0; i < records.size(); i++) 
                {
                    if (records.get(i).checked == 1)
                    {
                    	hasSelected = true;
                    }
                }
                if (hasSelected) 
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.Hint).setMessage(getString(R.string.ConfirmDelete) + "?")
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    for (int i = 0; i < records.size(); i++) 
                                    {
                                        RecordSegment record = records.get(i);
                                        if (record.checked == 1) 
                                        {
                                            // Only the files on disk are removed here; the
                                            // in-memory list is rebuilt by the reload below.
                                            record.file.delete();
                                        }
                                    }

                                    // The list lets the adapter go while the thread clears and
                                    // refills records; message 2 attaches it again.
                                    fileListView.setAdapter(null);
                                    new RecordLoadThread().start();
                                    onResume();
                                }
                            }).setNegativeButton(R.string.Cancel, null).show();
                } 
                else
                {
                	Toast.makeText(FilesActivity.this, getResources().getText(R.string.SeleceDeleteFile), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.chose_all_imageview:
                // Stays 0 unless the box went from unchecked to checked, so a tap that clears
                // select-all unchecks every row.
                int check = 0;
                if (selectAllCheckBox.getCheckedType() == CheckBoxImageView.CheckedType.NO_CHECKED)
                {
                	selectAllCheckBox.setCheckedType(CheckBoxImageView.CheckedType.ALL_CHECKED);
                    check = 1;
                } 
                else if (selectAllCheckBox.getCheckedType() == CheckBoxImageView.CheckedType.ALL_CHECKED)
                {
                    selectAllCheckBox.setCheckedType(CheckBoxImageView.CheckedType.NO_CHECKED);
                } 

                for (int i = 0; i < records.size(); i++) 
                {
                    records.get(i).checked = check;
                }

                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Sends 1 before loading and 2 after sorting; 3 follows only when the list is empty and
     * select-all is not checked.
     */
    class RecordLoadThread extends Thread {
        public void run() {
            super.run();
            Message msg = uiHandler.obtainMessage();
            msg.what = 1;
            uiHandler.sendMessage(msg);

            loadRecords();
            sortRecords();

            msg = uiHandler.obtainMessage();
            msg.what = 2;
            uiHandler.sendMessage(msg);

            // Message 3 is sent after message 2, so the toast appears once the empty list is
            // shown.
            if (records.size() == 0 && selectAllCheckBox.getCheckedType() != CheckBoxImageView.CheckedType.ALL_CHECKED) 
            {
                msg = uiHandler.obtainMessage();
                msg.what = 3;
                uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * The hardware back key does the same as the on-screen back button, and returning true stops
     * the default finish.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(FilesActivity.this, ConfigurationActivity.class));
            finish();
            activityTransition.applyBackTransition(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    final class ItemViewHolder {
        TextView idView;
        TextView nameView;
        TextView infoView;
        CheckBoxImageView checkBox;
    }

    class FileListAdapter extends BaseAdapter {
        public int getCount() {
            return records.size();
        }

        public Object getItem(int position) {
            return records.get(position);
        }

        /**
         * The row id is just the position, so it changes whenever sorting moves a record.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
        	ItemViewHolder holder = null;
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.file_list_item, null);
                holder.idView = (TextView) convertView.findViewById(R.id.file_item_id);
                holder.nameView = (TextView) convertView.findViewById(R.id.file_item_name);
                holder.infoView = (TextView) convertView.findViewById(R.id.file_item_info);
                holder.checkBox = (CheckBoxImageView) convertView.findViewById(R.id.chose_imageview);

                convertView.setTag(holder);
            }
            else 
            {
                holder = (ItemViewHolder) convertView.getTag();
            }

            final RecordSegment record = records.get(position);
            String name = record.deviceName;

            // Row numbers are 1-based and follow the current sort order, not the record.
            holder.idView.setText(String.valueOf((position + 1)));
            // Pads the 1-based channel to two digits: channel 8 shows as CH09 and channel 9 as
            // CH10.
            if (record.channel < 9) 
            {
                holder.nameView.setText(name + ":" + record.port + " CH0" + (record.channel + 1));
            } 
            else 
            {
                holder.nameView.setText(name + ":" + record.port + " CH" + (record.channel + 1));
            }

            // Sizes above 1 are shown with an M suffix rounded to two decimals, e.g. 2.345 becomes
            // round(234.5) = 235, then 2.35M. Smaller sizes are multiplied by 1024 and shown with
            // K, e.g. 0.5 becomes 51200 / 100 = 512.0K.
            if (record.size > 1) 
            {
                float tmpLength = Math.round(record.size * 100);
                float length = tmpLength / 100;
                // startTime is multiplied by 1000 because the format expects milliseconds.
                holder.infoView.setText(dateFormat.format(record.startTime * 1000L) + " " + length + "M");
            } 
            else 
            {
                float tmpLength = Math.round(record.size * 1024 * 100);
                float length = tmpLength / 100;
                holder.infoView.setText(dateFormat.format(record.startTime * 1000L) + " " + length + "K");

            }

            // The checkbox state is set again on each bind because a recycled row may still show
            // the previous record's state.
            holder.checkBox.setResourceIds(R.drawable.bn_checkbox_full, R.drawable.bn_checkbox_none);
            if (record.checked == 1) 
            {
                holder.checkBox.setCheckedType(CheckBoxImageView.CheckedType.ALL_CHECKED);
            } 
            else if(record.checked == 0)
            {
                holder.checkBox.setCheckedType(CheckBoxImageView.CheckedType.NO_CHECKED);
            }

            // A new listener is set on every bind so the captured record is the one now in this
            // row.
            holder.checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean all = true;
                    CheckBoxImageView checkBoxImageView = (CheckBoxImageView) v;
                    if (checkBoxImageView.getCheckedType() == CheckBoxImageView.CheckedType.NO_CHECKED) 
                    {
                        checkBoxImageView.setCheckedType(CheckBoxImageView.CheckedType.ALL_CHECKED);
                        record.setChecked(1);
                        // After a check, select-all turns on only if no record is left unchecked;
                        // unchecking any row always turns it off.
                        for (int i = 0; i < records.size(); i++) 
                        {
                            if (records.get(i).checked == 0)
                            {
                            	all = false;
                            	break;
                            }                               
                        }
                        if (all)
                        {
                        	selectAllCheckBox.setCheckedType(CheckBoxImageView.CheckedType.ALL_CHECKED);
                        }
                        else
                        {
                        	selectAllCheckBox.setCheckedType(CheckBoxImageView.CheckedType.NO_CHECKED);
                        }
                    } 
                    else if (checkBoxImageView.getCheckedType() == CheckBoxImageView.CheckedType.ALL_CHECKED)
                    {
                        checkBoxImageView.setCheckedType(CheckBoxImageView.CheckedType.NO_CHECKED);
                        record.setChecked(0);
                        selectAllCheckBox.setCheckedType(CheckBoxImageView.CheckedType.NO_CHECKED);
                    }
                }
            });
            return convertView;
        }
    }
}
