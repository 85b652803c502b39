/*
 * Check-in screen that shows the task from the launching intent and a clock kept from server time,
 * and lets the user take a photo and upload the current position with it. onCreate reads the
 * extras, picks the title by cmd, starts a one-second tick and fetches server time on a background
 * thread. onResume and onPause start and stop the shared location client, whose latest fix the
 * upload reads from LocationApplication fields. The camera result becomes picdata and sets picok;
 * the upload checks its inputs by cmd, sends on a worker thread and reports back through handler,
 * which shows the text left in info.
 */
package com.veldeno.tqdwnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class fun_qd_Activity extends Activity{
	private LocationClient mLocationClient;
	private TextView LocationResult;
	private TextView timetext;
	/**
	 * Location mode and coordinate type that InitLocation passes to the client on every resume.
	 */
	private LocationMode tempMode = LocationMode.Hight_Accuracy;
	private String tempcoor="bd09ll";
	private Handler handler;
	private ProgressDialog progressDialog;
	private String info;
	/**
	 * The upload fields are refilled from the application object each time the upload button is
	 * pressed, so they hold the fix from that moment.
	 */
	private String cmd,qdid,qdname,qdtime,usernum,x,y,dwjd,dwtype,addr,logtext;
	private Bitmap picdata;
	private ImageView pic;
	/**
	 * Replaced in onCreate by the external cache directory; temp1.bmp (camera output) and
	 * temp2.bmp (resized photo) both live under this path.
	 */
	private String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath()+"/";
	/**
	 * Set true only after a photo is resized into picdata, and cleared after a successful upload,
	 * so each upload needs a fresh photo.
	 */
	private Boolean picok=false;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SDCARD_ROOT_PATH = getExternalCacheDir()+"/";
		super.onCreate(savedInstanceState);
		info="";
		cmd="3";
		setContentView(R.layout.fun_qd);
		mLocationClient = ((LocationApplication)getApplication()).mLocationClient;
		LocationResult = (TextView)findViewById(R.id.textView1);
		timetext=(TextView)findViewById(R.id.timetext);
		((LocationApplication) fun_qd_Activity.this.getApplication()).mLocationResult = LocationResult;
		LocationResult.setOnClickListener(openwz);
		usernum =((LocationApplication)this.getApplication()).usernum;
		titleimg=(ImageView) findViewById(R.id.imageView1);
		Bundle extras = this.getIntent().getExtras();
		// From here on, cmd holds the value from the extras, and the application's cmd takes it.
		cmd = extras.getString("cmd");
		((LocationApplication) this.getApplication()).cmd = cmd;
		qdid = extras.getString("qdid");
		qdname = extras.getString("qdname");
		qdtime = extras.getString("qdtime");
		TextView qdinfo = (TextView)findViewById(R.id.qdinfo);
		qdinfo.setText("签到说明: "+qdname+"\n"+qdtime);
		if (cmd.equals("0"))
		{
			this.setTitle("示例定位-位置");
			titleimg.setImageDrawable(this.getResources().getDrawable(R.drawable.funtitle0));
		}
		if (cmd.equals("1"))
		{
			this.setTitle("示例定位-图片");
			titleimg.setImageDrawable(this.getResources().getDrawable(R.drawable.funtitle1));
		}
		if (cmd.equals("2"))
		{
			this.setTitle("示例定位-日志");
			titleimg.setImageDrawable(this.getResources().getDrawable(R.drawable.funtitle2));
		}
		if (cmd.equals("3"))
		{
			this.setTitle("示例定位-签到");
			titleimg.setImageDrawable(this.getResources().getDrawable(R.drawable.funtitle3));
		}
		pic=(ImageView) findViewById(R.id.picView);
		pic.setOnClickListener(openpic);
		Button picbutton=(Button) findViewById(R.id.picButton);
		picbutton.setOnClickListener(getpic);
		Button picuploadbutton=(Button) findViewById(R.id.picuploadButton);
		picuploadbutton.setOnClickListener(uploadpic);
		inithandler();
		// The tick starts before server time arrives; showdate does nothing while currdate is
		// null, so the clock first appears one tick after loadservertime parses the reply.
		timerhandler = new Handler(); 
		timerhandler.postDelayed(runnable, 1000);//每秒执行一次runnable. 
		loadservertime();
	}
	Date  currdate;
	/**
	 * Adds t seconds to currdate and shows it as HH:mm:ss; for example 12:00:59 plus 1 becomes
	 * 12:01:00, and the day rolls over through Calendar.
	 */
	private void showdate(int t){
		if (currdate==null) return;
        Calendar rightNow = Calendar.getInstance();      
        rightNow.setTime(currdate);      
        rightNow.add(Calendar.SECOND,t);//时间加t秒      
        currdate = rightNow.getTime();       
        SimpleDateFormat sDateFormat   =   new   SimpleDateFormat("HH:mm:ss");       
        timetext.setText(sDateFormat.format(currdate));    
	}
	private void loadservertime(){
		new Thread() {
			public void run() {
				try {
					String urlpath = getString(R.string.serverip)+
							"?cmd=3&fun="+cmd+"&p1=&p2=&p3=&p4=&p5=&p6=&p7";
					String r=mylib.HttpGet(urlpath);
					if (r.indexOf("OK")>=0){
						r=r.substring(2);
						SimpleDateFormat   formatter   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
						// Written on this worker thread and read by the UI tick; any parse or
						// network error is swallowed and leaves the clock blank.
						currdate   =   formatter.parse(r);     
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}
	/**
	 * Runs on the main thread; codes 2000, 2001 and 2002 all show info, which the upload thread
	 * sets before sending the message.
	 */
	private void inithandler(){
		this.handler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {				
				case 2000: {
					showinfo(info); 
				    break;
                }
				case 2001: {
					showinfo(info); 
				    break;
                }
				case 2002: {
					showinfo(info); 
				    break;
                }
				default: {
				    break;
                }
		        }
			}
		};
	}
	Handler timerhandler ; 
	ImageView titleimg;
	Runnable runnable = new Runnable() { 
        @Override 
        public void run() { 
        	try {
        		// Reposts itself before updating, so a failing update cannot stop the one-second
        		// loop; only onDestroy removes it.
        		timerhandler.postDelayed(this, 1000);//每秒执行一次runnable. 
                showdate(1);
        	} catch (Exception e) {}
        } 
    }; 
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    // Request code 1 matches the camera intent started by getpic.
	    if(requestCode==1 && resultCode==RESULT_OK) { 	        
	    	try {
	    		  picdata =null;
	    		  // Works from the full camera image in temp1.bmp and the temp2.bmp path; a null
	    		  // result is treated as a storage failure.
	    		  picdata =mylib.ResizeBitmap(SDCARD_ROOT_PATH+"temp1.bmp",SDCARD_ROOT_PATH+"temp2.bmp");
	    		  if (picdata==null) {
	    			  showinfo("生成照片文件出错，请检查SD卡是否有效.");
	    		  } else {
	    		      pic.setImageBitmap(picdata);
	    		      picok=true;
	    		  }
	    	} catch (Exception e) {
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
	protected void onDestroy() {
		// Removes the pending tick so the self-reposting runnable stops after the activity is
		// gone.
		timerhandler.removeCallbacks(runnable);
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		// Location updates run only while the screen is in the foreground; InitLocation restarts
		// them with fresh options on resume.
		mLocationClient.stop();
		super.onPause();
	}
	@Override
	protected void onResume() {		
		InitLocation();
		super.onResume();
	}
	/**
	 * Closes any running progress dialog first, so result messages never appear behind it.
	 */
	private void showinfo(String flog){
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		new AlertDialog.Builder(this)
		.setTitle("提示信息")
		.setMessage("\n" + flog+"\n")
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).show();
	}
	private OnClickListener openpic = new OnClickListener() {
		@Override
		public void onClick(View v) {
            try {
                if (picdata != null) {
				   // Rewrites temp2.bmp from picdata so the external viewer opens the image
				   // currently shown.
				   mylib.saveMyBitmap(picdata, SDCARD_ROOT_PATH + "temp2.bmp");
				   File file = new File(SDCARD_ROOT_PATH + "temp2.bmp");
				   if (file != null && file.isFile()) {
				      Intent intent = new Intent();
				      intent.setAction(android.content.Intent.ACTION_VIEW);
				      Uri uri = Uri.fromFile(file);
				      intent.setDataAndType(uri, "image/*");
					  startActivity(intent);
				   }
			   }
		    } catch (Exception e) {
            }
		}
	};
    //在网页地图中显示当前位置
	private OnClickListener openwz = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				x = String.valueOf(((LocationApplication) fun_qd_Activity.this.getApplication()).dwx);
				y = String.valueOf(((LocationApplication) fun_qd_Activity.this.getApplication()).dwy);
				// Opens the map only when the x coordinate text is longer than five characters; a
				// value such as "0.0" (three characters) is skipped.
				if (x.length()>5)
				{
					String urlpath = "http://api.map.baidu.com/marker?location="+x+","+y+"&title=当前位置&output=html&coord_type=bd09ll&content=";
					Bundle b=new Bundle();
					b.putString("title", "示例外勤-当前位置");
					b.putString("url", urlpath);
					Intent gotowebview = new Intent(fun_qd_Activity.this,helpform.class);
					gotowebview.putExtras(b);
					fun_qd_Activity.this.startActivity(gotowebview);
			    }
		    } catch (Exception e) {
            }
		}
	};
	private OnClickListener getpic = new OnClickListener() {
		@Override
		public void onClick(View v) {		
			// A user number shorter than four characters blocks taking a photo, the same check the
			// upload uses.
			if (usernum==null || usernum.length()<4){
				showinfo("用户编号为空，请查看“使用帮助”");
				return;
			} 
			try {
					 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					 // The camera app writes the full image to temp1.bmp, which onActivityResult
					 // then reads.
					 intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SDCARD_ROOT_PATH, "temp1.bmp")));
					 startActivityForResult(intent, 1);
		    } catch (Exception e) {
			     showinfo("启动拍照程序出错.");
            }
		}
	};
	private OnClickListener uploadpic = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (usernum==null || usernum.length()<4){
				showinfo("用户编号为空，请查看“使用帮助”");
				return;
			} 
			x=String.valueOf(((LocationApplication)fun_qd_Activity.this.getApplication()).dwx);
			y=String.valueOf(((LocationApplication)fun_qd_Activity.this.getApplication()).dwy);
			dwjd=String.valueOf(((LocationApplication)fun_qd_Activity.this.getApplication()).dwjd);
			dwtype=String.valueOf(((LocationApplication)fun_qd_Activity.this.getApplication()).dwtype);
			String dwmode = ((LocationApplication)fun_qd_Activity.this.getApplication()).dwmode;
			addr=((LocationApplication)fun_qd_Activity.this.getApplication()).dwaddr;
			logtext="";
			// For cmd 0, dwtype 61 maps to "1" and 161 to "2", and the result must equal the
			// application's dwmode; any other dwtype gives "", which only matches an empty mode.
			if (cmd.equals("0")){
				String tempdw = "";
				if (dwtype.equals("61")) tempdw = "1";
				if (dwtype.equals("161")) tempdw = "2";
				if (!tempdw.equals(dwmode)){
				    showinfo("不能上传位置：当前定位模式与员工定位模式不同");
				    return;
				}
			}
			if (cmd.equals("1")){
				if (!picok){
					showinfo("请先拍照再上传"); return;
				}
				if (!(dwtype.equals("61")||dwtype.equals("161")) ){
					showinfo("不能上传数据：没有位置数据"); return;
				}
			}
			if (cmd.equals("2")){
				if (logtext.length()<5){
					showinfo("不能上传数据：日志必须在于5个字"); return;
				}
				if (!(dwtype.equals("61")||dwtype.equals("161")) ){
					showinfo("不能上传数据：没有位置数据"); return;
				}
			}
			// cmd 1 and cmd 3 share the same rules: a photo must be taken and dwtype must be 61 or
			// 161.
			if (cmd.equals("3")){
				if (!picok){
					showinfo("请先拍照再上传"); return;
				}
    			if (!(dwtype.equals("61")||dwtype.equals("161")) ){
    				showinfo("不能上传数据：没有位置数据"); return;
    			}
			}
			try {
				// Encodes address and log text for the query string; if encoding throws, both keep
				// their unencoded values.
				addr = URLEncoder.encode(addr, "utf-8");
				logtext = URLEncoder.encode(logtext, "utf-8");
	        } catch (Exception e1) {
	        }
			// Indeterminate and not cancelable; the worker's finally block closes it whatever the
			// outcome.
			progressDialog = ProgressDialog.show(fun_qd_Activity.this, "正在签到", "正在签到，请稍候...", true, false);
			new Thread() {
				public void run() {
					try {
						String urlpath = getString(R.string.serverip)+
								"?cmd=2&fun="+cmd+"&p1="+usernum+
								"&p2="+x+"&p3="+y+"&p4=" +
								logtext+
								"&p5="+addr+
								"&p6="+dwjd+
								"&p7="+dwtype+
								"&p8="+qdid;
						String ret;
						// With a photo, picdata is saved again to temp2.bmp and sent with HttpPost
						// together with usernum; without one, the same URL goes out as a GET.
						if (picok){
							mylib.saveMyBitmap(picdata,SDCARD_ROOT_PATH+"temp2.bmp");
						    ret=mylib.HttpPost(urlpath,SDCARD_ROOT_PATH+"temp2.bmp",usernum);
						} else
							ret=mylib.HttpGet(urlpath);
						// On success the check-in id is recorded on the application, the reply
						// minus its first two characters becomes the message, and picok is
						// cleared.
						if (ret.indexOf("OK")>=0){
							((LocationApplication) fun_qd_Activity.this.getApplication()).qdid_ok = qdid; //记录已完成签到的qdid
							info=ret.substring(2);
							handler.sendEmptyMessage(2000);
							picok=false;
						} else {
							// An empty reply is reported as a network failure; any other reply
							// text is shown as it is.
							if (ret.equals("")) info="网络通讯失败"; else info=ret;
							handler.sendEmptyMessage(2001);
						}
				    } catch (Exception e) {
				    	info = "上传出错:"+e.getMessage();
					    handler.sendEmptyMessage(2002);
					    e.printStackTrace();
				    } finally {
				    	progressDialog.dismiss();
					}
				}
			}.start();
		}
	};
	/**
	 * Requests a fix every 5000 ms with address lookup and GPS enabled, then starts the client
	 * that onPause stops.
	 */
	private void InitLocation(){
		LocationClientOption option = new LocationClientOption();
        option.setLocationMode(tempMode);//设置定位模式
        option.setCoorType(tempcoor);//返回百度经纬度坐标
        int span=5000;
        option.setScanSpan(span);//设置发起定位请求的间隔时间为5000ms
        option.setIsNeedAddress(true);
        option.setOpenGps(true);//使用gps
        mLocationClient.setLocOption(option);
        mLocationClient.start();
	}
}
