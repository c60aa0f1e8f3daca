/*
 * Feeds an ExpandableListView from a list of ConfigGroup entries, each holding a title, a value,
 * an enabled flag and child items with the same fields. getGroupCount and getChildrenCount tell
 * the list how many rows exist. getGroupView and getChildView fill rows by indexing the shared
 * groups list at the positions the list asks for. Clicks on the value text of a group or child row
 * go to the single OnConfigItemClickListener. That listener can be set at any time, because the
 * click handlers read the field only when they fire. A group whose enabled flag is 0 reports no
 * children and is drawn as a hidden row.
 */
package com.garladex.issmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Configuration Expandable ListView Adapter.
 *
 */
public class ConfigExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Held by reference exactly as passed to the constructor; every position the list hands in
     * indexes straight into it.
     */
    private ArrayList<ConfigGroup> groups;
    /**
     * May stay null; each click handler checks it before calling.
     */
    private OnConfigItemClickListener listener;

    /**
     * Listener interface to report that a group or child was clicked.
     */
    public interface OnConfigItemClickListener {
        public void onChildClick(int groupPosition, int childPosition);

        public void onGroupClick(int groupPosition);
    }

    /**
     * Sets the OnConfigItemClickListener for ExpandableListView children clicks.
     *
     * @param listener interface callback for clicks.
     */
    public void setOnConfigItemClickListener(OnConfigItemClickListener listener) {
        this.listener = listener;
    }

    public ConfigExpandableAdapter(Context context, ArrayList<ConfigGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions; hasStableIds returns false, so the list does not rely on them
        // staying the same across data changes.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Rows are recycled, so the text, listener and enabled state below are set on every
            // call, not only after inflating.
            convertView = LayoutInflater.from(context).inflate(R.layout.config_sub_item, null);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.config_sub_text);
        TextView secondTextView = (TextView) convertView.findViewById(R.id.config_sub_second_text);
        textView.setText(groups.get(groupPosition).children.get(childPosition).title);
        secondTextView.setText(groups.get(groupPosition).children.get(childPosition).value);
        // A null value throws here. Only a child with non-empty value text gets a listener, and
        // only the value text view reports the click. A recycled row drops the listener of its
        // earlier child.
        if (groups.get(groupPosition).children.get(childPosition).value.length() != 0) {
            secondTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onChildClick(groupPosition, childPosition);
                    }
                }
            });
        } else {
            secondTextView.setOnClickListener(null);
            secondTextView.setClickable(false);
        }
        // An enabled value of 0 greys out both the title and the row; any other value enables both
        // again, which a recycled row from a disabled child needs.
        if (groups.get(groupPosition).children.get(childPosition).enabled == 0) {
            textView.setEnabled(false);
            convertView.setEnabled(false);
        } else {
            textView.setEnabled(true);
            convertView.setEnabled(true);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A disabled group reports zero children, so expanding it shows nothing and its arrow
        // keeps the shrinked look.
        if (groups.get(groupPosition).enabled == 0) {
            return 0;
        }
        return groups.get(groupPosition).children.size();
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
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Each call inflates a fresh row instead of reusing convertView, so the hiding applied
        // below to a disabled group never carries over to another group's row.
        View view = LayoutInflater.from(context).inflate(R.layout.config_main_item, null);

        ImageView upView = (ImageView) view.findViewById(R.id.config_main_direction_img);

        // The expanded arrow shows only when the group has children to show; an expanded group
        // with zero children, or a disabled one, keeps the shrinked background.
        if (isExpanded && (getChildrenCount(groupPosition)) > 0) {
            upView.setBackgroundResource(R.drawable.bg_listcell_expanded);
        } else {
            upView.setBackgroundResource(R.drawable.bg_listcell_shrinked);
        }
        TextView textView = (TextView) view.findViewById(R.id.config_main_text);
        textView.setText(groups.get(groupPosition).title);
        TextView secondtextView = (TextView) view.findViewById(R.id.config_main_second_text);
        secondtextView.setText(groups.get(groupPosition).value);

        // Unlike child rows, the group value text always gets a listener, even when the value is
        // empty.
        secondtextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGroupClick(groupPosition);
                }
            }
        });

        if (groups.get(groupPosition).enabled == 0) {
            textView.setEnabled(false);
            view.setEnabled(false);
            // A row one pixel high that is also GONE keeps a disabled group from taking visible
            // space in the list.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            view.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        // Only children whose enabled flag is not 0 can be selected.
        return groups.get(groupPosition).children.get(childPosition).enabled == 0 ? false : true;
    }

}
