/*
 * Feeds an ExpandableListView from lists of maps. Each group and child map's values are written
 * into TextViews, pairing the i-th key of a from array with the i-th view id of a to array.
 * Separate layouts can be given for expanded and collapsed groups, for the last child of a group,
 * and for a child whose map is empty. Views are created through newGroupView and newChildView and
 * reused when the list passes back a convertView. Ids are simply the positions.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ExpandableListAdapter extends BaseExpandableListAdapter implements Filterable
{
    /**
     * Holds one map per group. childData holds, at the same index, the list of child maps for that
     * group.
     */
    private List<? extends Map<String, ?>> groupData;
    private int groupLayoutExpanded;
    private int groupLayoutCollapsed;
    private String[] groupFrom;
    private int[] groupTo;
    private List<? extends List<? extends Map<String, ?>>> childData;
    private int childLayout;
    private int lastChildLayout;
    /**
     * Only the constructor that takes a layout array sets this; the other constructors leave it at
     * 0.
     */
    private int emptyChildLayout;
    private String[] childFrom;
    private int[] childTo;
    private LayoutInflater inflater;

    public ExpandableListAdapter(Context context,
                                 List<? extends Map<String, ?>> groupData,
                                 int groupLayoutExpanded,
                                 int groupLayoutCollapsed,
                                 String[] groupFrom,
                                 int[] groupTo,
                                 List<? extends List<? extends Map<String, ?>>> childData,
                                 int childLayout,
                                 int lastChildLayout,
                                 String[] childFrom,
                                 int[] childTo)
    {
        this.groupData = groupData;
        this.groupLayoutExpanded = groupLayoutExpanded;
        this.groupLayoutCollapsed = groupLayoutCollapsed;
        this.groupFrom = groupFrom;
        this.groupTo = groupTo;
        this.childData = childData;
        this.childLayout = childLayout;
        this.lastChildLayout = lastChildLayout;
        this.childFrom = childFrom;
        this.childTo = childTo;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Uses one layout for both group states and one layout for every kind of child.
     */
    public ExpandableListAdapter(Context context,
                                 List<? extends Map<String, ?>> groupData,
                                 int groupLayout,
                                 String[] groupFrom,
                                 int[] groupTo,
                                 List<? extends List<? extends Map<String, ?>>> childData,
                                 int childLayout,
                                 String[] childFrom,
                                 int[] childTo)
    {
        this(context,
             groupData,
             groupLayout,
             groupLayout,
             groupFrom,
             groupTo,
             childData,
             childLayout,
             childLayout,
             childFrom,
             childTo);
    }

    /**
     * childLayouts needs at least two entries: index 0 serves regular and last children, and index
     * 1 serves children whose map is empty.
     */
    public ExpandableListAdapter(Context context,
                                 List<? extends Map<String, ?>> groupData,
                                 int groupLayout,
                                 String[] groupFrom,
                                 int[] groupTo,
                                 List<? extends List<? extends Map<String, ?>>> childData,
                                 int[] childLayouts,
                                 String[] childFrom,
                                 int[] childTo)
    {
        this(context,
             groupData,
             groupLayout,
             groupFrom,
             groupTo,
             childData,
             childLayouts[0],
             childFrom,
             childTo);
        emptyChildLayout = childLayouts[1];
    }

    /**
     * Loops over to.length, so from must be at least as long as to, and ids not found in the view
     * are skipped. Each value is cast to String, so any other type throws, while a missing key
     * gives null, which TextView shows as empty text. For example, from {"name"}, to {title id}
     * and data {name: "Hall"} set the title view to Hall.
     */
    private void bindText(View view,
                          Map<String, ?> data,
                          String[] from,
                          int[] to)
    {
        int count = to.length;
        for (int index = 0; index < count; index++)
        {
            TextView textView = (TextView) view.findViewById(to[index]);
            if (textView != null)
            {
                String text = (String) data.get(from[index]);
                textView.setText(text);
            }
        }
    }

    /**
     * A recycled view is reused only if it contains every child view id, because the last-child
     * and empty-child layouts can lack some of them.
     */
    private boolean hasAllViews(View cview,
                                int[] childTo)
    {
        for (int viewId : childTo)
        {
            if (cview.findViewById(viewId) == null)
            {
                return false;
            }
        }
        return true;
    }

    public View newGroupView(boolean isExpanded,
                             ViewGroup parent)
    {
        return inflater.inflate(
                isExpanded ? groupLayoutExpanded : groupLayoutCollapsed,
                parent,
                false);
    }

    public View newChildView(boolean isLastChild,
                             boolean isEmptyChild,
                             ViewGroup parent)
    {
        // An empty child map gets its own layout, taking precedence over the last-child layout.
        return inflater.inflate(
                isEmptyChild ? emptyChildLayout : isLastChild ? lastChildLayout : childLayout,
                parent,
                false);
    }

    /**
     * Returns the child's map itself.
     */
    @Override public Object getChild(int groupPosition,
                                     int childPosition)
    {
        return childData.get(groupPosition).get(childPosition);
    }

    @Override public long getChildId(int groupPosition,
                                     int childPosition)
    {
        return childPosition;
    }

    @Override public View getChildView(int groupPosition,
                                       int childPosition,
                                       boolean isLastChild,
                                       View convertView,
                                       ViewGroup parent)
    {
        View cview = convertView;

        // An empty child map always gets a freshly inflated view of the empty layout, never a
        // recycled one.
        boolean isEmptyChild = childData.get(groupPosition).get(childPosition).isEmpty();

        if (cview == null || isEmptyChild || !hasAllViews(
                cview,
                childTo))
        {
            cview = newChildView(
                    isLastChild,
                    isEmptyChild,
                    parent);
        }
        // Binding runs on reused and new views alike, so stale text from a recycled view is
        // replaced for every mapped id found.
        bindText(cview,
                 childData.get(groupPosition).get(childPosition),
                 childFrom,
                 childTo);
        return cview;
    }

    /**
     * childData needs an entry for every group position that the list asks about.
     */
    @Override public int getChildrenCount(int groupPosition)
    {
        return childData.get(groupPosition).size();
    }

    @Override public Filter getFilter()
    {
        return null;
    }

    @Override public Object getGroup(int groupPosition)
    {
        return groupData.get(groupPosition);
    }

    @Override public int getGroupCount()
    {
        return groupData.size();
    }

    @Override public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override public View getGroupView(int groupPosition,
                                       boolean isExpanded,
                                       View convertView,
                                       ViewGroup parent)
    {
        View gview = convertView;
        // Only a missing convertView triggers inflation, so a recycled group view keeps the layout
        // it was inflated with, even if the expanded state has changed.
        if (gview == null)
        {
            gview = newGroupView(
                    isExpanded,
                    parent);
        }

        bindText(gview,
                 groupData.get(groupPosition),
                 groupFrom,
                 groupTo);

        return gview;
    }

    /**
     * The ids are the positions themselves, as returned by getGroupId and getChildId.
     */
    @Override public boolean hasStableIds()
    {
        return true;
    }

    @Override public boolean isChildSelectable(int groupPosition,
                                               int childPosition)
    {
        return true;
    }
}
