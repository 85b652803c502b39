/*
 * Static helpers shared by the activities: reading the device identifier, storing string settings
 * in one private preferences file, plain GET and multipart upload requests, and shrinking a photo
 * to 800 pixels on its longer side before writing it as JPEG. The methods hold no state of their
 * own. getini and setini meet only through the shared preferences file. ResizeBitmap writes its
 * result through saveMyBitmap, so the new file can then be passed to HttpPost. Both network
 * methods return the response body, or "" on any failure, and block, so they must be called off
 * the main thread.
 */
package com.veldeno.tqdwnew;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class mylib {
	public static String  getdevid(Context form)
	  { 
		 String ret="";
		 try
		   {
			  TelephonyManager tm = (TelephonyManager) form.getSystemService(Context.TELEPHONY_SERVICE);
			  // Returns "" rather than null both when the telephony service reports no identifier
			  // and when any exception is thrown, so callers can compare or concatenate without
			  // null checks.
			  ret =tm.getDeviceId();
			  if (ret==null) ret="";
		   } 
		 catch (Exception e) 
		   {
		   }
		 return ret;
	  }

  public static String  getini(Context form, String fvar)
	{
    String ret="";
	 try
	  {
       // Reads from the same private preferences file that setini writes; a key never set, or any
       // exception, yields "".
       SharedPreferences prefs = form.getSharedPreferences("curr_usernum", Context.MODE_PRIVATE);
       ret=prefs.getString(fvar,"");
	  } 
     catch (Exception e)
      {
	    e.printStackTrace();
      }
     return ret;
	}
  
  public static boolean  setini(Context form, String fvar, String fvalue)
	{
	boolean ret=false;
	 try
	  {
       SharedPreferences prefs = form.getSharedPreferences("curr_usernum", Context.MODE_PRIVATE);  
       SharedPreferences.Editor editor = prefs.edit();
       editor.putString(fvar, fvalue);
       // commit writes synchronously, but its boolean result is not checked, so ret becomes true
       // whenever no exception was thrown.
       editor.commit();
       ret =true;
	  } 
     catch (Exception e)
      {
	    e.printStackTrace();
      }
     return ret;
	}

  
  public static String HttpGet(String uri) 
	 { 
	 
  	  String ret = "";
  	  try
  		{ 	
              HttpGet lvHttpGet = new HttpGet(); 
              HttpParams params = new BasicHttpParams();
              // Connect and socket-read timeouts are both 20 seconds; a timeout surfaces as an
              // exception and leaves ret as "".
              HttpConnectionParams.setConnectionTimeout(params,20000);
              HttpConnectionParams.setSoTimeout(params,20000);
    	      lvHttpGet.setURI(new URI(uri)); 
    	      HttpResponse lvHttpResponse = new DefaultHttpClient(params).execute(lvHttpGet); 
    	      // Any status other than 200 leaves ret as "", so callers cannot tell an error status
    	      // from an empty body.
    	      if(lvHttpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK) 
    	      { 
    	          ret = EntityUtils.toString(lvHttpResponse.getEntity()); 
    	          if(ret == null) 
    	          { 
    	              ret = ""; 
    	          } 
    	      } 
  		}
  	  catch(Exception e) 
  	     { 
    		System.out.println("lwp:"+e.getMessage());
  	     } 
  	  return ret; 
     } 

  public static Bitmap ResizeBitmap(String OldFileName, String NewFileName)
  {
      // 首先不加载图片,仅获取图片尺寸 
      BitmapFactory.Options options = new BitmapFactory.Options();
      // 当inJustDecodeBounds设为true时,不会加载图片仅获取图片尺寸信息 
      options.inJustDecodeBounds = true;
      // 此时仅会将图片信息会保存至options对象内,decode方法不会返回bitmap对象 
      BitmapFactory.decodeFile(OldFileName, options);

      //计算缩放比例 
      int height = options.outHeight;
      int width  = options.outWidth;
      
      Log.v("保存图片outHeight", String.valueOf(height));
      Log.v("保存图片outWidth", String.valueOf(width));      
      // The longer side is fixed at 800 and the other side is scaled to keep the aspect ratio; a
      // square image takes the else branch. Example: 3200x2400 gives width 800 and height 600.
      if (width>height)
          {
          width=800;
          height=(int)((float)options.outHeight/options.outWidth*width);
          }
      else
          {
          height=800;
          width =(int)((float)options.outWidth/options.outHeight*height);
          }
      
      Log.v("保存图片outHeight", String.valueOf(height));
      Log.v("保存图片outWidth", String.valueOf(width)); 
      // The integer ratio of original width to target width becomes inSampleSize, so the decoder
      // subsamples before the exact resize: 3200 wide gives 4, decoding at about 800x600. An image
      // narrower than the target gives 0, which the decoder treats like 1, and createScaledBitmap
      // then enlarges it.
      int scaleX = options.outWidth / width;
      Log.v("保存图片inSampleSize", String.valueOf(scaleX)); 
      // 设置缩放比例 
      options.outWidth = width;
      options.outHeight = height;
      options.inJustDecodeBounds = false;
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      options.inSampleSize = scaleX;
      // 重新读入图片,注意此时已经把options.inJustDecodeBounds 设回false了 
      Bitmap bmp = null;
      try 
          {
           bmp = BitmapFactory.decodeFile(OldFileName, options);
           // Subsampling only approximates the target, so the bitmap is rescaled to exactly width
           // by height. Any failure in decode, scale or save is caught below and makes the method
           // return null.
           bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
           saveMyBitmap(bmp, NewFileName);
          }
      catch (Exception e) {
    	  bmp=null;
      }
  return bmp;
  }
   
  public static void saveMyBitmap(Bitmap pic, String bitName)  throws IOException
  {
      File f = new File(bitName);
      // An existing file is kept by createNewFile but truncated by the stream below, so it is
      // overwritten.
      f.createNewFile();
      FileOutputStream fOut = null;
      try {
          fOut = new FileOutputStream(f);
      } catch (FileNotFoundException e) {
          e.printStackTrace();
          throw e;
      }
      // Compresses as JPEG at quality 80. Failures to flush or close are only logged, so the
      // caller is not told if the data never reached disk.
      pic.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
      try {
          fOut.flush();
      } catch (IOException e) {
      e.printStackTrace();
      }
      try {
          fOut.close();
      } catch (IOException e) {
      e.printStackTrace();
      }
  }

  
  public static String HttpPost (String furl, String FileName, String usernum)
	{		
	  String ret ="";
	  try
	    {
	
        String  BOUNDARY = "----WebKitFormBoundaryAUGWEsllaEFxUozy";  
        String  MULTIPART_FORM_DATA = "multipart/form-data";  
        URL url = new URL(furl);  
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
        conn.setConnectTimeout(20000);  
        conn.setReadTimeout(30000);  
        conn.setDoInput(true);  
        conn.setDoOutput(true);  
        conn.setUseCaches(false);  
        conn.setRequestMethod("POST");  
        conn.setRequestProperty("Connection", "Keep-Alive");  
        conn.setRequestProperty("Charset", "UTF-8");  
        conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + "; boundary=" + BOUNDARY);  
        DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());  
          
        StringBuilder sb = new StringBuilder();  
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The uploaded part is named with a yyyyMMddHHmmss timestamp, an underscore, the user
        // number and .jpg.
        String tempfilename = dateformat.format(date) +"_" + usernum + ".jpg";
        sb.append("--" + BOUNDARY + "\r\n");  
        // The body is this part header for field file, then the raw file bytes copied in 1 KB
        // chunks, then the closing boundary with its trailing two dashes.
        sb.append("Content-Disposition: form-data;name=\"file\";filename=\"" + tempfilename + "\"\r\n");  
        sb.append("Content-Type: image/jpeg \r\n\r\n");  
          
        outStream.write(sb.toString().getBytes());  
        File file = new File(FileName);  
        DataInputStream in = new DataInputStream(new FileInputStream(file));  
          
        byte[] bufferOut = new byte[1024];  
        int bytes = 0;  
        try {
            while ((bytes = in.read(bufferOut)) != -1) {  
                outStream.write(bufferOut, 0, bytes);  
            }  
        } finally {
            in.close();  
        }
        byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();  
        outStream.write(end_data);  
        outStream.flush();  
          
        int responseCode = conn.getResponseCode();  
        // A non-200 status returns "" at once, after closing the stream and the connection.
        if (responseCode != HttpURLConnection.HTTP_OK) { outStream.close(); conn.disconnect(); return ""; }
        InputStream is = conn.getInputStream();  
        int ch;  
        StringBuilder b = new StringBuilder();  
        // Bytes are read one at a time and each becomes a char from 0 to 255, so the string holds
        // the raw response bytes.
        while ((ch = is.read()) != -1) {b.append((char) ch);}  
        outStream.close();  
        conn.disconnect();  
        ret = b.toString();
        // Encoding those chars as ISO-8859-1 recovers the exact bytes, which are then decoded as
        // UTF-8. This rebuilds the multibyte text that the byte-wise read split apart.
        ret = new String(ret.getBytes("ISO-8859-1"),"UTF-8");
	  }
	catch(Exception e) {
     }
	// Any exception, including a missing upload file or a timeout, leaves ret as "".
	return ret;
  }

}
