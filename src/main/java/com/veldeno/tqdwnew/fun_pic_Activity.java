/*
 * Collects a photo, a log text or just the current fix, depending on the "cmd" extra ("0" to "3"),
 * and uploads it with location data held by the shared LocationApplication. A photo is taken by
 * the camera app into temp1.bmp in the external cache directory, then resized into picdata. The
 * upload handler checks the rules for the current mode and then builds a query URL on a worker
 * thread. It sends the URL by mylib.HttpGet, or by mylib.HttpPost with temp2.bmp when a photo is
 * pending, and passes the reply text back through info and handler. The location client is
 * configured and started in onResume and stopped in onPause.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.File;
import java.net.URLEncoder;

public class fun_pic_Activity extends Activity {
	ImageView titleimg;
	/**
	 * Passed to the location options in InitLocation, together with tempcoor.
	 */
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String tempcoor = "bd09ll";
	/**
	 * Only a start value, because onCreate replaces it with the external cache directory before
	 * any file is written.
	 */
	private String SDCARD_ROOT_PATH=Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
	private LocationClient mLocationClient;
	private TextView LocationResult;
	/**
	 * Replaced in onCreate by the "cmd" extra, and that value picks the title, the header image
	 * and the upload rules.
	 */
	private String cmd="2";
	private ImageView pic;
	private EditText logedit;
	private ProgressDialog  progressDialog;
	private String usernum;
	private String x;
	private String y;
	private String dwjd;
	private String dwtype;
	private String addr;
	private String logtext;
	private Bitmap picdata;
	/**
	 * Set only after a capture is resized, and cleared after an upload reports OK; while true, the
	 * upload sends the photo by POST instead of a plain GET.
	 */
	private Boolean picok=false;
	/**
	 * Written by the upload thread and read by the handler on the main thread to show the reply.
	 */
	private String info="";
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//照片文件存放在应用的外部缓存目录
		SDCARD_ROOT_PATH=getExternalCacheDir()+"/";
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fun_pic);
		
		mLocationClient=((LocationApplication)getApplication()).mLocationClient;
		usernum=((LocationApplication)this.getApplication()).usernum;

		
		titleimg=(ImageView)this.findViewById(R.id.imageView1);
		Bundle bd = getIntent().getExtras();
		cmd=bd.getString("cmd");
		// A cmd outside "0" to "3" matches none of these checks and keeps the layout's default
		// title and image.
		if(cmd.equals("0")){
			setTitle("示例定位-位置");
			titleimg.setImageDrawable(getResources().getDrawable(R.drawable.funtitle0));
		}
		if(cmd.equals("1")){
			setTitle("示例定位-图片");
			titleimg.setImageDrawable(getResources().getDrawable(R.drawable.funtitle1));
		}
		if(cmd.equals("2")){
			setTitle("示例定位-日志");
			titleimg.setImageDrawable(getResources().getDrawable(R.drawable.funtitle2));
		}
		if(cmd.equals("3")){
			setTitle("示例定位-签到");
			titleimg.setImageDrawable(getResources().getDrawable(R.drawable.funtitle3));
		}

		pic=(ImageView)findViewById(R.id.picView);
		pic.setOnClickListener(openpic);
		
		Button picbutton=(Button)findViewById(R.id.picButton);
		picbutton.setOnClickListener(getpic);

		
		logedit=(EditText)findViewById(R.id.logEdit);
		

		
		
		Button picuploadbutton=(Button)findViewById(R.id.picuploadButton);
		picuploadbutton.setOnClickListener(uploadpic);
		
		inithandler();
	}
	
	private void inithandler()
	{
		// Created on the main thread from onCreate, so handleMessage runs there and may show
		// dialogs that the upload thread cannot; all three codes show info the same way.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what){
	    
	                case 2000://上传成功
	                	showinfo(info);
	                    break;
	                case 2001://上传失败
	                	showinfo(info);
	                    break;
	                case 2002://上传出错
	                	showinfo(info);
	                    break;
	            }
			}
		};
	}
	
	//-------------------按钮处理-------------
	
	
	
	//上传数据
	private View.OnClickListener uploadpic=new View.OnClickListener() {
		public void onClick(View v) {
			// Any user number shorter than 4 characters blocks the upload.
			if(usernum==null||usernum.length()<4){
				showinfo("用户编号为空，请查看“使用帮助”");
				return;
			}
		 	// Snapshot of the application's latest fix, taken at click time for the worker thread
		 	// to read.
		 	x=String.valueOf(((LocationApplication)getApplication()).dwx);
	    	y=String.valueOf(((LocationApplication)getApplication()).dwy);
	    	dwjd=String.valueOf(((LocationApplication)getApplication()).dwjd);
	    	dwtype=String.valueOf(((LocationApplication)getApplication()).dwtype);
	    	String dwmode=((LocationApplication)getApplication()).dwmode;
	    	addr=((LocationApplication)getApplication()).dwaddr;
	    	logtext=logedit.getText().toString();
			//当前定位模式判断
	    	if(cmd.equals("0")){
				String tempdw="";
				if(dwtype.equals("61"))tempdw="1";
				if(dwtype.equals("161"))tempdw="2";
				if(!tempdw.equals(dwmode)){
					showinfo("不能上传位置：当前定位模式与员工定位模式不同");
					return;
				}
	    	}
				
	    	// Modes 1 and 3 need a photo and a dwtype of "61" or "161"; mode 2 needs a log of at
	    	// least 5 characters and the same dwtype.
	    	if(cmd.equals("1")){
	    		if(!picok){
	    			showinfo("请先拍照再上传");
	    			return;
	    		}
	    		if(dwtype.equals("61")||dwtype.equals("161")){
	    		}else{
	    			showinfo("不能上传数据：没有位置数据");
	    			return ;
	    		}
	    	}
	    	if(cmd.equals("2")){
	    		if(logtext.length()<5){
	    			showinfo("不能上传数据：日志必须在于5个字");
	    			return ;
	    		}
	    		if(dwtype.equals("61")||dwtype.equals("161")){
	    		}else{
	    			showinfo("不能上传数据：没有位置数据");
	    			return ;
	    		}
	    	}
	    	if(cmd.equals("3")){
	    		if(!picok){
	    			showinfo("请先拍照再上传");
	    			return;
	    		}
	    		if(dwtype.equals("61")||dwtype.equals("161")){
	    		}else{
	    			showinfo("不能上传数据：没有位置数据");
	    			return ;
	    		}
	    	}
	    	try{
			// Only addr and logtext are encoded for the query string; if encoding throws, the
			// exception is ignored and any value not yet encoded is sent as it is.
			addr=URLEncoder.encode(addr,"utf-8");
			logtext=URLEncoder.encode(logtext,"utf-8");
	    	}catch (Exception ex0)
	    	{
	    		
	    	}
	    	
			// Indeterminate and not cancelable; closed in the thread's finally block, or earlier
			// by showinfo.
			progressDialog = ProgressDialog.show(fun_pic_Activity.this, "上传图片" ,  "正在上传图片，请稍候...", true,false);
			new Thread() {
				public void run() {
					try {
						// cmd is always 2 in the query, fun carries the mode, and p1 to p7 carry
						// user, coordinates, log, address, dwjd and dwtype.
						String posturl=getString(R.string.serverip)+"?cmd=2&fun="+cmd+"&p1="+usernum+"&p2="+x+"&p3="+y+"&p4="+logtext+"&p5="+addr+"&p6="+dwjd+"&p7="+dwtype;
						String ret;
						if(!picok){
							ret=mylib.HttpGet(posturl);
						}else{
							mylib.saveMyBitmap(picdata,SDCARD_ROOT_PATH+"temp2.bmp");
							ret=mylib.HttpPost(posturl,SDCARD_ROOT_PATH+"temp2.bmp",usernum);
							info=ret;
						}
						
						// Success means "OK" appears anywhere in the reply, and the first two
						// characters are cut. Example: "OKsaved" shows "saved".
						if(ret.indexOf("OK")>=0){
			    			info=ret.substring(2);
			    			handler.sendEmptyMessage(2000);
			    			// Cleared so a later upload sends a GET unless a new photo is taken.
			    			picok=false;
			    		}else{
			    			// An empty reply is reported as a network failure, and any other text
			    			// is shown as it came.
			    			if(ret.equals("")){
			    				info="网络通讯失败";
			    			}else{
			    				info=ret;
			    			}
			    			handler.sendEmptyMessage(2001);
			    		}
					} catch (Exception e) {
				    	info="上传出错:"+e.getMessage();
				    	handler.sendEmptyMessage(2002);
						e.printStackTrace();
					}finally{
						// Runs on every path, so the progress dialog closes even after an
						// exception.
						progressDialog.dismiss();
					}

				}
			}.start();
		}
	};
	
	
	//打开图片
	private View.OnClickListener openpic=new View.OnClickListener(){
			public void onClick(View v) {
				try{
					// Rewrites temp2.bmp from picdata and opens it in an external image viewer.
					// Nothing happens before a photo exists, and errors are ignored.
					if(picdata!=null){
						mylib.saveMyBitmap(picdata, SDCARD_ROOT_PATH+"temp2.bmp");
						File file=new File(SDCARD_ROOT_PATH+"temp2.bmp");
						if(file!=null&&file.isFile()){
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW); 
							intent.setDataAndType(Uri.fromFile(file), "image/*");
							startActivity(intent);
						}
					}
				}catch(Exception ex){
					
				}

			}};
	
	//打开我的位置
	private View.OnClickListener openwz=new View.OnClickListener() {
			public void onClick(View v) {
			try{
				x=String.valueOf(((LocationApplication)getApplication()).dwx);
		    	y=String.valueOf(((LocationApplication)getApplication()).dwy);
				// Opens the map page only when the text of dwx is longer than 5 characters; it
				// passes helpform a title and the marker URL.
				if(x.length()>5){
					String url="http://api.map.baidu.com/marker?location="+x+","+y+"&title=当前位置&output=html&coord_type=bd09ll&content=";
					
					Bundle fbundle = new Bundle();
					fbundle.putString("title","示例外勤-当前位置");
					fbundle.putString("url",url);
					
					Intent intent=new Intent(fun_pic_Activity.this, helpform.class);
					intent.putExtras(fbundle);
					startActivity(intent);
				}
			}catch(Exception ex){				
			}

			}};
	
	//获取图片
	private View.OnClickListener getpic=new View.OnClickListener() {
			public void onClick(View v) {
				if(usernum==null||usernum.length()<4){
					showinfo("用户编号为空，请查看“使用帮助”");
					return;
				}
				try{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera app writes the full image to temp1.bmp, and request code 1 ties
					// the result to onActivityResult.
					intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(SDCARD_ROOT_PATH, "temp1.bmp")));
					startActivityForResult(intent, 1);
				
				}catch(Exception ex){
					showinfo("启动拍照程序出错.");
				}
			}};

	
	@Override
	 protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		// Request 1 is the capture started in getpic, which wrote temp1.bmp.
		if(requestCode==1&&resultCode==RESULT_OK){
			try{
				picdata=null;
				// ResizeBitmap reads temp1.bmp and writes temp2.bmp, and its returned bitmap
				// becomes the preview; a null result shows an error.
				picdata=mylib.ResizeBitmap(SDCARD_ROOT_PATH+"temp1.bmp",SDCARD_ROOT_PATH+"temp2.bmp");
				if(picdata==null){
					showinfo("生成照片文件出错，请检查SD卡是否有效.");
				}else{
					pic.setImageBitmap(picdata);
					picok=true;
				}
			}catch (Exception ex){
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
		// Stopped while the screen is hidden; onResume sets the options again and restarts the
		// client.
		mLocationClient.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		InitLocation();
		super.onResume();
	}
	
	private void showinfo(String flog){
	  	  // The progress dialog is closed first so the alert is not left behind it.
	  	  if(progressDialog!=null){
	      	  if(progressDialog.isShowing()){
	      		  progressDialog.dismiss();
	      	 }
	        }
	        new AlertDialog.Builder(this)
			.setTitle("提示信息")
	        .setMessage("\n"+flog+"\n")
	        .setPositiveButton("确定",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            }
	        }).show();
	}
	
	private void InitLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);//设置定位模式
		option.setCoorType(tempcoor);//返回的定位结果是百度经纬度
		// One location request every 5000 ms.
		int span=5000;
		option.setScanSpan(span);//设置发起定位请求的间隔时间为5000ms
		option.setIsNeedAddress(true);
		option.setOpenGps(true);//打开gps
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}
}
