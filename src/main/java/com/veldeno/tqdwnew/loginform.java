/*
 * Handles the login screen. On create it reads the device id, restores saved credentials and, if
 * the saved user number is longer than 5 characters, logs in automatically. loginbtnclick checks
 * the input and runs userlogin on a worker thread. userlogin calls the server, and on an "OK"
 * reply saves the credentials and copies the returned comma-separated fields into the application
 * object. The handler then opens MainActivity or shows the reply as a toast. Other links open the
 * registration web page in helpform and start the online support chat.
 */
package com.veldeno.tqdwnew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mechat.mechatlibrary.MCClient;
import com.mechat.mechatlibrary.MCOnlineConfig;

public class loginform extends Activity {

	private EditText usernum, password;
	private String info;
	private ProgressDialog progressDialog;
	private Handler handler;
	private String IMEI;
	private TextView ver;
	private TextView nozh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.loginform);
		// An empty device id later blocks every login attempt.
		IMEI = mylib.getdevid(this);
		usernum = (EditText) findViewById(R.id.usernum);
		password = (EditText) findViewById(R.id.password);
		ver = (TextView) findViewById(R.id.vertext);
		nozh = (TextView) findViewById(R.id.nozhtext);

		ver.setText("版本:" + getString(R.string.ver));
		nozh.setOnClickListener(nozhopen);
		Button loginbtn = (Button) findViewById(R.id.loginbtn);
		loginbtn.setOnClickListener(onlogin);
		TextView kfbtn = (TextView) this.findViewById(R.id.kfbtn);
		kfbtn.setOnClickListener(onkf);
		initHandler();
		String u = mylib.getini(this, "usernum");
		String p = mylib.getini(this, "password");
		// For example, a saved 11-digit phone number triggers login without any tap.
		if (u.length() > 5) {
			usernum.setText(u);
			password.setText(p);
			loginbtnclick();
		}
	}

	// 快速注册代码
	private View.OnClickListener nozhopen = new View.OnClickListener() {
		public void onClick(View v) {
			// The registration page receives the device id, so it can be tied to this handset.
			String geturl = "http://reg.example/gps/reg/appreg.aspx?app=1&imei=" + mylib.getdevid(loginform.this);
			Bundle bundle = new Bundle();
			bundle.putString("title", "图强外勤-帮助");
			bundle.putString("url", geturl);
			Intent intent = new Intent(loginform.this, helpform.class);
			intent.putExtras(bundle);
			startActivity(intent);

		}
	};

	// 在线客服
	private View.OnClickListener onkf = new View.OnClickListener() {
		public void onClick(View v) {
			MCOnlineConfig onlineConfig = new MCOnlineConfig();
			MCClient.getInstance().startMCConversationActivity(onlineConfig);
		}
	};

	// 登录
	private View.OnClickListener onlogin = new View.OnClickListener() {
		public void onClick(View v) {
			loginbtnclick();
		}
	};

	/**
	 * info is written by the worker thread and read by the handler only after the 2000 message
	 * arrives.
	 */
	private void loginbtnclick() {
		if (IMEI.equals("")) {
			showinfo("取设备串号错误");
			return;
		}
		// 验证
		if (usernum.getText().length() == 0 || password.getText().length() == 0) {
			showinfo("员工手机号和密码不能为空");
			return;
		}
		// 开始登录
		progressDialog = ProgressDialog.show(loginform.this, "", "正在登录，请稍候...", true, false);
		new Thread() {
			@Override
			public void run() {
				info = userlogin();
				handler.sendEmptyMessage(2000);
			}
		}.start();
	}

	private String userlogin() {
		// Only the user number and password are URI-encoded; p4 is ver followed directly by ver2.
		String uri = getString(R.string.serverip) + "?cmd=1&p1=" + Uri.encode(usernum.getText().toString()) + "&p2=" + Uri.encode(password.getText().toString()) + "&p3=" + IMEI + "&p4=" + getString(R.string.ver) + getString(R.string.ver2);
		String Ret = mylib.HttpGet(uri);
		// A reply shorter than 2 characters means a network failure. After "OK" the reply must
		// hold at least six fields, for example "OK1001,2,s1,0,name,5", which map to usernum,
		// dwmode, sid, msgcount, username and ver. tel takes the typed user number instead.
		if (Ret.length() < 2) info = "网络通讯失败"; else {
			if (Ret.substring(0, 2).equals("OK")) {
				mylib.setini(this, "usernum", usernum.getText().toString());
				mylib.setini(this, "password", password.getText().toString());
				String[] userinfo = Ret.substring(2).split(",");
				((LocationApplication) loginform.this.getApplication()).usernum = userinfo[0];
				((LocationApplication) loginform.this.getApplication()).dwmode = userinfo[1];
				((LocationApplication) loginform.this.getApplication()).sid = userinfo[2];
				((LocationApplication) loginform.this.getApplication()).msgcount = userinfo[3];
				((LocationApplication) loginform.this.getApplication()).username = userinfo[4];
				((LocationApplication) loginform.this.getApplication()).ver = userinfo[5];
				((LocationApplication) loginform.this.getApplication()).tel = usernum.getText().toString();
				info = "登录成功";
			}// endofif
			else
				info = Ret;
		}
		return info;
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 2000:
						// Success is recognised only by the exact string that userlogin sets; any
						// other text is a server message or failure text and is shown as a toast.
						if (info.equals("登录成功")) {
							loginform.this.startActivity(new Intent(loginform.this, MainActivity.class));
							loginform.this.finish();
						} else
							showinfo(info);
						break;
				}
			}
		};
	}

	private void showinfo(String flog) {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		Toast.makeText(loginform.this, flog, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {
		// Credentials left in tempyg and tempmm on the application replace the fields when tempyg
		// is longer than 3 characters; this runs after onCreate, so an auto-login has already
		// started with the saved values.
		String mm = ((LocationApplication) loginform.this.getApplication()).tempmm;
		String zh = ((LocationApplication) loginform.this.getApplication()).tempyg;
		if (zh.length() > 3) {
			usernum.setText(zh);
			password.setText(mm);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
