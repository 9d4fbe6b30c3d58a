package com.qt.qtmc;

import android.app.Activity;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host fix (robolectric.properties): Robolectric answers getParent() from its own field, so an activity
 * that an ActivityGroup starts (whose parent the framework's attach sets) would see none. Falls back to
 * the parent the framework set.
 */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {
	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		try {
			Field f = Activity.class.getDeclaredField("mParent");
			f.setAccessible(true);
			return parent != null ? parent : (Activity) f.get(real);
		} catch (ReflectiveOperationException e) {
			return parent;
		}
	}
}
