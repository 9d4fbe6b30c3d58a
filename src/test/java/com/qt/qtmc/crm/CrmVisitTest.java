/*
 * Logs a visit from a customer's detail page with a photo picked from the gallery, then reopens
 * the visit for editing. The gallery is simulated: the picker intent is checked, a few bytes are
 * written to a file in the app's files directory, and a content provider registered under the
 * media authority answers queries with that file's path, so the form can resolve the picked URI to
 * a real file. After saving, the visit is read back through a signed list call and the stored
 * image bytes are compared with the written ones. The edit must then add a summary while keeping
 * the contact and the image.
 */
package com.qt.qtmc.crm;

import static com.qt.qtmc.crm.CrmTests.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.crm.add.AddCrmBaiFang;
import com.qt.qtmc.crm.detail.DetailCrmCustomer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class CrmVisitTest {

	/** Job 11: a visit logged from the customer's page with a photo from the gallery, then edited. */
	@Test
	public void visitWithPhotoLoggedAndEdited() throws Exception {
		logIn();
		call("index/addcustom", "customname", "拜访客户", "tel", "1", "address", "合肥", "state", "2");
		String id = call("index/cause").getJSONArray("result").getJSONObject(0).getString("QT_ID");
		DetailCrmCustomer detail = Robolectric.buildActivity(DetailCrmCustomer.class,
				new Intent().putExtra("customerid", id).putExtra("customername", "拜访客户")).setup().get();
		detail.addExchange(null);
		// The test waits until the detail page has queued a started activity, and only then takes
		// it as the visit form.
		until(() -> shadowOf(detail).peekNextStartedActivity() != null);
		AddCrmBaiFang form = next(detail, AddCrmBaiFang.class);
		((EditText) form.findViewById(R.id.visit_form_name)).setText("现场勘察");
		((EditText) form.findViewById(R.id.visit_form_data)).setText("2026-07-01");
		((EditText) form.findViewById(R.id.visit_form_contect)).setText("钱九");

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		form.addimg(null);
		// Within the image dialog, share_getimg_old is the gallery choice, and the intent it
		// starts must ask for content.
		ShadowDialog.getLatestDialog().findViewById(R.id.share_getimg_old).performClick();
		Intent gallery = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		byte[] photo = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		File file = new File(form.getFilesDir(), "IMG_0001.jpg");
		Files.write(file.toPath(), photo);
		// Ignores the URI and selection and returns one row holding the file path, so the column
		// list the caller passes must have exactly one entry.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() { // the gallery's one photo
			public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(columns);
				c.addRow(new Object[] { file.getPath() });
				return c;
			}
			public boolean onCreate() { return true; }
			public String getType(Uri u) { return "image/jpeg"; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		Uri picked = Uri.parse("content://media/external/images/media/1");
		// Feeds back the picker result as if the gallery had returned the content URI, which the
		// form resolves through the provider above.
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		form.yes(null);
		until(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The first visit listed for this customer is taken to be the one just saved.
		JSONObject visit = call("index/listvisit", "customid", id).getJSONArray("result").getJSONObject(0);
		assertEquals("现场勘察", visit.getString("QT_TITLE"));
		// The uploaded file is looked up in the backend store under the visit's QT_IMAGE key and
		// must hold exactly the bytes written above.
		assertArrayEquals(photo, Backend.store().files.get(visit.getString("QT_IMAGE")));

		Intent edit = new Intent().putExtra("id", id).putExtra("name", "拜访客户").putExtra("type", "edit")
				.putExtra("baifangid", visit.getString("QT_ID"));
		AddCrmBaiFang editing = Robolectric.buildActivity(AddCrmBaiFang.class, edit).setup().get();
		// The edit form loads the visit after setup, so the test waits for the contact field to
		// fill before typing; otherwise the load could overwrite the summary.
		until(() -> text(editing, R.id.visit_form_contect).equals("钱九"));
		((EditText) editing.findViewById(R.id.visit_form_zongjie)).setText("需二次拜访");
		editing.yes(null);
		until(editing::isFinishing);
		JSONObject saved = call("index/listvisit", "customid", id).getJSONArray("result").getJSONObject(0);
		assertEquals("需二次拜访", saved.getString("QT_SUMMARY"));
		assertEquals("钱九", saved.getString("QT_CONTACT"));
		// Saving the edit without picking a photo must keep the same image reference.
		assertEquals(visit.getString("QT_IMAGE"), saved.getString("QT_IMAGE"));
	}
}
