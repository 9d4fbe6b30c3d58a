package com.qt.qtmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Each resource the packaged apk holds has the id that the committed R.java gives it. */
@RunWith(AppTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void packagedIdsMatchRJava() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			if (type == R.styleable.class) {
				continue;
			}
			for (Field f : type.getFields()) {
				int packaged = res.getIdentifier(f.getName(), type.getSimpleName(), "com.qt.qtmc");
				if (packaged != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), packaged);
					found++;
				}
			}
		}
		assertTrue(found > 0);
	}
}
