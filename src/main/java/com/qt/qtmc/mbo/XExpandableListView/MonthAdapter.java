/*
 * Feeds an ExpandableListView with month groups whose children are string maps. Each MonthNode
 * becomes one group row, a colored, indented TextView, and each of its maps becomes a child row
 * inflated from the static ChildView layout and filled by the GetChildView callback. ChildView and
 * the callback must both be set before any child row is drawn, and since ChildView is static,
 * every instance shares one layout. updateTreeNode keeps the caller's list reference instead of
 * copying it, so a later removeAll clears that caller's list.
 */
package com.qt.qtmc.mbo.XExpandableListView;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MonthAdapter extends BaseExpandableListAdapter {

	Context parentContext;
	List<MonthNode> monthNodes = new ArrayList<MonthNode>();
	private GetChildView getChildView;

	public MonthAdapter(Context mContext) {
		parentContext = mContext;
	}

	public List<MonthNode> getTreeNode() {
		return monthNodes;
	}

	public void updateTreeNode(List<MonthNode> nodes) {
		monthNodes = nodes;
	}

	public void removeAll() {
		monthNodes.clear();
	}

	public Object getChild(int groupPosition, int childPosition) {
		return monthNodes.get(groupPosition).childs.get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Raw pixel values: group text is indented twice PaddingLeft, YearAdapter indents each nested
	 * list by it once and uses ItemHeight as a collapsed nested list's height.
	 */
	public static final int PaddingLeft = 38;
	public static final int ItemHeight = 70;

	/**
	 * AbsListView.LayoutParams is used because list children need that type; the row spans the
	 * width at a fixed ItemHeight, with text vertically centered and left-aligned.
	 */
	public static TextView getTextView(Context context) {
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ItemHeight);
		TextView textView = new TextView(context);
		textView.setLayoutParams(lp);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		return textView;
	}

	// layout resource inflated for every child row
	public static int ChildView;

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused; with a null root,
		// the layout's own root layout params are not applied.
		View view = LayoutInflater.from(parentContext).inflate(ChildView, null);
		Map<String, String> map = monthNodes.get(groupPosition).childs.get(childPosition);
		// Throws NullPointerException if setChildView was never called.
		getChildView.getView(view, map);
		return view;
	}

	public int getChildrenCount(int groupPosition) {
		return monthNodes.get(groupPosition).childs.size();
	}

	public Object getGroup(int groupPosition) {

		return monthNodes.get(groupPosition).month;
	}

	public int getGroupCount() {

		return monthNodes.size();

	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView textView = getTextView(parentContext);
		// getGroup returns the month string, so a MonthNode with a null month makes toString throw
		// here.
		textView.setText(getGroup(groupPosition).toString());
		textView.setPadding(PaddingLeft * 2, 0, 0, 0);
		textView.setTextColor(Color.rgb(0, 50, 136));
		return textView;
	}

	public boolean hasStableIds() {

		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * One group: the month label and its child rows, each a key/value map handed unchanged to the
	 * callback.
	 */
	public static class MonthNode {
		public String month;

		public List<Map<String, String>> childs = new ArrayList<Map<String, String>>();
	}

	public interface GetChildView {
		public void getView(View view, Map<String, String> map);
	}

	public void setChildView(GetChildView getChildView) {
		this.getChildView = getChildView;
	}
}
