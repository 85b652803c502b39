/*
 * Robolectric tests of logging in and checking in that talk over HTTP to a CompanyServer, which is
 * started before and stopped after each test. The login helper fills the phone and password fields
 * and clicks login. Answers come back later, so tests wait with Jobs.waitFor before checking
 * started activities, toasts, ini values and LocationApplication fields.
 */
package com.veldeno.tqdwnew;

import static com.veldeno.tqdwnew.Jobs.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, auto log-in, the check-in list and checking in, against the company server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginCheckInTest {
	@Before
	public void start() throws Exception {
		Jobs.startServer();
		Jobs.deviceId();
	}

	@After
	public void stop() {
		Jobs.server.stop();
	}

	private static Activity login(String phone, String password) {
		Activity login = Robolectric.buildActivity(loginform.class).setup().get();
		((EditText) login.findViewById(R.id.usernum)).setText(phone);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginbtn).performClick();
		return login;
	}

	@Test
	public void rightPasswordSavesCredentialsAndOpensMenu() throws Exception {
		Activity login = login("13800000001", "123456");
		Jobs.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("13800000001", mylib.getini(app(), "usernum"));
		assertEquals("123456", mylib.getini(app(), "password"));
		assertEquals("10001", app().usernum);
		assertEquals("1", app().dwmode);
		assertEquals("张伟", app().username);
		assertEquals("2.0.1", app().ver);
		assertEquals("13800000001", app().tel);
		// Only the length of sid is checked: 32 characters.
		assertEquals(32, app().sid.length());

		// Blanking the saved phone number stops the next login screen from logging in by itself
		// with the saved credentials.
		mylib.setini(app(), "usernum", "");
		// Employee 10003's password holds &, + and a space, which must reach the server intact for
		// this login to succeed.
		Activity reserved = login("13800000003", "p&ss w+rd");
		Jobs.waitFor(() -> shadowOf(reserved).peekNextStartedActivity() != null);
		assertEquals("10003", app().usernum);
	}

	@Test
	public void refusalsShowTheirReason() throws Exception {
		login("13800000001", "wrong");
		Jobs.waitFor(() -> "员工手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login leaves no saved credentials.
		assertEquals("", mylib.getini(app(), "usernum"));

		// Clearing dialogs lets the next check prove that an empty password sends nothing: no
		// progress dialog is shown, and the toast is checked with no wait.
		ShadowDialog.reset();
		login("13800000001", "");
		assertEquals("员工手机号和密码不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// With the server stopped the request fails, and the server is restarted, with a new
		// uploads folder, before the next logins.
		Jobs.server.stop();
		login("13800000001", "123456");
		Jobs.waitFor(() -> "网络通讯失败".equals(ShadowToast.getTextOfLatestToast()));
		Jobs.startServer();

		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		login("13800000001", "123456");
		assertEquals("取设备串号错误", ShadowToast.getTextOfLatestToast());
		// Cleared so the next assertion cannot pass on the previous toast.
		ShadowToast.reset();

		// Without the permission, reading the id fails, and login refuses with the same message as
		// for a missing id.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		login("13800000001", "123456");
		assertEquals("取设备串号错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedCredentialsLogInWithoutAClick() throws Exception {
		mylib.setini(app(), "usernum", "13800000002");
		mylib.setini(app(), "password", "654321");
		Activity login = Robolectric.buildActivity(loginform.class).setup().get();
		// No click: stored credentials alone start the login when the screen is set up.
		Jobs.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("10002", app().usernum);
	}

	private static ActivityController<qdlistform> list() throws Exception {
		ActivityController<qdlistform> list = Robolectric.buildActivity(qdlistform.class).setup();
		ListView view = list.get().findViewById(R.id.LV_calllog);
		// Two rows are the tasks loaded from the server, and waitFor fails if the list never
		// reaches that count.
		Jobs.waitFor(() -> view.getAdapter().getCount() == 2);
		return list;
	}

	private static Object img(ActivityController<qdlistform> list, int i) {
		// Each row is a map whose img entry holds the row icon's drawable id.
		return ((Map<?, ?>) ((ListView) list.get().findViewById(R.id.LV_calllog)).getAdapter().getItem(i)).get("img");
	}

	@Test
	public void listShowsTasksAndTapOpensCheckIn() throws Exception {
		Jobs.loggedIn("10001", "1");
		// A request is sent straight to the server with mylib.HttpGet before the list loads, and
		// its answer must start with OK.
		assertTrue(mylib.HttpGet(app().getString(R.string.serverip) + "?cmd=2&fun=3&p1=10001&p2=1&p3=1&p4=&p5=&p6=1&p7=61&p8=2").startsWith("OK"));
		ActivityController<qdlistform> list = list();
		assertEquals(R.drawable.qd0, img(list, 0));
		assertEquals(R.drawable.qd1, img(list, 1));

		ListView view = list.get().findViewById(R.id.LV_calllog);
		shadowOf(view).performItemClick(0);
		Intent qd = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(fun_qd_Activity.class.getName(), qd.getComponent().getClassName());
		assertEquals("3", qd.getStringExtra("cmd"));
		assertEquals("1", qd.getStringExtra("qdid"));
		assertEquals("早会签到", qd.getStringExtra("qdname"));
		assertEquals("签到时间: 08:00-09:00", qd.getStringExtra("qdtime"));
	}

	@Test
	public void checkInShowsServerClockAndMarksTaskDone() throws Exception {
		Jobs.loggedIn("10001", "1");
		ActivityController<qdlistform> list = list();
		shadowOf((ListView) list.get().findViewById(R.id.LV_calllog)).performItemClick(0);
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		// The list is paused as it would be behind the new screen, so the later resume can refresh
		// it.
		list.pause();
		ActivityController<fun_qd_Activity> qd = Robolectric.buildActivity(fun_qd_Activity.class, intent).setup();
		TextView clock = qd.get().findViewById(R.id.timetext);
		Jobs.waitFor(() -> {
			// Each round moves the looper clock one second, so the check-in screen's timer can run
			// and fill in the time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return clock.getText().length() > 0;
		});
		SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
		long before = hms.parse(clock.getText().toString()).getTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The two times are compared modulo one day so midnight does not break the check: 23:59:59
		// then 00:00:00 gives (0 − 86399000 + 86400000) % 86400000 = 1000.
		assertEquals(1000, (hms.parse(clock.getText().toString()).getTime() - before + 86400000) % 86400000);

		qd.get().findViewById(R.id.picuploadButton).performClick();
		assertEquals("请先拍照再上传", Jobs.dialogText());

		Jobs.takePhoto(qd.get());
		Jobs.fix(LocationManager.GPS_PROVIDER, 116.397, 39.909);
		qd.get().findViewById(R.id.picuploadButton).performClick();
		Jobs.waitFor(() -> Jobs.dialogText().equals("签到成功"));
		Properties r = Jobs.record(1);
		assertEquals("3", r.getProperty("fun"));
		assertEquals("1", r.getProperty("qdid"));
		assertEquals("record-1.jpg", r.getProperty("photo"));

		qd.pause().stop().destroy();
		// Destroying the screen must remove its pending clock callback.
		assertFalse(qd.get().timerhandler.hasCallbacks(qd.get().runnable));
		list.resume();
		// The list shows the check-in right after resume, with no wait: the first row now has qd1
		// and the second qd0.
		assertEquals(R.drawable.qd1, img(list, 0));
		assertEquals(R.drawable.qd0, img(list, 1));
	}
}
