/*
 * Collects the current location fix and user number from the shared LocationApplication, plus
 * typed log text or a camera photo, checks them against the mode passed in the intent extra "cmd",
 * and sends them to the server on a worker thread. onResume starts the shared location client and
 * onPause stops it, so the fix only refreshes while this screen is in front. A photo flows from
 * the camera into temp1.bmp, is resized into picdata in onActivityResult, and is written to
 * temp2.bmp for upload. The worker thread stores its result text in info and posts a Handler
 * message, and the main thread then shows that text in a dialog.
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

public class fun_rz_Activity extends Activity{

	private TextView LocationResult;
	private LocationClient mLocationClient;
	private String x,y,addr;
	private String dwjd,dwtype,usernum;
	/**
	 * Both the mode and the coordinate type are applied in InitLocation; "bd09ll" is also the
	 * coord_type used in the map link built by openwz.
	 */
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String tempcoor="bd09ll";
	private ProgressDialog progressDialog;    //上传进度
	private Bitmap picdata;    //图片
	/**
	 * onCreate replaces this default with the external cache directory; temp1.bmp there holds the
	 * raw camera image and temp2.bmp the resized copy.
	 */
	private String SDCARD_ROOT_PATH=Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
	/**
	 * Set true only after a successful resize and cleared after an upload that answers "OK"; it
	 * decides between GET and a file POST.
	 */
	private Boolean picok=false;
	private EditText logedit;
	private String logtext=null;
	/**
	 * Written by the worker thread before it sends a message and read on the main thread in
	 * handleMessage, so it must be set before sendEmptyMessage.
	 */
	private String info="";
	private String cmd="2";
	ImageView titleimg;
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The launching intent must carry a "cmd" string extra, read a few lines below.
		SDCARD_ROOT_PATH=getExternalCacheDir()+"/";
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fun_rz);
		mLocationClient = ((LocationApplication)getApplication()).mLocationClient;
		usernum=((LocationApplication)getApplication()).usernum;
		
		titleimg=(ImageView)findViewById(R.id.imageView1);
		cmd=getIntent().getExtras().getString("cmd");
		// The four checks are independent, so a cmd outside "0" to "3" keeps the default title and
		// image.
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
		
		logedit=(EditText) findViewById(R.id.logEdit);
		
		Button picuploadbutton=(Button)findViewById(R.id.picuploadButton);
		picuploadbutton.setOnClickListener(uploadpic);
		
		inithandler();
		
		
	}

	private void inithandler(){
		// All three codes show info: 2000 follows an "OK" reply, 2001 a rejected or empty reply,
		// and 2002 an exception.
		handler = new Handler() { 
	        @Override 
	        public void handleMessage(Message msg) { 
	        	  switch (msg.what) 
	              { 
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
	
	private View.OnClickListener uploadpic=new View.OnClickListener() {
		
		public void onClick(View v) {
			// The user number must be at least 4 characters long before anything is collected or
			// sent.
			if(usernum==null||usernum.length()<4){
				showinfo("用户编号为空，请查看“使用帮助”");
				return;
			}
			
			x=String.valueOf(((LocationApplication)getApplication()).dwx);
			y=String.valueOf(((LocationApplication)getApplication()).dwy);
			dwjd=String.valueOf(((LocationApplication)getApplication()).dwjd);			
			dwtype=String.valueOf(((LocationApplication)getApplication()).dwtype);
			String dwmode=((LocationApplication)getApplication()).dwmode;
			addr=((LocationApplication)getApplication()).dwaddr;			
			logtext=logedit.getText().toString();
			

			// Location mode: dwtype "61" maps to "1", "161" to "2", anything else to "". This must
			// equal the application's dwmode; for example, dwtype 161 with dwmode "2" passes, but
			// with dwmode "1" it is refused.
			if(cmd.equals("0")){
				String tempdw="";
				if(dwtype.equals("61")) tempdw="1";
				if(dwtype.equals("161")) tempdw="2";
				if(!tempdw.equals(dwmode)){
					showinfo("不能上传位置：当前定位模式与员工定位模式不同");
					return;
				}
			}
			if(cmd.equals("1")){   	

				if(picok==false){
					showinfo("请先拍照再上传");
					return;
				}
				// Photo and sign-in modes need both a resized photo and a dwtype of 61 or 161.
				if((dwtype.equals("61")||dwtype.equals("161"))==false){
					showinfo("不能上传数据：没有位置数据");
					return;
				}
			}
			if(cmd.equals("2")){
				// Log mode needs at least 5 characters of text and a valid fix.
				if(logtext.length()<5){
					showinfo("不能上传数据：日志必须在于5个字");
					return;
				}
				if((dwtype.equals("61")||dwtype.equals("161"))==false){
					showinfo("不能上传数据：没有位置数据");
					return;
				}
			}
			if(cmd.equals("3")){   	

				if(picok==false){
					showinfo("请先拍照再上传");
					return;
				}
				if((dwtype.equals("61")||dwtype.equals("161"))==false){
					showinfo("不能上传数据：没有位置数据");
					return;
				}
			}
				// Address and log text are spliced into a query string, so they are URL-encoded;
				// if encoding throws, the unencoded values are kept.
				try{
					addr=URLEncoder.encode(addr,"utf-8");
					logtext=URLEncoder.encode(logtext,"utf-8");
				}catch(Exception e1){
					
				}
				progressDialog = ProgressDialog.show(fun_rz_Activity.this, "上传日志", "正在上传日志，请稍候...",  true,false);
				new Thread() {
	            	public void run() {
	            		try {
	            			// cmd is always 2 in the query, while fun carries this screen's mode;
	            			// p1 to p7 are user number, x, y, log, address, dwjd and dwtype.
	            			String url=getString(R.string.serverip)+"?cmd=2"
	            					+ "&fun="+cmd 
	            					+ "&p1="+usernum 
	            					+ "&p2="+x 
	            					+ "&p3="+y 
	            					+ "&p4="+logtext
	            					+ "&p5="+addr 
	            					+ "&p6="+dwjd
	            					+ "&p7="+dwtype;
	            			
	            			String ret="";
	            			// Without a photo the data goes as a GET; with one, picdata is
	            			// rewritten to temp2.bmp and that file is posted together with the
	            			// user number.
	            			if(picok==false){           				
	            				ret=mylib.HttpGet(url);
	            				
	            			}else{

	            				mylib.saveMyBitmap(picdata, SDCARD_ROOT_PATH+"temp2.bmp");               
	            				ret=mylib.HttpPost(url,SDCARD_ROOT_PATH+"temp2.bmp",usernum);
	            				info=ret;
	            			}

	            			// Any reply containing "OK" counts as success, and the text from index
	            			// 2 onward is shown; for example, "OKdone" displays "done".
	            			if(ret.indexOf("OK")>=0){
	            				info=ret.substring(2);
	            				handler.sendEmptyMessage(2000);
	            				// Clearing the flag means a new photo must be taken before the
	            				// next photo or sign-in upload.
	            				picok=false;
	            			}else{
	            				// An empty reply is reported as a network failure; any other text
	            				// is shown as the server's error.
	            				if(ret.equals("")){
	            					info="网络通讯失败";
	            				}else{
	            					info=ret;
	            				}
	            				handler.sendEmptyMessage(2001);
	            			}

	            		}
	            		catch (Exception e) {
							info="上传出错:"+e.getMessage();
							handler.sendEmptyMessage(2002);
	            			e.printStackTrace();
							
						}
	            		finally {
	            			// Dismissing in finally closes the dialog on success, on server error
	            			// and on an exception.
	            			progressDialog.dismiss();
	            		}
	            	}
				}.start();
			}
		
	};
	private View.OnClickListener openpic=new View.OnClickListener() {
		
		public void onClick(View v) {
			try {
				// Acts only once a photo exists: it rewrites temp2.bmp and hands the file to an
				// external image viewer.
				if(picdata!=null){
					mylib.saveMyBitmap(picdata, SDCARD_ROOT_PATH+"temp2.bmp");
					File file =new File(SDCARD_ROOT_PATH+"temp2.bmp");
					if(file!=null&&file.isFile()){
						Intent intent=new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "image/*");
						startActivity(intent);
					}
				}
			}
			catch (Exception e) {}
		}
	};
	private View.OnClickListener openwz=new View.OnClickListener() {
		
		public void onClick(View v) {
			try{
				x=String.valueOf(((LocationApplication)getApplication()).dwx);
				y=String.valueOf(((LocationApplication)getApplication()).dwy);
				
				// The map page opens only when the x string is longer than 5 characters, and it is
				// shown inside helpform with the title and url passed in a Bundle.
				if(x.length()>5){
					String url="http://api.map.baidu.com/marker?location="+x+","+y+"&title=当前位置&output=html&coord_type=bd09ll&content=";
					Bundle bundle = new Bundle();  
					bundle.putString("title","示例外勤-当前位置");
					bundle.putString("url", url);
		    		Intent mintent=new Intent(fun_rz_Activity.this,helpform.class);
		    		mintent.putExtras(bundle);
					startActivity(mintent);
				}
				
			}
			catch(Exception e){
				
			}
			
		}
	};
	
	private View.OnClickListener getpic=new View.OnClickListener() {
		
		public void onClick(View v) {
			if(usernum==null||usernum.length()<4){
				showinfo("用户编号为空，请查看“使用帮助”");
				return;
			}
			try{
				Intent cameraintent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes its full image to temp1.bmp; request code 1 is the one
				// onActivityResult checks.
				cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SDCARD_ROOT_PATH,"temp1.bmp")));
				startActivityForResult(cameraintent, 1);
			}
			catch(Exception e){
				showinfo("启动拍照程序出错.");
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==1&&resultCode==RESULT_OK){

			try{
				// picdata is cleared first so that a failed resize leaves no older bitmap behind.
				picdata=null;
				picdata=mylib.ResizeBitmap(SDCARD_ROOT_PATH+"temp1.bmp",SDCARD_ROOT_PATH+"temp2.bmp");
				if(picdata==null) {
					showinfo("生成照片文件出错，请检查SD卡是否有效.");
				}
				else{
					picok=true;
				}	

			}
			catch(Exception e){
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
		// Stopping here and starting again in onResume keeps location updates tied to the
		// foreground.
		mLocationClient.stop();
		super.onPause();
	}
	@Override
	protected void onResume() {
		InitLocation();
		super.onResume();
	}
	private void  showinfo(String flog){
		// Any open progress dialog is closed first so the alert is not shown behind it.
		if(progressDialog!=null){
			if(progressDialog.isShowing()==true) progressDialog.dismiss();
		}
		
		new AlertDialog.Builder(this)
	    .setTitle("提示信息")
	    .setMessage("\n"+flog+"\n")
	    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }        
	      }).show();
	}
	private void  InitLocation(){

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);
		option.setCoorType(tempcoor);
		// Requests a fix every 5000 ms with an address lookup and GPS enabled, then starts the
		// client.
		option.setScanSpan(5000);
		option.setIsNeedAddress(true);
        option.setOpenGps(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();

	}
	
	
}
