/*
 * Reuses CrmLianxirenAdapter unchanged under another name; the constructor only passes the context
 * and list on.
 */
package com.qt.qtmc.crm;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 分组联系人列表的适配器：与CrmLianxirenAdapter同一布局(crm_group_item)、同样的键
 */
public class CrmGroupAdapter extends CrmLianxirenAdapter {

	public CrmGroupAdapter(Context context, List<Map<String, String>> lists) {
		super(context, lists);
	}
}
