/*
 * Robolectric tests of the screens that need no server: they build activities, click their views
 * and check the next started intent, the shared fields on LocationApplication, the ini values and
 * the visible text. Jobs.fix feeds location fixes through Android's LocationManager, and they
 * reach the app through LocationClient and the application's listener. Robolectric gives each test
 * a fresh application, so fields such as dwtype start at their defaults.
 */
package com.veldeno.tqdwnew;

import static com.veldeno.tqdwnew.Jobs.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mechat.mechatlibrary.MCClient;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Start, main menu, location fix, help desk, quick registration, about and log out. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Before
	public void device() {
		// The login and registration screens read this device id, and the registration address
		// ends with it.
		Jobs.deviceId();
	}

	@Test
	public void startShowsLoginScreenWithVersion() {
		Activity login = Robolectric.buildActivity(loginform.class).setup().get();
		assertEquals("版本:2.0", ((TextView) login.findViewById(R.id.vertext)).getText().toString());
	}

	@Test
	public void mainMenuOpensEachScreenWithItsCmd() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] ids = { R.id.ImageView11, R.id.ImageView22, R.id.ImageView33, R.id.ImageView44, R.id.aboutTab };
		Class<?>[] forms = { fun_wz_Activity.class, fun_pic_Activity.class, fun_rz_Activity.class, qdlistform.class, aboutform.class };
		// null marks the two tiles that open without a cmd extra.
		String[] cmds = { "0", "1", "2", null, null };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(forms[i].getName(), next.getComponent().getClassName());
			assertEquals(cmds[i], next.getStringExtra("cmd"));
		}
	}

	@Test
	public void eachFixFillsApplicationAndModeLine() {
		Jobs.loggedIn("10002", "2");
		Activity wz = Robolectric.buildActivity(fun_wz_Activity.class, new Intent().putExtra("cmd", "0")).setup().get();
		Address addr = new Address(Locale.CHINA);
		addr.setAddressLine(0, "北京市东城区长安街1号");
		// The address comes from the Geocoder inside the client, reached by reflection, so its
		// answer is seeded before any fix.
		Geocoder geocoder = ReflectionHelpers.getField(app().mLocationClient, "geocoder");
		shadowOf(geocoder).setFromLocation(Arrays.asList(addr));
		TextView line = wz.findViewById(R.id.textView1);

		Jobs.fix(LocationManager.GPS_PROVIDER, 116.397, 39.909);
		assertEquals(116.397, app().dwx, 1e-9);
		assertEquals(39.909, app().dwy, 1e-9);
		// 12 is the accuracy Jobs.fix sets, copied through getRadius.
		assertEquals(12f, app().dwjd, 0f);
		assertEquals(61, app().dwtype);
		assertEquals("北京市东城区长安街1号", app().dwaddr);
		assertEquals("本机当前定位模式：GPS定位\n北京市东城区长安街1号", line.getText().toString());

		Jobs.fix(LocationManager.NETWORK_PROVIDER, 116.4, 39.9);
		// A network fix overwrites the GPS one: type 161 and a network mode line.
		assertEquals(161, app().dwtype);
		assertTrue(line.getText().toString().startsWith("本机当前定位模式：网络定位"));
	}

	@Test
	public void gpsModeEmployeeGetsNoNetworkFix() {
		Jobs.loggedIn("10001", "1");
		Robolectric.buildActivity(fun_wz_Activity.class, new Intent().putExtra("cmd", "0")).setup();
		Jobs.fix(LocationManager.NETWORK_PROVIDER, 116.4, 39.9);
		// 0 is the field's default: for employee 10001 in dwmode "1" the network fix never reached
		// the listener.
		assertEquals(0, app().dwtype);
	}

	@Test
	public void helpDeskClickReachesChatStandIn() {
		// The conversation count is read before and after the help-desk click, and one click must
		// add exactly one.
		int before = MCClient.getInstance().getConversations().size();
		Activity login = Robolectric.buildActivity(loginform.class).setup().get();
		login.findViewById(R.id.kfbtn).performClick();
		assertEquals(before + 1, MCClient.getInstance().getConversations().size());
	}

	@Test
	public void registrationPageHandsAccountBackToLogin() {
		org.robolectric.android.controller.ActivityController<loginform> login = Robolectric.buildActivity(loginform.class).setup();
		login.get().findViewById(R.id.nozhtext).performClick();
		Intent reg = shadowOf(login.get()).getNextStartedActivity();
		assertTrue(reg.getStringExtra("url").endsWith("imei=860000000000001"));
		Activity help = Robolectric.buildActivity(helpform.class, reg).setup().get();
		WebView web = help.findViewById(R.id.webView1);
		assertEquals(reg.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());

		((helpform.JSInvokeClass) shadowOf(web).getJavascriptInterface("tqdw")).closeform("13800000009", "abc123");
		assertTrue(help.isFinishing());
		// The login form only shows the returned account after a pause and resume, as happens when
		// the web screen closes over it.
		login.pause().resume();
		assertEquals("13800000009", ((EditText) login.get().findViewById(R.id.usernum)).getText().toString());
		assertEquals("abc123", ((EditText) login.get().findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void aboutShowsUserAndLogOutBlanksCredentials() {
		// Saved credentials and the logged-in fields are set by hand, so the about screen has a
		// user to show and to log out.
		mylib.setini(app(), "usernum", "13800000001");
		mylib.setini(app(), "password", "123456");
		app().usernum = "10001";
		app().tel = "13800000001";
		app().username = "张伟";
		Activity about = Robolectric.buildActivity(aboutform.class).setup().get();
		assertEquals("13800000001", ((TextView) about.findViewById(R.id.zh)).getText().toString());
		assertEquals("张伟", ((TextView) about.findViewById(R.id.xm)).getText().toString());
		// ver on the application is left empty here, so the shown 2.0.1 does not come from that
		// field.
		assertEquals("2.0.1", ((TextView) about.findViewById(R.id.ver)).getText().toString());

		// Logging out must blank both saved credentials and usernum, and close the screen.
		about.findViewById(R.id.imageButton1).performClick();
		assertEquals("", mylib.getini(app(), "usernum"));
		assertEquals("", mylib.getini(app(), "password"));
		assertEquals("", app().usernum);
		assertTrue(about.isFinishing());
	}
}
