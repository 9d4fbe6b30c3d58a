package com.qt.qtmc;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix (robolectric.properties): an activity started inside another (ActivityGroup, TabActivity) goes
 * through ActivityThread.startActivityNow, whose SDK-sandbox check needs a system context and package
 * manager call that Robolectric lacks. No app here is an SDK sandbox, so the check answers false.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
