/*
 * Shows a two-level tree: years are groups, and each month under a year is drawn as its own nested
 * ExpandableListView backed by a single-group MonthAdapter. Month child rows reach the caller
 * through the nested adapter's callback, which forwards to GetMonthChildView, so setMonthChildView
 * and MonthAdapter.ChildView must be set before rows appear. Nested list heights are set by hand:
 * one ItemHeight row when collapsed, and when expanded, enough for the measured child layout
 * repeated per child.
 */
package com.qt.qtmc.mbo.XExpandableListView;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.TextView;

import com.qt.qtmc.mbo.XExpandableListView.MonthAdapter.MonthNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YearAdapter extends BaseExpandableListAdapter{
	/**
	 * Position of the expanded month group, or -1 when none is open. Each nested list's click
	 * listener keeps its own copy of this state.
	 */
	private int sign = -1;
	private Context parentContext;
	private List<YearNode> yearNodes = new ArrayList<YearNode>();
	private GetMonthChildView getMonthChildView;
	public YearAdapter(Context view) {
		parentContext = view;
	}

	public List<YearNode> GetTreeNode() {
		return yearNodes;
	}

	/**
	 * Keeps the caller's list itself, so a later RemoveAll clears that list.
	 */
	public void UpdateTreeNode(List<YearNode> node) {
		yearNodes = node;
	}

	public void RemoveAll() {
		yearNodes.clear();
	}

	public Object getChild(int groupPosition, int childPosition) {
		return yearNodes.get(groupPosition).childs.get(childPosition);
	}
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	public int getChildrenCount(int groupPosition) {
		return yearNodes.get(groupPosition).childs.size();
	}

	public Object getGroup(int groupPosition) {
		return yearNodes.get(groupPosition).year;
	}

	public int getGroupCount() {
		return yearNodes.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public boolean hasStableIds() {
		return true;
	}

	
	/**
	 * The starting height of 70 equals MonthAdapter.ItemHeight, leaving room for the single month
	 * row while collapsed.
	 */
	public ExpandableListView getExpandableListView()
	{
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 70);
		ExpandableListView superTreeView = new ExpandableListView(parentContext);
		superTreeView.setLayoutParams(lp);
		return superTreeView;
	}
		
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// A new nested list, adapter and set of listeners are built on every call; convertView is
		// ignored.
		final ExpandableListView monthExpandableListView = getExpandableListView();
		MonthAdapter monthAdapter = new MonthAdapter(parentContext);
    	monthAdapter.setChildView(new MonthAdapter.GetChildView() {
			
			@Override
			public void getView(View view, Map<String, String> map) {
				getMonthChildView.getMonthView(view, map);
			}
		});
    	// tmp is the new adapter's own empty list, so after the add it holds exactly one group,
    	// the month at this child position.
    	final List<MonthNode> tmp = monthAdapter.getTreeNode();
    	// The MonthNode is shared, not copied, so the nested adapter reads the same childs list
    	// the YearNode holds.
    	final MonthNode treeNode = (MonthNode) getChild(groupPosition, childPosition);
    	tmp.add(treeNode);
    	monthAdapter.updateTreeNode(tmp);
    	monthExpandableListView.setAdapter(monthAdapter);
    	// measured once to size the nested list when a month is expanded
    	final View view = LayoutInflater.from(parentContext).inflate(MonthAdapter.ChildView, null);
    	// A spec of 0 is UNSPECIFIED with size 0, so the row gets its natural height, which the
    	// expand listener multiplies.
    	view.measure(0, 0);
    	monthExpandableListView.setOnGroupExpandListener(new OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				// Height is group row plus children plus dividers between them: measured 60, 3
				// children, divider 2 gives 60*3 + 2*2 + 70 = 254; with no children it is 70 minus
				// one divider.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view.getMeasuredHeight() * treeNode.childs.size() + (treeNode.childs.size() - 1) * monthExpandableListView.getDividerHeight() + MonthAdapter.ItemHeight);
				monthExpandableListView.setLayoutParams(lp);
			}
		});
    	
    	monthExpandableListView.setOnGroupCollapseListener(new OnGroupCollapseListener() {
			
			@Override
			public void onGroupCollapse(int groupPosition) {
				// Shrinks back to just the month group row.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, MonthAdapter.ItemHeight);
				monthExpandableListView.setLayoutParams(lp);
			}
		});
    	
    	// Month text is padded twice PaddingLeft inside this list, so it sits three PaddingLeft
    	// in, one step deeper than year text.
    	monthExpandableListView.setPadding(MonthAdapter.PaddingLeft , 0, 0, 0);
    	
		// The listener tracks the open group itself; with one group per nested list, clicks toggle
		// that month open and closed.
		monthExpandableListView.setOnGroupClickListener(new OnGroupClickListener()
		{
			// Per-list state, so one nested list's expanded month does not affect another.
			private int sign = -1;

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				if (sign==-1) {
					// 展开被选的group
					monthExpandableListView.expandGroup(groupPosition);
					// 设置被选中的group置于顶端
					monthExpandableListView.setSelectedGroup(groupPosition);
					sign=groupPosition;
				} else if (sign==groupPosition) {
					monthExpandableListView.collapseGroup(sign);
					sign=-1;
				} else {
					monthExpandableListView.collapseGroup(sign);
					// 展开被选的group
					monthExpandableListView.expandGroup(groupPosition);
					// 设置被选中的group置于顶端
					monthExpandableListView.setSelectedGroup(groupPosition);
					sign=groupPosition;
				}
				// Returning true consumes the click so the list's default toggle does not also run
				// and undo the change made above.
				return true;
			}
			
		});
		
		return monthExpandableListView;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {		
		// Year rows reuse the month row style so both levels look alike.
		TextView textView = MonthAdapter.getTextView(parentContext);
		textView.setText(getGroup(groupPosition).toString());
		textView.setPadding(MonthAdapter.PaddingLeft * 2, 0, 0, 0);
		textView.setTextColor(Color.rgb(0, 50, 136));
		return textView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * One year group: its label and the months shown as nested lists beneath it.
	 */
	public static class YearNode {
		public String year;
		public List<MonthNode> childs = new ArrayList<MonthNode>();
	}
	
	public void setMonthChildView(GetMonthChildView getMonthChildView) {
		this.getMonthChildView = getMonthChildView;
	}

	public interface GetMonthChildView {
		public void getMonthView(View view, Map<String, String> map);
	}
	
}
