/*
 * Shows the user's check-in tasks for the current day as a list with a status icon. onCreate binds
 * an empty list of maps to the adapter, creates the handler, then calls loadqdlist. Its worker
 * thread fetches the list with mylib.HttpGet, stores the reply or an error text in the shared info
 * field and signals the handler. The handler, created on the main thread, either parses info into
 * rows or shows it in a dialog. Tapping a row opens fun_qd_Activity, and onResume reads the
 * application's qdid_ok to mark a task done when the user returns.
 */
package com.veldeno.tqdwnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class qdlistform extends Activity  implements AdapterView.OnItemClickListener{
    private ListView listview_log;
    /**
     * Each map holds the adapter keys img, ItemTitle, ItemText and ItemTel, plus qdid, which is
     * not displayed but identifies the task for clicks and for onResume.
     */
    private ArrayList<HashMap<String,Object>> dataarray_log;//用来绑定的数据数组
    private SimpleAdapter Adapter_log;//定义适配器
    /**
     * The worker thread writes either the JSON array text or an error message here before sending
     * a message, and the handler reads it on the main thread.
     */
    private String info="";
    private Handler handler;
    private ProgressDialog progressDialog; 
      
	@Override
	public void onCreate(Bundle savedInstanceState)
	  {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.qdlistform);  
	   dataarray_log=new ArrayList<HashMap<String,Object>>();
	   listview_log=(ListView)findViewById(R.id.LV_calllog);
	   Adapter_log=new SimpleAdapter(this,
			                         dataarray_log,	//数据源 
			                         R.layout.listitem_log,//对应的ListItem
			                         new String[] {"img","ItemTitle","ItemText","ItemTel"},	//绑定数据名称								
			                         new int[] {R.id.imageView1,R.id.ItemTitle,R.id.ItemText,R.id.ItemTel});
      listview_log.setAdapter(Adapter_log);
      listview_log.setOnItemClickListener(this);
      listview_log.setEmptyView(findViewById(R.id.list_log_empty));
  	  inithandler();
	  loadqdlist();
	  }
 
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if (parent==listview_log)
		  {
 		  ((LocationApplication)getApplication()).qdid_ok ="";
		  HashMap<String, Object> item=dataarray_log.get(position);
          String fname = item.get("ItemTitle").toString();
		  String qdid= item.get("qdid").toString();
          String qdtime = item.get("ItemTel").toString();
          Bundle bundle = new Bundle();
          // Passes cmd 3 and the task's id, name and time to fun_qd_Activity.
          bundle.putString("cmd","3");
          bundle.putString("qdname",fname);
          bundle.putString("qdid",qdid);
          bundle.putString("qdtime",qdtime);
          Intent intent = new Intent(this, fun_qd_Activity.class);
          intent.putExtras(bundle);
          this.startActivity(intent); 
		  }
	}
	
    /**
     * Must run before loadqdlist, because the worker thread posts to handler. Code 2000 means info
     * holds JSON to load; 2001 and 2002 mean info holds text to show.
     */
    private void inithandler() {
        handler = new Handler() {
          public void handleMessage(Message msg) {
        	  switch (msg.what) {
              case 2000:
              	loaddata();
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
    
 	private void  loaddata()
 	  {	 if(progressDialog!=null && progressDialog.isShowing()){progressDialog.dismiss();}	 
 		try
 		  {
 		    dataarray_log.clear();
 			// info must be a JSON array of objects with fid, fmemo, fbtime, fetime, faddr and
 			// fqdid. A missing key or bad JSON stops the loop and shows an error dialog.
 			JSONArray  jsonObjs  = new JSONArray(info); 
			for(int i=0;i<jsonObjs.length();i++)
			  {
				JSONObject jsonObj=jsonObjs.getJSONObject(i);
			    HashMap<String, Object> map = new HashMap<String, Object>();
			    //签到id号
			    map.put("qdid", jsonObj.getString("fid")); 
			    //签到名称
 			    map.put("ItemTitle", jsonObj.getString("fmemo")); 
 			    //签到时间
 			    map.put("ItemTel", "签到时间: " +	
 			    		               jsonObj.getString("fbtime")+
 			    		               "-"+
 			    		               jsonObj.getString("fetime")); 
 			    //签到地点
 			    map.put("ItemText", "签到地点: " + jsonObj.getString("faddr"));
 			    //是否签到成功
 			    if (jsonObj.getString("fqdid").equals("0"))
 			      { 
 			    	map.put("img", R.drawable.qd0); 
 			    	map.put("ItemTel2", ""); 
 			      }
 			    else
 			      { 
 			    	map.put("img", R.drawable.qd1); 
 			        map.put("ItemTel2", "签到成功");
 			      }
 			   dataarray_log.add(map); 
			    }
 		     Adapter_log.notifyDataSetChanged();
 		  }
		catch(Exception e)
		  {
		   showinfo("取签到数据错误");
		  }
 	  }

 	private void  loadqdlist()
	  { 
	   // The dialog is indeterminate and cannot be cancelled. It is dismissed by loaddata or
	   // showinfo, and every handler message reaches one of them.
	   progressDialog=ProgressDialog.show(this,"","获取当天签到数据，请稍候...",true,false);
	   new Thread()
	   { public void run()
	     {
	       try
	         {
	          String vurl = getString(R.string.serverip); 	
	          String vline=vurl+"?cmd=4&fun=1&p1="+
	          ((LocationApplication)getApplication()).usernum +
	          "&p2=&p3=&p4=&p5=&p6=&p7";
		      String flog =mylib.HttpGet(vline);
	          // The reply should start with OK followed by the JSON array: OK[{...}] leaves
	          // [{...}] in info. A reply without OK is treated as an error.
	          if (flog.indexOf("OK")>=0)
	            {
	        	info=flog.substring(2);
	            handler.sendEmptyMessage(2000);	
	            }
	          else
	           { 
	        	 info ="取签到数据错误"; 
	        	 handler.sendEmptyMessage(2001);
	            } 
	        }
	       catch (Exception e)
	        { 
	    	  info ="取签到数据错误";
	          handler.sendEmptyMessage(2001);
	       	}
	       } 
	    }.start();
     }
 
 	private void showinfo(String flog)
	 {
	  if(progressDialog!=null && progressDialog.isShowing()){progressDialog.dismiss();}
	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("提示信息")
             .setMessage("\n"+flog+"\n")
             .setPositiveButton("确定" ,new AlertDialog.OnClickListener()
            	        {  public void onClick(DialogInterface dialoginterface, int i)
            	            {
            	              dialoginterface.dismiss();
            	            }
            	        }
            	 ).show();
	 }
 
	@Override
	protected void onResume() 
	  {
  	  String fqdid= ((LocationApplication)getApplication()).qdid_ok;
  	  if (!fqdid.equals("")) 
	    {
  		  // Only the first row with a matching qdid gets the done icon; its other fields and
  		  // qdid_ok itself are left unchanged.
  		  for (int i=0;i<dataarray_log.size();i++)
  		    {	
  		      if (dataarray_log.get(i).get("qdid").toString().equals(fqdid)) 
  	             { 
  	    	      dataarray_log.get(i).put("img", R.drawable.qd1);
  	    	      break; 
  	             } 
  		    }
  		Adapter_log.notifyDataSetChanged();	
	    }
  	    super.onResume();  
	  }

	@Override
	protected void onPause() 
	  {
	   super.onPause();
	  } 
 
	@Override
	protected void onStop() 
	  {
	   super.onStop();
	  }
 	 
}
