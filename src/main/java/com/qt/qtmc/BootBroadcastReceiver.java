/*
 * On each broadcast it receives, starts the getMessageServices service with an explicit Intent;
 * the receiver never looks at the intent's action.
 */
package com.qt.qtmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qt.qtmc.services.getMessageServices;

public class BootBroadcastReceiver extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)//覆写BroadcastReceiver的onReceive()方法
    {
        Intent serviceIntent = new Intent(context, getMessageServices.class);//指定getMessageServices启动
        context.startService(serviceIntent);//启动getMessageServices
    }
}
