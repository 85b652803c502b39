/*
 * Holds the logged-in employee's details and the latest location fix as public fields on the
 * single Application object, which every screen reads and writes. onCreate makes one
 * LocationClient and registers one listener. Each fix that listener receives overwrites the five
 * dw fields. If a screen has set mLocationResult, the listener also rewrites that view's mode and
 * address line.
 */
package com.veldeno.tqdwnew;

import android.app.Application;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationFix;
import com.baidu.location.LocationFixListener;

public class LocationApplication extends Application {
	// 登录后的员工信息
	public String usernum = "", dwmode = "", sid = "", msgcount = "", username = "", ver = "", tel = "";
	// 快速注册返回的账号、完成签到的qdid、当前功能
	public String tempyg = "", tempmm = "", qdid_ok = "", cmd = "";
	// 最近一次定位: 经度、纬度、精度、定位类型(61 GPS, 161 网络)、地址
	public double dwx, dwy;
	public float dwjd;
	/**
	 * Stays 0 until the first fix arrives.
	 */
	public int dwtype;
	public String dwaddr = "";
	public LocationClient mLocationClient;
	public TextView mLocationResult;

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationClient = new LocationClient(this.getApplicationContext());
		mLocationClient.registerLocationListener(new MyLocationListener());
	}

	public class MyLocationListener implements LocationFixListener {
		@Override
		public void onReceiveLocation(LocationFix location) {
			dwx = location.getLongitude();
			dwy = location.getLatitude();
			dwjd = location.getRadius();
			dwtype = location.getLocType();
			dwaddr = location.getAddrStr();
			if (mLocationResult != null) {
				// Any type other than LocationFix.GPS, for example 161, is labelled as network
				// location.
				String mode = dwtype == LocationFix.GPS ? "GPS定位" : "网络定位";
				mLocationResult.setText("本机当前定位模式：" + mode + "\n" + dwaddr);
			}
		}
	}
}
