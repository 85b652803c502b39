/*
 * Runs one field-report screen whose mode comes from the "cmd" extra: location ("0"), photo ("1"),
 * log text ("2") or check-in ("3"). The location client lives on the shared application object:
 * onResume configures and starts it, onPause stops it, and the latest fix is read from that
 * object's fields. A photo taken through the camera is resized in onActivityResult into picdata,
 * and picok is set. The upload button checks the rules for the current mode, then sends a GET, or
 * a POST with the photo, on a worker thread. The thread stores the reply in info and signals the
 * handler, which shows it on the UI thread.
 */
package com.veldeno.tqdwnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.File;
import java.net.URLEncoder;

public class fun_wz_Activity extends Activity {
	private LocationClient mLocationClient = null;
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String tempcoor = "bd09ll";
	private TextView LocationResult;
	private ProgressDialog progressDialog;
	private String usernum;
	private String x;
	private String y;
	private String dwjd;
	private String addr;
	private String logtext;
	private Handler handler;
	private String dwtype;
	ImageView titleimg;
	private String SDCARD_ROOT_PATH=Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	private Bitmap picdata;
	private Boolean picok=false;
	private String info="";
	private EditText logedit;
	private String cmd="2";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Replaces the field initializer so temp1.bmp and temp2.bmp live in the app's external
		// cache directory; this must happen before any listener builds a path.
		SDCARD_ROOT_PATH=this.getExternalCacheDir()+"/";
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fun_wz);
		// The client is owned by the application, so this activity only sets its options, starts
		// it and stops it; the text view is handed over so results can be written into it.
		mLocationClient = ((LocationApplication) getApplication()).mLocationClient;
		LocationResult = (TextView) findViewById(R.id.textView1);
		((LocationApplication) getApplication()).mLocationResult = LocationResult;
		LocationResult.setOnClickListener(openwz);
		usernum = ((LocationApplication) getApplication()).usernum;
		titleimg=(ImageView)findViewById(R.id.imageView1);
		Bundle extras = getIntent().getExtras();
        // The "cmd" extra is a precondition: with no extras bundle or no key, the equals calls
        // below throw.
        cmd= extras.getString("cmd");
        ((LocationApplication) getApplication()).cmd=cmd;
        if(cmd.equals("0")){
        	this.setTitle("图强定位-位置");
        	titleimg.setImageDrawable(getResources().getDrawable(R.drawable.funtitle0));
        }
        if(cmd.equals("1")){
        	this.setTitle("图强定位-图片");
        	titleimg.setImageDrawable(getResources().getDrawable(R.drawable.funtitle1));
        }
        if(cmd.equals("2")){
        	this.setTitle("图强定位-日志");
        	titleimg.setImageDrawable(getResources().getDrawable(R.drawable.funtitle2));
        }
        if(cmd.equals("3")){
        	this.setTitle("图强定位-签到");
        	titleimg.setImageDrawable(getResources().getDrawable(R.drawable.funtitle3));
        }
		pic=(ImageView) this.findViewById(R.id.picView);
		pic.setOnClickListener(openpic);
		Button picbutton=(Button) this.findViewById(R.id.picButton);
		picbutton.setOnClickListener(getpic);
		logedit=(EditText)this.findViewById(R.id.logEdit);
		Button picuploadbutton=(Button) this.findViewById(R.id.picuploadButton);
		picuploadbutton.setOnClickListener(uploadpic);
		// The handler is created on the UI thread, so the messages that the upload thread sends
		// run showinfo there.
		inithandler();
	}

	/**
	 * Returns at once whether the GPS provider is enabled, without waiting for the dialog; request
	 * code 0 is not handled in onActivityResult.
	 */
	private Boolean initGPS() {
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		Boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (gpsEnabled == false) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("公司要求GPS定位，您还没有打开GPS，现在去打开GPS ?");
			dialog.setPositiveButton("去打开GPS", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
				}
			});
			dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			dialog.show();
		}
		return gpsEnabled;
	}

	private void inithandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// All three codes only display info, which the upload thread sets before sending:
				// 2000 for success, 2001 for a failure reply and 2002 for an exception.
				case 2000:
					showinfo(info);
					break;
				case 2001:
					showinfo(info);
					break;
				case 2002:
					showinfo(info);
					break;
				}
			}
		};
	}

	// 拍照
	private ImageView pic;
	/**
	 * A usernum shorter than 4 characters counts as missing; the camera writes straight to
	 * temp1.bmp, and request code 1 links this capture to onActivityResult.
	 */
	private View.OnClickListener getpic = new View.OnClickListener() {
		public void onClick(View v) {
			if (usernum == null || usernum.length() < 4) {
				showinfo("用户编号为空，请查看“使用帮助”");
				return;
			}
			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SDCARD_ROOT_PATH, "temp1.bmp")));
				startActivityForResult(intent, 1);
			} catch (Exception ex) {
				showinfo("启动拍照程序出错.");
			}

		}
	};
	// 打开图像
	private View.OnClickListener openpic = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// Does nothing until a photo exists; picdata is re-saved to temp2.bmp and opened
				// in an external image viewer, and any error is dropped silently.
				if (picdata != null) {
					mylib.saveMyBitmap(picdata, SDCARD_ROOT_PATH + "temp2.bmp");
					File file = new File(SDCARD_ROOT_PATH + "temp2.bmp");
					if ((file != null) && (file.isFile())) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						Uri uri = Uri.fromFile(file);
						intent.setDataAndType(uri, "image/*");
						startActivity(intent);
					}
				}
			} catch (Exception ex) {
			}
		}
	};
	// 打开位置
	private View.OnClickListener openwz = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				x = String.valueOf(((LocationApplication) getApplication()).dwx);
				y = String.valueOf(((LocationApplication) getApplication()).dwy);
				// A short coordinate string skips the map; for example, "0.0" has length 3, so no
				// page opens. The Baidu marker URL uses the same bd09ll coordinate type that the
				// client is set to.
				if (x.length() > 5) {
					String geturl = "http://api.map.baidu.com/marker?location=" + x + "," + y + "&title=当前位置&output=html&coord_type="+tempcoor+"&content=";
					Bundle bundle = new Bundle();
					bundle.putString("title", "图强外勤-当前位置");
					bundle.putString("url", geturl);
					Intent intent = new Intent(fun_wz_Activity.this, helpform.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			} catch (Exception ex) {
			}
		}
	};
	// 上传
	private View.OnClickListener uploadpic = new View.OnClickListener() {
		public void onClick(View v) {
			if (usernum == null || usernum.length() < 4) {
				showinfo("用户编号为空，请查看“使用帮助”");
				return;
			}
			// Snapshots the application's location values into fields that the worker thread reads
			// later.
			x = String.valueOf(((LocationApplication) getApplication()).dwx);
			y = String.valueOf(((LocationApplication) getApplication()).dwy);
			dwjd = String.valueOf(((LocationApplication) getApplication()).dwjd);
			dwtype = String.valueOf(((LocationApplication) getApplication()).dwtype);
			String dwmode = ((LocationApplication) getApplication()).dwmode;
			addr = ((LocationApplication) getApplication()).dwaddr;
			logtext=logedit.getText().toString();
			// 判断定位是不是GPS
			
			if(cmd.equals("0")){
			String tempdw = "";
			if (dwtype.equals("61")) tempdw = "1";
			if (dwtype.equals("161")) tempdw = "2";
			if (!tempdw.equals(dwmode)&&!dwtype.equals("61")) {
				if (initGPS()) {
					showinfo("公司要求GPS定位，请在室外打开手机GPS进行定位。如果您已在室外打开GPS，请等待“本机当前定位模式”显示为“GPS定位”时上传位置。 ");
				}
				return;
				}
			}
			// Modes 1 and 3 need a photo, and mode 2 needs at least 5 characters of log text; all
			// three also need dwtype 61 or 161.
			if(cmd.equals("1")){
				if(!picok){showinfo("请先拍照再上传");return;}
				if(!dwtype.equals("61")&&!dwtype.equals("161")){showinfo("不能上传数据：没有位置数据");return;}
				}
			if(cmd.equals("2")){
				if(logtext.length()<5){showinfo("不能上传数据：日志必须在于5个字");return;}
				if(!dwtype.equals("61")&&!dwtype.equals("161")){showinfo("不能上传数据：没有位置数据");return;}
				}
			if(cmd.equals("3")){
				if(!picok){showinfo("请先拍照再上传");return;}
				if(!dwtype.equals("61")&&!dwtype.equals("161")){showinfo("不能上传数据：没有位置数据");return;}
				}
			
			// If encoding throws, addr and logtext stay unencoded.
			try{
				addr = URLEncoder.encode(addr, "utf-8");
				logtext=URLEncoder.encode(logtext, "utf-8");
			}catch(Exception ex){}
			
			// The dialog cannot be cancelled; it closes in the thread's finally block or in
			// showinfo.
			progressDialog = ProgressDialog.show(fun_wz_Activity.this, "上传位置", "正在上传位置，请稍候...", true, false);
			new Thread() {
				@Override
				public void run() {
					try {
						// fun carries the mode, and p1 to p7 carry usernum, x, y, log, address,
						// dwjd and dwtype; only p4 and p5 were encoded above.
						String geturl = getString(R.string.serverip) + "?cmd=2&fun="+cmd+"&p1=" + usernum + "&p2=" + x + "&p3=" + y + "&p4="+logtext+"&p5="+addr+"&p6="+dwjd+"&p7="+dwtype;
						String str = "";
						// Without a photo the request is a plain GET. With one, picdata is
						// rewritten to temp2.bmp and posted as a file.
						if (!picok){
							str=mylib.HttpGet(geturl);
						}else{
							mylib.saveMyBitmap(picdata, SDCARD_ROOT_PATH + "temp2.bmp");
							str = mylib.HttpPost(geturl, SDCARD_ROOT_PATH + "temp2.bmp",usernum);
							info=str;
						}
						// Success means "OK" appears anywhere in the reply; the first two
						// characters are dropped for display, for example "OKdone" becomes "done".
						// Clearing picok forces a new photo before the next photo upload.
						if (str.indexOf("OK") >= 0) {
							info=str.substring(2);
							handler.sendEmptyMessage(2000);
							picok=false;
						} else {
							// An empty reply is reported as a network failure.
							if(str.equals("")) info="网络通讯失败"; else info=str;
							handler.sendEmptyMessage(2001);
						}
					} catch (Exception ex) {
						info = "上传出错:" + ex.getMessage();
						handler.sendEmptyMessage(2002);
						ex.printStackTrace();
					} finally {
						progressDialog.dismiss();
					}
				}
			}.start();

		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the camera request from getpic counts. A null picdata is treated as failure;
		// otherwise the preview is shown and picok enables the photo modes.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			try {
				
					picdata=null;
	                picdata = mylib.ResizeBitmap(SDCARD_ROOT_PATH + "temp1.bmp", SDCARD_ROOT_PATH + "temp2.bmp");
					if (picdata==null){
						showinfo("生成照片文件出错，请检查SD卡是否有效.");
					}
					else{
					pic.setImageBitmap(picdata);
					picok=true;
					}
			} catch (Exception ex) {
				showinfo("生成照片文件出错，请检查SD卡是否有效.");
				}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		// Stopping here and restarting in onResume means location updates run only while this
		// screen is visible.
		this.mLocationClient.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		InitLocation();
		super.onResume();
	}
	private void showinfo(String flog) {
		// Closes any open progress dialog first, so the message is not hidden behind it.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		new AlertDialog.Builder(this).setTitle("提示信息").setMessage("\n" + flog + "\n").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		})
				.show();
	}
	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		// dwmode "1" restricts the client to device sensors; anything else uses high accuracy. The
		// scan span of 5000 ms asks for a fix every five seconds, and the address is requested
		// along with it.
		if (((LocationApplication) getApplication()).dwmode.equals("1"))
			option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
		else
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType(tempcoor);
		option.setScanSpan(5000);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

}
