/*
 * Robolectric tests of the photo, position, picture and log screens against a CompanyServer that
 * is started before and stopped after each test. Each screen is opened with its cmd extra and a
 * logged-in employee. It gets a fix through Jobs.fix and, for pictures, a photo through
 * Jobs.takePhoto. upload clicks picuploadButton. Refusals show their dialog at once, while
 * successful uploads are waited for and then checked in the record files the server wrote.
 */
package com.veldeno.tqdwnew;

import static com.veldeno.tqdwnew.Jobs.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The photo, and the position, picture and log uploads, against the company server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
	@Before
	public void start() throws Exception {
		Jobs.startServer();
	}

	@After
	public void stop() {
		Jobs.server.stop();
	}

	private static <T extends Activity> T open(Class<T> form, String cmd) {
		return Robolectric.buildActivity(form, new Intent().putExtra("cmd", cmd)).setup().get();
	}

	private static void upload(Activity a) {
		a.findViewById(R.id.picuploadButton).performClick();
	}

	@Test
	public void photoIsResizedShownAndOpensInViewer() throws Exception {
		Jobs.loggedIn("10001", "1");
		fun_pic_Activity pic = open(fun_pic_Activity.class, "1");
		Intent camera = Jobs.takePhoto(pic);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File temp1 = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The camera is told to write temp1.bmp in the external cache folder, and the screen keeps
		// an 800-pixel-wide copy there as temp2.bmp.
		assertEquals(new File(pic.getExternalCacheDir(), "temp1.bmp"), temp1);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File(pic.getExternalCacheDir(), "temp2.bmp").getPath(), o);
		assertEquals(800, o.outWidth);
		ImageView view = pic.findViewById(R.id.picView);
		// The 2000-pixel-wide photo is shown at 800 pixels wide.
		assertEquals(800, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

		view.performClick();
		Intent viewer = shadowOf(pic).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// Tapping the picture asks for any viewer of an image type.
		assertEquals("image/*", viewer.getType());
	}

	@Test
	public void cameraWithoutFileShowsError() {
		Jobs.loggedIn("10001", "1");
		fun_pic_Activity pic = open(fun_pic_Activity.class, "1");
		pic.findViewById(R.id.picButton).performClick();
		// The camera reports RESULT_OK but no file was written, so the screen must show its
		// SD-card error.
		shadowOf(pic).receiveResult(shadowOf(pic).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("生成照片文件出错，请检查SD卡是否有效.", Jobs.dialogText());
	}

	@Test
	public void positionGoesUpWhenFixMatchesEmployeeMode() throws Exception {
		Jobs.loggedIn("10002", "2");
		Activity wz = open(fun_wz_Activity.class, "0");
		// Employee 10002 is in dwmode "2", so a network fix is accepted for upload.
		Jobs.fix(LocationManager.NETWORK_PROVIDER, 116.397, 39.909);
		upload(wz);
		assertEquals("位置上传成功", Jobs.waitForDialog());
		Properties r = Jobs.record(1);
		assertEquals("0", r.getProperty("fun"));
		assertEquals("10002", r.getProperty("usernum"));
		// Coordinates are stored as typed, and the float accuracy 12f arrives as "12.0".
		assertEquals("116.397", r.getProperty("x"));
		assertEquals("39.909", r.getProperty("y"));
		assertEquals("161", r.getProperty("loctype"));
		assertEquals("12.0", r.getProperty("accuracy"));
	}

	@Test
	public void gpsEmployeeWithNetworkFixIsAskedForGps() throws Exception {
		Jobs.loggedIn("10001", "1");
		Activity wz = open(fun_wz_Activity.class, "0");
		// The fields are set without a fix: type 161 is a network fix for an employee whose mode
		// asks for GPS.
		app().dwtype = 161;
		app().dwx = 116.397;
		upload(wz);
		assertTrue(Jobs.dialogText().startsWith("公司要求GPS定位"));
		// Gives any upload that was sent anyway time to reach the server before checking that none
		// was stored.
		Thread.sleep(200);
		assertNull(Jobs.record(1));
	}

	@Test
	public void pictureIsPostedAndStoredAsJpeg() throws Exception {
		Jobs.loggedIn("10001", "1");
		fun_pic_Activity pic = open(fun_pic_Activity.class, "1");
		Jobs.takePhoto(pic);
		upload(pic);
		// No fix has arrived yet, so the picture upload is refused at once.
		assertEquals("不能上传数据：没有位置数据", Jobs.dialogText());

		Jobs.fix(LocationManager.GPS_PROVIDER, 116.397, 39.909);
		upload(pic);
		Jobs.waitFor(() -> Jobs.dialogText().equals("图片上传成功"));
		Properties r = Jobs.record(1);
		assertEquals("1", r.getProperty("fun"));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// The stored file's name comes from the record's photo entry, and the file is read from
		// the uploads folder.
		BitmapFactory.decodeFile(new File(Jobs.uploads, r.getProperty("photo")).getPath(), o);
		assertEquals("image/jpeg", o.outMimeType);
		assertEquals(800, o.outWidth);
	}

	@Test
	public void logIsStoredAsTyped() throws Exception {
		Jobs.loggedIn("10001", "1");
		Activity rz = open(fun_rz_Activity.class, "2");
		EditText log = rz.findViewById(R.id.logEdit);
		Jobs.fix(LocationManager.GPS_PROVIDER, 116.397, 39.909);
		log.setText("拜访客户");
		upload(rz);
		// The four-character log is refused at once.
		assertEquals("不能上传数据：日志必须在于5个字", Jobs.dialogText());

		log.setText("今天拜访了 3 家客户 & 签单");
		upload(rz);
		Jobs.waitFor(() -> Jobs.dialogText().equals("日志上传成功"));
		// Spaces, digits and & must arrive unchanged in the stored log.
		assertEquals("今天拜访了 3 家客户 & 签单", Jobs.record(1).getProperty("log"));
	}

	@Test
	public void stoppedServerShowsNetworkFailure() throws Exception {
		Jobs.loggedIn("10001", "1");
		Activity rz = open(fun_rz_Activity.class, "2");
		Jobs.fix(LocationManager.GPS_PROVIDER, 116.397, 39.909);
		((EditText) rz.findViewById(R.id.logEdit)).setText("今天拜访了三家客户");
		Jobs.server.stop();
		upload(rz);
		// With the server down the request fails, and the screen shows the network failure dialog.
		assertEquals("网络通讯失败", Jobs.waitForDialog());
		Jobs.startServer();
	}

	@Test
	public void tapOnLocationLineOpensMapOfTheFix() {
		Jobs.loggedIn("10002", "2");
		Activity wz = open(fun_wz_Activity.class, "0");
		wz.findViewById(R.id.textView1).performClick();
		assertNull(shadowOf(wz).getNextStartedActivity());

		Jobs.fix(LocationManager.NETWORK_PROVIDER, 116.397, 39.909);
		wz.findViewById(R.id.textView1).performClick();
		Intent map = shadowOf(wz).getNextStartedActivity();
		assertEquals(helpform.class.getName(), map.getComponent().getClassName());
		// The map address carries longitude first, then latitude, from the latest fix.
		assertTrue(map.getStringExtra("url").contains("marker?location=116.397,39.909&"));
	}
}
