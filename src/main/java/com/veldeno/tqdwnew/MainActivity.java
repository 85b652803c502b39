/*
 * Main menu: onCreate wires five tiles to open their screens. The three function screens get cmd
 * "0", "1" or "2", while the check-in list and about screens get none.
 */
package com.veldeno.tqdwnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainform);
		openform(R.id.ImageView11, fun_wz_Activity.class, "0");
		openform(R.id.ImageView22, fun_pic_Activity.class, "1");
		openform(R.id.ImageView33, fun_rz_Activity.class, "2");
		openform(R.id.ImageView44, qdlistform.class, null);
		openform(R.id.aboutTab, aboutform.class, null);
	}

	// 菜单项打开对应的功能窗口，cmd 为功能号
	private void openform(int id, final Class<?> form, final String cmd) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, form);
				// A null cmd adds no extra, so getStringExtra("cmd") on the opened screen returns
				// null.
				if (cmd != null) intent.putExtra("cmd", cmd);
				startActivity(intent);
			}
		});
	}
}
