/*
 * Drives a voltmeter screen: text frames come either from a USB serial adapter through
 * CH34xAndroidDriver or from a remote unit over a TCP socket, and the voltage and PGA values
 * parsed from them appear as a number, a rotated needle image and a scrolling chart with threshold
 * alarms. On resume the USB device is opened. A low-priority thread then polls it every 200 ms and
 * hands text to the main-thread handler, which runs a ReadVersion>, ReadScale>, SetAutoSend:1>
 * handshake before voltage frames flow. After a server login the screen either answers server
 * commands for the local meter over a socket, or polls a remote unit with ReadVolt> once a second.
 * Settings popups pause the stream, send configuration commands and resume it on dismiss, while
 * the "set" preferences hold thresholds, unit, calibration, language, server address and login
 * fields.
 */
package com.pritavia.voltageotg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wch.wchusbdriver.CH34xAndroidDriver;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * ArrayModel.isRemote picks where commands and readings go: when set, to a socket polled by
 * remoteRun; otherwise to the USB serial port. Each popup that changes device parameters first
 * stops the stream, either by removing remoteRun or by sending SetAutoSend:0>, and sets
 * ArrayModel.isPause. Whichever path resumes first clears isPause, so poponDismissListener does
 * not restart the stream a second time.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends Activity {
	/**
	 * Static flag that keeps readThread looping; the USB poll runnable and onDestroy clear it to
	 * end the loop, and startThread checks it so a second reader is not started while it stays
	 * set.
	 */
	public static boolean READ_ENABLE = false;
	static boolean test = true;
	private static final String ACTION_USB_PERMISSION = "com.pritavia.voltotg.USB_PERMISSION";
	/**
	 * Static driver instance; null until ref_time creates it and set back to null when the device
	 * is closed, which is why readThread, autoTemp and the teardown paths test it for null first.
	 */
	public static CH34xAndroidDriver uartInterface;
	
	private LinearLayout chart;
	private LinearLayout pgaLayout;
	private TextView realVolt;
	private TextView maxVolt;
	private TextView avgVolt;
	private TextView minVolt;
	private TextView upAlert;
	private TextView lowAlert;
	private TextView unitText;
	private TextView pgaText;
	private ImageView imageLine;
	private RelativeLayout relativetitle;
	private boolean runFlag=true;
	private boolean ref_t=true;
	
	/**
	 * While true, autoTemp starts the handshake by sending ReadVersion> once the port is
	 * configured.
	 */
	boolean askVersion=true;
	public readThread handlerThread;
	
	/**
	 * Serial settings passed to SetConfig in autoTemp: 115200 baud, 8 data bits, 1 stop bit,
	 * parity 0 and flow control 0.
	 */
	int baudRate = 115200;
	byte baudRate_byte = 0x00;
	byte stopBit = 1;
	byte dataBit = 8;
	byte parity = 0;
	byte flowControl = 0;
	/**
	 * Set in onCreate; autoTemp uses it for its error toast.
	 */
	public static Context global_context;
	
	/**
	 * Count returned by the last ReadData call; written and read only inside readThread's
	 * ThreadLock block.
	 */
	int actualNumBytes;

	/**
	 * Replaced by each local sendOrder with the UTF-8 bytes of the command being written.
	 */
	static byte writeBuffer[];
	/**
	 * Receives up to 512 chars per read in readThread and is reused on every pass, so each message
	 * copies the read chars into a new String.
	 */
	char readBuffer[];
	
	/**
	 * Taken by readThread around each driver read.
	 */
	protected final Object ThreadLock = new Object();
	
	/**
	 * Time labels recorded on every 16th reading by fillCurve; the window shift looks entries up
	 * by position from the end, so exactly one entry must be added per 16 readings.
	 */
	private List<String> tList = new ArrayList<String>();
	
	/**
	 * Alarm sound: created on the first out-of-range check by playRecord, paused when the reading
	 * is back in range, released in onDestroy.
	 */
	MediaPlayer player;
	
	/**
	 * True while no device is configured, which makes onResume call ref_time. ref_time clears it
	 * after a successful open; the USB poll runnable sets it again once no USB device is attached,
	 * so the next resume reopens the port.
	 */
	boolean bConfig = true;
	
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 means the first press
	 * always shows the toast.
	 */
	private long exitTime = 0;
	
	/**
	 * DES key for login and register fields; encrypt uses its UTF-8 bytes as both key and IV, so
	 * it must encode to exactly 8 bytes or encrypt returns null.
	 */
	private static final String KEY="YOUR_KEY";
	
	/**
	 * One dialog shared by the login, register, upload, download and zeroing flows; each sets its
	 * message and shows it, and the flow's completion path dismisses it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Both URLs get their host replaced in onCreate by the server address stored in preferences.
	 */
	private static String loginUrl = "http://203.0.113.10/WebRemoteAsmx/u/ServiceUserLogin.asmx/Login";
	private static String registUrl = "http://203.0.113.10/WebRemoteAsmx/u/ServiceUserLogin.asmx/Registered";
	
	/**
	 * Private "set" preferences holding server, language, upper, lower, unit, bcs, calib,
	 * isRember, username and password; editor is the one shared editor, committed after each group
	 * of writes.
	 */
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	/**
	 * Main-thread handler that runs autoTemp for any message; startThread posts to it from a
	 * worker thread, so UART setup and its toast run on the UI thread.
	 */
	final Handler aoto_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			autoTemp();
		}
	};
	int timeOut = 7;
	int i = 0;
	
	String[] orders = new String[] {
			"ReadScale>", "ReadVolt>" };
    
	boolean waitFlag=true;
	
    /**
     * Schedules the USB presence check; startThread arms it, while setLog and onDestroy remove it.
     */
    Handler timerHandler = new Handler();
    // polls once a second whether a USB device is still attached; releases the driver when it is gone
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
       // isConn only tells whether any USB device is attached, not which one, so the check keeps
       // rescheduling while any device stays plugged in.
       if (!isConn()) {
    	   timerHandler.removeCallbacks(runnable);
    	   // Teardown runs only if ref_time had configured the device; setting bConfig back to
    	   // true lets onResume reopen it later.
    	   if(!bConfig){
    		   if(READ_ENABLE){
    			  // Clearing READ_ENABLE makes readThread leave its loop after its current pass.
    			  READ_ENABLE = false;
    		   }
    		   if (uartInterface != null) {
    				if (uartInterface.isConnected()) {
    					uartInterface.CloseDevice();
    				}
    				uartInterface = null;
    			}
    		   bConfig = true;
    	   }
       }
       else
       {
    	   // Rescheduling only here means the check stops for good the first time no device is
    	   // seen, until startThread arms it again.
    	   timerHandler.postDelayed(runnable, 1000);
       }
      }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		MyApplication.addActivity(this);
		// Preferences must be loaded before anything below, since the server address, the language
		// and, in init, the thresholds and unit all come from them.
		preferences=getSharedPreferences("set",MODE_PRIVATE);
    	editor=preferences.edit(); 
    	global_context=this;
    	serverIp=preferences.getString("server", serverIp);
    	loginUrl=loginUrl.replaceFirst("//[^/]+/", "//"+serverIp+"/");
    	registUrl=registUrl.replaceFirst("//[^/]+/", "//"+serverIp+"/");
		
    	// languageFlag is cleared before changeLanguage because that call finishes and restarts
    	// this activity; the static flag stays cleared, so the new instance skips this block
    	// instead of restarting again. Language 0 means not chosen yet: it is picked from the
    	// system locale and stored as 1 for Simplified Chinese or 2 for English.
    	if(ArrayModel.languageFlag){
    		ArrayModel.languageFlag=false;
    		if(preferences.getInt("language", 0)==0)
    		{
    			if(Locale.getDefault()==Locale.SIMPLIFIED_CHINESE||Locale.getDefault()==Locale.CHINESE
        				||"zh".equals(Locale.getDefault().getLanguage()))
        		{
        			changeLanguage(Locale.SIMPLIFIED_CHINESE);
        			editor.putInt("language", 1);
        		}else
        		{
        			changeLanguage(Locale.ENGLISH);
        			editor.putInt("language",2);
        		}
        		editor.commit();
    		}else if(preferences.getInt("language", 0)==1)
    		{
    			changeLanguage(Locale.SIMPLIFIED_CHINESE);
    		}else if(preferences.getInt("language", 0)==2)
    		{
    			changeLanguage(Locale.ENGLISH);
    		}
    	}
    	
		// Order matters: init binds the views that initCurve and changePoint use, and
		// changePoint(0) sets the needle to 0 degrees.
		init();
		initCurve();
		// Must run before onResume starts readThread, which reads into readBuffer.
		initDevice();
		changePoint(0);
		Toast.makeText(this,getResources().getString(R.string.tip), Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only when no device is configured; a configured device keeps its reader and poll timer
		// across pause and resume.
		if(bConfig)
		{
			ref_time();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Same teardown as the USB poll runnable, done after removing that runnable so it cannot
		// fire again for a destroyed activity; the alarm player is released too.
		timerHandler.removeCallbacks(runnable);
		if(!bConfig){
			if(READ_ENABLE){
				READ_ENABLE = false;
			}
			if (uartInterface != null) {
				if (uartInterface.isConnected()) {
					uartInterface.CloseDevice();
				}
				uartInterface = null;
			}
		}
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both key down and key up, so the default finish never runs; only the
		// first down with repeat count 0 counts toward exit, so holding the key does not fire it
		// twice.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				exitApp();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	private void exitApp() {
		// A second press within 2000 ms exits: presses at 0 and 1500 ms exit, while presses 2500
		// ms apart only show the toast again.
		if (System.currentTimeMillis() - exitTime > 2000) {
			Toast.makeText(this, getResources().getString(R.string.exitagain), Toast.LENGTH_SHORT)
					.show();
			exitTime = System.currentTimeMillis();
		} else {
			// Before exiting, the reading counter is reset and the stream stopped: remote mode
			// ends the socket receive loop and the ReadVolt> polling, local mode tells the device
			// to stop auto send.
			index=0;
			if(ArrayModel.isRemote)
			{
				ArrayModel.reciveFlag=false;
				remoteHandle.removeCallbacks(remoteRun);
			}else
			{
				sendOrder("SetAutoSend:0>");
			}
			MyApplication.exit();
		}
	}
	
	private void init() {
		chart = (LinearLayout)findViewById(R.id.chart);
		pgaLayout=(LinearLayout)findViewById(R.id.pgaLayout);
		realVolt = (TextView)findViewById(R.id.realVolt);
		maxVolt = (TextView)findViewById(R.id.maxVolt);
		avgVolt = (TextView)findViewById(R.id.avgVolt);
		minVolt = (TextView)findViewById(R.id.minVolt);
		upAlert = (TextView)findViewById(R.id.upAlert);
		lowAlert = (TextView)findViewById(R.id.lowAlert);
		unitText= (TextView)findViewById(R.id.unitText);
		pgaText=(TextView)findViewById(R.id.pgaText);
		imageLine=(ImageView)findViewById(R.id.imageLine);
		relativetitle=(RelativeLayout)findViewById(R.id.relativetitle);
		
		// Thresholds are stored as the exact text entered in setAlert, default "4096" upper and
		// "0" lower; unit 1 is mV and 2 is V, mV by default.
		upAlert.setText(preferences.getString("upper", "4096"));
		lowAlert.setText(preferences.getString("lower", "0"));
		if(preferences.getInt("unit", 1)==1)
		{
			unitText.setText("mV");
		}else
		{
			unitText.setText("V");
		}
		progressDialog=new ProgressDialog(this);
	}
	
	private void initCurve(){
		// The view from Curve.initCurve fills the chart layout; fillCurve later updates
		// Curve.series1, Curve.renderer and Curve.chart.
		chart.addView(Curve.initCurve(getApplicationContext()), new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}
	
	
	private void initDevice(){
		
			// 512 slots each, matching the 64*8 maximum that readThread asks ReadData for.
			writeBuffer=new byte[64*8];
			readBuffer=new char[64*8];
		
	}
	
	
	public void ref_time() {
		try {
			// Any exception is swallowed; if it comes before bConfig is cleared, the next onResume
			// tries again.
			ref_t=false;
			uartInterface = new CH34xAndroidDriver(
					(UsbManager) getSystemService(Context.USB_SERVICE), this,
					ACTION_USB_PERMISSION);

			if (!uartInterface.UsbFeatureSupported())
			{
				Toast.makeText(this, "No Support USB host API", Toast.LENGTH_SHORT).show();
				uartInterface = null;
			}
			this.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			if (uartInterface == null) {
				return;
			}
			// A return of 2 closes the device and leaves bConfig set; any other value marks the
			// device configured and starts the reader, the UART setup and the presence poll.
			int retval = uartInterface.ResumeUsbList();
			if (retval == 2)
			{
				uartInterface.CloseDevice();
			} else {
				bConfig=false;
				startThread();
			}
		} catch (Exception e) {
		}
	}
	
	public void autoTemp(){
		try{
			// UartInit and SetConfig must both succeed before ReadVersion> is sent; a failed
			// UartInit shows a toast, a failed SetConfig ends here silently.
			if (uartInterface != null) {
				if (uartInterface.isConnected()) {
					boolean retval = uartInterface.UartInit();
					if (retval == false) {
						Toast.makeText(global_context, "Init Uart Error",Toast.LENGTH_SHORT).show();
					} else {
						boolean flags = uartInterface.SetConfig(baudRate, dataBit,
								stopBit, parity, flowControl);
						if (flags == false) {

						} else {
							if(askVersion)
							{
								// Starts the handshake continued in handler: the Version reply
								// triggers ReadScale>, the Scale reply triggers SetAutoSend:1>,
								// after which Voltage frames arrive.
								sendOrder("ReadVersion>");
							}
						}
					}
				}
			}
		}catch(Exception e){
			
		}
	}
	
	
	private void startThread() {
		// Guards against a second reader if startThread runs again while the first one is still
		// looping.
		if (!READ_ENABLE) {
			READ_ENABLE = true;
			handlerThread = new readThread(handler);
			handlerThread.start();
		}
		
		// The message reaches aoto_handler on the main thread; its value 17 is not examined there.
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					 aoto_handler.sendEmptyMessage(17);
				} catch (Exception e) {
				
				}
			}}).start();
        // Arms the once-a-second USB presence check.
        timerHandler.postDelayed(runnable, 1000);
	}
	
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if(msg.what==2){
					
				}
				// Posted by connServer when its server login pass ends or fails: the progress
				// dialog closes, and the title turns pink only if connServer had switched to
				// remote mode.
				if(msg.what==17){
					progressDialog.dismiss();
					if(ArrayModel.isRemote)
					{
						relativetitle.setBackgroundColor(Color.rgb(0xff, 0x99, 0xcc));
					}else
					{
						showTip("No remote device");
					}
				}
				// Replies from remote polling, posted by sendOrderThread under "data"; they use
				// the same format as a local Voltage frame.
				if(msg.what==3){
					final String data=msg.getData().getString("data");
					if(data.contains("Voltage")&&data.contains("PGA")&&data.contains("<"))
					{
						// For "Voltage: 1234mv,PGA=2<", voltStr is the text between the first ':'
						// and the first ',' ("1234" after removing "mv") and pgaStr the text
						// between the first '=' and the first '<' ("2"). A missing ',' or '<'
						// throws, and the outer catch drops the message.
						String voltStr=data.substring(data.indexOf(":")+1, data.indexOf(",")).trim();
						String pgaStr=data.substring(data.indexOf("=")+1, data.indexOf("<")).trim();
						voltStr=voltStr.replace("mv", "");
						if(!PubMethod.isNullOrEmpty(voltStr)){
							if(PubMethod.isDouble(voltStr)){
								int volt=Integer.parseInt(voltStr);
								ArrayModel.device.setVolt(volt);
								ArrayModel.device.setMaxVolt(PubMethod.getMax(volt));
								ArrayModel.device.setAvgVolt(PubMethod.getAvg(volt));
								ArrayModel.device.setMinVolt(PubMethod.getMin(volt));
								// Angle in degrees is volt/1000/50*90: 1234 mV gives 1.234/50*90,
								// about 2.2, and 50000 mV gives 90.
								changePoint(volt/1000f/50*90);
								// fillView and fillCurve read the values just stored in
								// ArrayModel.device and see index before its increment; its parity
								// and multiples of 16 drive the blink and the chart labels.
								fillView();
								fillCurve();
								index++;
							}
						}
						if(!PubMethod.isNullOrEmpty(pgaStr)){
							if(PubMethod.isInteger(pgaStr)){
								int pga=Integer.parseInt(pgaStr);
								ArrayModel.device.setPga(pga);
							}
					
						}
					}
				}else if(msg.what==1){
						// Text from readThread in msg.obj. The tests run in order and the first
						// match wins, so a chunk holding "OK" is never parsed as another reply.
						final String data = (String) msg.obj;
						if(data.contains("OK"))
						{
							runFlag=true;
						}else if(data.contains("Version:"))
						{
							// "Version: X<" stores X for the About dialog and moves the handshake
							// on to ReadScale>.
							String ver=data.substring(data.indexOf(":")+1, data.indexOf("<")).trim();
							version=ver;
							sendOrder("ReadScale>");
						}else if(data.contains("Scale")&&data.contains("Calib"))
						{
							// For "Scale:1.5,Calib:-20<", bcsStr is "1.5" and calibStr, taken
							// after the last ':' up to the first '<', is "-20"; both are saved so
							// the calibration dialog and remote ReadScale> replies can show them.
							String bcsStr=data.substring(data.indexOf(":")+1, data.indexOf(",")).trim();
							String calibStr=data.substring(data.lastIndexOf(":")+1).split("<")[0].trim();
							if(PubMethod.isDouble(bcsStr)&&PubMethod.isDouble(calibStr))
							{
								float bcs=Float.parseFloat(bcsStr);
								int calib=Integer.parseInt(calibStr);
								editor.putFloat("bcs", bcs);
					    		    editor.putInt("calib", calib);
					    		    editor.commit();
							}
							// The chart is cleared and auto send enabled whether or not the values
							// parsed.
							Curve.series1.clear();
							sendOrder("SetAutoSend:1>");
							
						}else if(data.contains("Voltage")&&data.contains("PGA")&&data.contains("<"))
						{
							// Same parsing and display steps as the what==3 branch above.
							String voltStr=data.substring(data.indexOf(":")+1, data.indexOf(",")).trim();
							String pgaStr=data.substring(data.indexOf("=")+1, data.indexOf("<")).trim();
							voltStr=voltStr.replace("mv", "");
							if(!PubMethod.isNullOrEmpty(voltStr)){
								if(PubMethod.isDouble(voltStr)){
									int volt=Integer.parseInt(voltStr);
									ArrayModel.device.setVolt(volt);
									ArrayModel.device.setMaxVolt(PubMethod.getMax(volt));
									ArrayModel.device.setAvgVolt(PubMethod.getAvg(volt));
									ArrayModel.device.setMinVolt(PubMethod.getMin(volt));
									changePoint(volt/1000f/50*90);
									fillView();
									fillCurve();
									index++;
								}
							}
							if(!PubMethod.isNullOrEmpty(pgaStr)){
								if(PubMethod.isInteger(pgaStr)){
									int pga=Integer.parseInt(pgaStr);
									ArrayModel.device.setPga(pga);
								}
						
							}
						}
				}
			} catch (Exception ex) {
				
			}
		}
	};
	
	String version="";
	private void sendOrder(String order) {
		if (order.length() == 0) {
			return;
		}
		// In remote mode every command except SetAutoSend goes to the socket on a worker thread;
		// SetAutoSend always goes to the serial port, where a null driver throws and the catch
		// prints it.
		if(ArrayModel.isRemote&&!order.contains("SetAutoSend:"))
		{
			sendOrderThread(order,ArrayModel.socket);
		}else
		{
			// The char count equals the UTF-8 byte count only for ASCII text, which holds for the
			// fixed command strings built in this class.
			int numBytes = order.length();
		    try {
		    	writeBuffer = order.getBytes("UTF-8");
			
		    int count=uartInterface.WriteData(writeBuffer, numBytes);
			if(count<=0)
			{
				handler.sendEmptyMessage(2);
			}
		    } catch (Exception e) {
				e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Register rules: a username of 5 to 16 letters, digits or underscores, and a phone of 8 to 12
	 * digits.
	 */
	String pm="^[a-zA-Z0-9_]{5,16}$";
	String ph="^[0-9]{8,12}$";
	/**
	 * Count of displayed readings; drives the blink in fillView and the label spacing and window
	 * shift in fillCurve, and is reset to 0 on exit and on unit change.
	 */
	int index=0;
	boolean isDialog=true;
	private void fillView(){
		try {
			int volt = ArrayModel.device.getVolt();
			int maxV = ArrayModel.device.getMaxVolt();
			int avgV = ArrayModel.device.getAvgVolt();
			int minV = ArrayModel.device.getMinVolt();
			// Readings within ±999 mV show as integer mV; larger ones as V through saveTwoDouble,
			// so 1234 becomes saveTwoDouble(1.234) plus "V". The max, avg and min boxes follow the
			// choice made for the current reading.
			if (volt <= 999 && volt >= -999) {
				realVolt.setText(volt + "mV");
				maxVolt.setText(maxV + "");
				avgVolt.setText(avgV + "");
				minVolt.setText(minV + "");
			} else {
				realVolt.setText(PubMethod.saveTwoDouble(volt / 1000.0) + "V");
				maxVolt.setText(PubMethod.saveTwoDouble(maxV / 1000.0) + "");
				avgVolt.setText(PubMethod.saveTwoDouble(avgV / 1000.0) + "");
				minVolt.setText(PubMethod.saveTwoDouble(minV / 1000.0) + "");
			}

			// On even index the colour shows the threshold state and on odd index it is black, so
			// an out-of-range reading blinks from one sample to the next. Thresholds compare
			// against volt in mV: with upper 4096, a reading of 5000 turns red.
			if(index%2==0)
			{
				double upper=Double.parseDouble(preferences.getString("upper", "4096"));
				double lower=Double.parseDouble(preferences.getString("lower", "0"));
				if(volt>upper)
				{
					realVolt.setTextColor(Color.RED);
				}else if(volt<lower)
				{
					realVolt.setTextColor(Color.BLUE);
				}else
				{
					realVolt.setTextColor(Color.GREEN);
				}
			}else
			{
				realVolt.setTextColor(Color.BLACK);
			}
		} catch (Exception ex) {
			// Any error, such as a threshold string that does not parse, is shown as a toast.
			showTip(ex.getMessage());
		}
	}
	
	public void showSetting(View view){
		try
		{
		// Dropdown under the tapped view; being focusable and outside-touchable, it closes on a
		// tap elsewhere, and its dismiss listener restores alpha and resumes a paused stream.
		View v=LayoutInflater.from(this).inflate(R.layout.itemdialog,null);
		final PopupWindow window= new PopupWindow(v, LayoutParams.WRAP_CONTENT,  
				LayoutParams.WRAP_CONTENT, true);
		window.setTouchable(true);
		window.setOnDismissListener(new poponDismissListener());
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(true);
		Button setExit=(Button)v.findViewById(R.id.setExit);
		Button setUser=(Button)v.findViewById(R.id.setUser);
		Button setSystem=(Button)v.findViewById(R.id.setSystem);
		Button setDevice=(Button)v.findViewById(R.id.setDevice);
		setUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	window.dismiss();
            	// With no user in ArrayModel the login/register choice is shown, otherwise the
            	// logged-in actions.
            	if(""==ArrayModel.loginUser||"".equals(ArrayModel.loginUser)||ArrayModel.loginUser==null)
    			{
    				showUnLogin();
    			}else
    			{
    				showInLogin();
    			}
            }
		});
		setSystem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	window.dismiss();
            	showSetSystem();
            }
		});
		setDevice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	window.dismiss();
            	showSetDevice();
            }
		});
		setExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	window.dismiss();
            	MyApplication.exit();
            }
		});
		window.showAsDropDown(view); 
		}catch(Exception ex){}
	}
	
	public void showSetSystem() {
		try
		{
			View v = LayoutInflater.from(this).inflate(R.layout.systemdialog, null);
			final PopupWindow window = new PopupWindow(v, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, true);
			window.setTouchable(true);
			window.setOnDismissListener(new poponDismissListener());
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setOutsideTouchable(true);
			// Dims the window behind the popup; poponDismissListener restores full alpha.
			backgroundAlpha(0.3f);
			
			Button setLanguage = (Button) v.findViewById(R.id.setLanguage);
			Button setAbout = (Button) v.findViewById(R.id.setAbout);
		    Button setChange = (Button) v.findViewById(R.id.setChange);
		    Button setLog = (Button) v.findViewById(R.id.setLog);
		    Button setUpdate = (Button) v.findViewById(R.id.setUpdate);
			
			// Language picker: positive stores 1 and switches to Simplified Chinese, negative
			// stores 2 and switches to English; changeLanguage then restarts the activity.
			setChange.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					window.dismiss();
					final CustomDialog.Builder builder = new CustomDialog.Builder(MainActivity.this,R.layout.languagedialog);
					builder.setTitle(getResources().getString(R.string.setlanguage));
					builder.setPositiveButton(getResources().getString(R.string.chinnese),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									editor.putInt("language", 1);
									editor.commit();
									changeLanguage(Locale.SIMPLIFIED_CHINESE);
									arg0.dismiss();
								}
							});
					builder.setNegativeButton(getResources().getString(R.string.english),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									editor.putInt("language", 2);
									editor.commit();
									changeLanguage(Locale.ENGLISH);
									arg0.dismiss();
								}
							});
					Dialog dialog = builder.create();
					dialog.show();
				}
			});
			// Logs open only in local mode. Leaving for FileActivity stops auto send and the USB
			// poll, calls MyApplication.deleteActivity for this activity and finishes it.
			setLog.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if(ArrayModel.isRemote)
					{
						showTip(getResources().getString(R.string.remotetip));
					}else
					{
						window.dismiss();
						sendOrder("SetAutoSend:0>");
						timerHandler.removeCallbacks(runnable);
						MyApplication.deleteActivity(MainActivity.this);
						finish();
						Intent intent = new Intent(MainActivity.this,FileActivity.class);
						startActivity(intent);
					}
				}
			});
			// With a network present, a progress dialog that outside taps cannot close is shown
			// and passed to CheckVersionTask.
			setUpdate.setOnClickListener(new View.OnClickListener(){
          	  public void onClick(View arg0){
          		window.dismiss();
          		if(PubMethod.checkNetwork(MainActivity.this)){
          			ProgressDialog dialog = new ProgressDialog(MainActivity.this);
    		    	dialog.setCanceledOnTouchOutside(false);
    		    	dialog.setMessage(getResources().getString(R.string.update));
    		    	dialog.show();
    		    	CheckVersionTask task = new CheckVersionTask(MainActivity.this,dialog);
    		    	task.isNeedUpdata();
          		}else
          		{
          			showTip(getResources().getString(R.string.netException));
          		}
          	  }});
			// Despite its id, this button shows the help text R.string.tip with only a cancel
			// button.
			setLanguage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					window.dismiss();
					final CustomDialog.Builder builder = new CustomDialog.Builder(MainActivity.this,
							R.layout.basedialog);
					builder.setTitle(getResources().getString(R.string.help));
					builder.setMessage(getResources().getString(R.string.tip));
					builder.setNegativeButton(getResources().getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							});
					Dialog dialog = builder.create();
					dialog.show();
				}
			});
			setAbout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					window.dismiss();
					final CustomDialog.Builder builder = new CustomDialog.Builder(MainActivity.this,
							R.layout.basedialog);
					builder.setTitle(getResources().getString(R.string.about));
					// App version from getVersion plus the hardware version captured from the
					// Version reply, which stays empty until one arrives.
					builder.setMessage(getVersion()+"\r\n"+getResources().getString(R.string.hardware)+version);
					builder.setNegativeButton(getResources().getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							});
					Dialog dialog = builder.create();
					dialog.show();
				}
			});
			window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		} catch (Exception ex) {
		}
	}
	
	public void showSetDevice() {
		try
		{
			View v = LayoutInflater.from(this).inflate(R.layout.devicedialog, null);
			final PopupWindow window = new PopupWindow(v, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, true);
			window.setTouchable(true);
			window.setOnDismissListener(new poponDismissListener());
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setOutsideTouchable(true);
			backgroundAlpha(0.3f);
			Button setTimes = (Button) v.findViewById(R.id.setTimes);
		    Button setModel = (Button) v.findViewById(R.id.setModel);
		    Button setZero = (Button) v.findViewById(R.id.setZero);
		    // Mode and calibration both pause the stream before opening their popup; that popup's
		    // dismiss listener resumes it.
		    setModel.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					window.dismiss();
					 if(ArrayModel.isRemote)
					 {
						 remoteHandle.removeCallbacks(remoteRun);
					 }else
					 {
						 sendOrder("SetAutoSend:0>");
					 }
				    ArrayModel.isPause=true;
					showPGAModel();
				}});
			setTimes.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					window.dismiss();
					if(ArrayModel.isRemote)
					 {
						 remoteHandle.removeCallbacks(remoteRun);
					 }else
					 {
						 sendOrder("SetAutoSend:0>");
					 }
					ArrayModel.isPause=true;
					showCalibDialog();
				}});
			setZero.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					window.dismiss();
					final CustomDialog.Builder builder = new CustomDialog.Builder(MainActivity.this,R.layout.normaldialog);
					builder.setTitle(getResources().getString(R.string.help));
					builder.setMessage(getResources().getString(R.string.zerotip));
					builder.setPositiveButton(getResources().getString(R.string.ok),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									try
									{
									    arg0.dismiss();
									    progressDialog.setMessage("Loading...");
				    				    progressDialog.show();
									    // Runs off the main thread so the two 2-second waits do
									    // not block the UI: stream paused, SetZero> sent after 2
									    // s, and 2 s later the stream resumes.
									    new Thread()
									    {
										   public void run() 
										   { 
											   if(ArrayModel.isRemote)
												 {
													 remoteHandle.removeCallbacks(remoteRun);
												 }else
												 {
													 sendOrder("SetAutoSend:0>");
												 }
											   ArrayModel.isPause=true;
												   try {
												
													Thread.sleep(2000);
													sendOrder("SetZero>");
													Thread.sleep(2000);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											   // Resumes only if isPause is still set, so a dismiss
											   // that already restarted the stream meanwhile is not
											   // repeated.
											   if(ArrayModel.isPause)
												{
													ArrayModel.isPause=false;
													if(ArrayModel.isRemote)
													{
														remoteHandle.postDelayed(remoteRun, 1000);
													}else
													{
														sendOrder("SetAutoSend:1>");
													}
												}
											   progressDialog.dismiss();
										   }; 
									       }.start();							       
									}catch(Exception ex)
									{
										showTip(ex.getMessage());
									}
								}
							});
					builder.setNegativeButton(getResources().getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							});
					Dialog dialog = builder.create();
					dialog.show();
					
				}});
			
			window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		} catch (Exception ex) {
		}
	}
	
	private void showUnLogin(){
		try{
			final CustomDialog.Builder builder=new CustomDialog.Builder(this,R.layout.unlogindialog);
			// Login closes this dialog and opens the credential popup; Register opens the
			// registration dialog.
			builder.setPositiveButton(getResources().getString(R.string.login), new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                	arg0.dismiss();
                	showLogin();
                }
            });
			builder.setNegativeButton(getResources().getString(R.string.regist), new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                	showRegist();
                	arg0.dismiss();
                }
            });
			builder.create().show();
		}catch(Exception ex)
		{
			
		}
	}
	
	private void showLogin(){
		try
		{
			View v=LayoutInflater.from(this).inflate(R.layout.logindialog,null);
		    final PopupWindow window= new PopupWindow(v, LayoutParams.WRAP_CONTENT,  
				LayoutParams.WRAP_CONTENT, true);
		    window.setTouchable(true);
		    backgroundAlpha(0.3f);
		    window.setOnDismissListener(new poponDismissListener());
		    final EditText editUser=(EditText)v.findViewById(R.id.editUser);
		    final EditText editPass=(EditText)v.findViewById(R.id.editPass);
		    final CheckBox cbRember=(CheckBox)v.findViewById(R.id.cbRember);
		    // The remember choice is stored as soon as the box changes, before login is pressed.
		    cbRember.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					editor.putBoolean("isRember", arg1);
					editor.commit();
				}
			});
		    // With remember on, saved credentials are filled in; the saved password is empty if
		    // remember was off at the last login.
		    if(preferences.getBoolean("isRember", false))
		    {
		    	editUser.setText(preferences.getString("username", ""));
		    	editPass.setText(preferences.getString("password", ""));
		    	cbRember.setChecked(true);
		    }
		    Button negBtn=(Button)v.findViewById(R.id.negativeButton);
		    negBtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	            	window.dismiss();
	            }
			});
		    Button posBtn=(Button)v.findViewById(R.id.positiveButton);
		    posBtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	            	String user=editUser.getText().toString();
	            	String pass=editPass.getText().toString();
	            	// Blank or whitespace-only fields are rejected; the typed values themselves
	            	// are stored untrimmed.
	            	if("".equals(user.trim())||"".equals(pass.trim()))
	            	{
	            		showTip(getResources().getString(R.string.notnull));
	            	}else
	            	{
	            		editor.putString("username", user);
	            		// The username is always saved; the password only when remember is
	            		// checked.
	            		editor.putString("password", cbRember.isChecked()?pass:"");
	            		editor.commit();
	            		progressDialog.setMessage(getResources().getString(R.string.loging));
	    		    	progressDialog.show();
	            		// LoginTask runs the HTTP request in the background, and its onPostExecute
	            		// closes the progress dialog.
	            		new LoginTask().execute(user,pass);
	            		window.dismiss();
	            	}
	            }
			});
		    window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}catch(Exception ex){}
	}
	
	private void showRegist(){
		try{
			final CustomDialog.Builder builder=new CustomDialog.Builder(this,R.layout.registdialog);
			builder.setTitle(getResources().getString(R.string.regist));
			builder.setPositiveButton(getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                	Pattern p = Pattern.compile(pm);
    				Pattern p1 = Pattern.compile(ph);
    				String user=builder.getRegstUser().getText().toString();
    				String pass=builder.getRegstPass().getText().toString();
                	String again=builder.getRegstAgain().getText().toString();
                	String name=builder.getRegstName().getText().toString();
                	String phone=builder.getRegstPhone().getText().toString();
                	String company=builder.getRegstCompany().getText().toString();
                	// Checks run in order and stop at the first failure with its own tip: no empty
                	// field (phone and company also not blank), username rule pm, password of at
                	// least 6 chars, matching confirmation, phone rule ph. Only when all pass is
                	// the dialog dismissed and RegistTask started.
                	if("".equals(user)||"".equals(pass)||"".equals(again)||"".equals(name)
                			||"".equals(phone.trim())||"".equals(company.trim()))
                	{
                		showTip(getResources().getString(R.string.notnull));
                	}else{
                		Matcher m=p.matcher(user);
    				    Matcher m1=p1.matcher(phone);
    				    if(m.matches())
    				    {
    				    	if(pass.length()>5)
    				    	{
    				    		if(again.equals(pass))
        				    	{
        				    		if(m1.matches())
        				    		{
        				    			arg0.dismiss();
        				    			new RegistTask().execute(user,pass,name,phone,company);
        				    			progressDialog.setMessage(getResources().getString(R.string.registing));
        				    	    	progressDialog.show();
        				    		}else
        				    		{
        				    			showTip(getResources().getString(R.string.errphone));
        				    		}
        				    	}else
        				    	{
        				    		showTip(getResources().getString(R.string.buyizhi));
        				    	}
    				    	}else
    				    	{
    				    		showTip(getResources().getString(R.string.passlength));
    				    	}
    				    	
    				    }else
    				    {
    				    	showTip(getResources().getString(R.string.userrule));
    				    }
                	}
                }
            });
			builder.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                	arg0.dismiss();
                }
            });
			builder.create().show();
		}catch(Exception ex){}
	}
	
	private String encrypt(String key,String pass) {
		try {
			// DES in CBC mode with PKCS5 padding; the key's UTF-8 bytes serve as DES key and as
			// IV, which must be exactly 8 bytes, so a key of another length makes a call throw and
			// the method return null. Output is lowercase hex, two chars per byte: a 5-byte input
			// pads to one 8-byte block, giving 16 hex chars.
			Cipher c1 = Cipher.getInstance("DES/CBC/PKCS5Padding");
			DESKeySpec dks = new DESKeySpec(key.getBytes("UTF-8"));
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = skf.generateSecret(dks);
			IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
			c1.init(Cipher.ENCRYPT_MODE, securekey, iv);
			byte[] bs = c1.doFinal(pass.getBytes("UTF-8"));
			return toHexString(bs);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public static String toHexString(byte b[]) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xff stops sign extension, so byte -1 gives "ff" rather than
			// "ffffffff"; single digits are zero-padded, so 10 gives "0a".
			String hex = Integer.toHexString(0xff & b[i]);
			if (hex.length() < 2)
				hex = "0" + hex;
			hexString.append(hex);
		}
		return hexString.toString();
	}
	
	public static String getNow(){
		// Sent, encrypted, as the DateTime field: year/month/day then 24-hour time, in the default
		// locale and time zone.
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return dateFormat.format(new Date());
	}
	
	private void showInLogin()
	{
		try{
			View v=LayoutInflater.from(this).inflate(R.layout.inlogindialog,null);
			final PopupWindow window= new PopupWindow(v, LayoutParams.WRAP_CONTENT,  
						LayoutParams.WRAP_CONTENT, true);
            window.setTouchable(true);
            window.setOnDismissListener(new poponDismissListener());
    	    window.setBackgroundDrawable(new BitmapDrawable());
    	    window.setOutsideTouchable(true);
            Button posBtn=(Button)v.findViewById(R.id.positiveButton);
            posBtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	            	// Upload mode serves the local meter's readings to the server, so a USB device
	            	// must be attached; the socket work starts in uploadDevice.
	            	if(isConn())
		    		{
	            		window.dismiss();
			    		progressDialog.setMessage(getResources().getString(R.string.uploading));
				    	progressDialog.show();
			    		uploadDevice();
		    		}else
		    		{
		    			showTip(getResources().getString(R.string.localtip));
		    		}
	            }
			});
            Button negBtn=(Button)v.findViewById(R.id.negativeButton);
            negBtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	            	window.dismiss();
	            	progressDialog.setMessage(getResources().getString(R.string.downloading));
			    	progressDialog.show();
			    	// Download mode connects to the server to read a remote unit on a worker
			    	// thread, using the CONLOGIN1 text built after a successful login.
			    	new Thread(){
						public void run()
						{
							connServer(CONLOGIN1);
						};
					}.start();
	            }
			});
            Button logBtn=(Button)v.findViewById(R.id.logoutButton);
            logBtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	            	// Logout returns to local mode: the receive loop and remote polling stop and
	            	// the credentials in ArrayModel are cleared, while those in preferences stay.
	            	relativetitle.setBackgroundColor(Color.BLACK);
	            	ArrayModel.reciveFlag=false;
	            	ArrayModel.isRemote=false;
	            	remoteHandle.removeCallbacks(remoteRun);
	            	ArrayModel.loginUser="";
	            	ArrayModel.loginPass="";
	            	window.dismiss();
	            }
			});
            window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}catch(Exception ex)
		{
			
		}
	}
	
	public String getVersion()
	  {
	    String edition = "";
	    try {
	    // Falls back to the name without a version when the package lookup fails.
	    edition=getResources().getString(R.string.software)+"VoltOTG v"+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	    }catch(Exception ex)
	    {
	    ex.printStackTrace();
	    edition=getResources().getString(R.string.software)+"VoltOTG";
	    }
	    return edition;
	  }
	
	public void changeLanguage(Locale locale){
  	  Configuration config=getResources().getConfiguration();
  	  Resources resources=getResources();
	  DisplayMetrics dm=resources.getDisplayMetrics();
	  // Changes the resources' locale, then finishes and restarts this activity so its layout is
	  // inflated with the new strings.
	  config.locale=locale;
	  resources.updateConfiguration(config, dm);
	  finish();
	  Intent intent=new Intent();
	  intent.setClass(this,MainActivity.class);
	  Bundle bundle=new Bundle();
	  bundle.putBoolean("init", true);
	  intent.putExtras(bundle);
	  startActivity(intent);
    }
	
	public void showUnitDialog(View view){
	    try{
		final CustomDialog.Builder builder=new CustomDialog.Builder(this,R.layout.unitdialog);
		builder.setTitle(getResources().getString(R.string.unitsel));
		builder.setPositiveButton(getResources().getString(R.string.ssd), new android.content.DialogInterface.OnClickListener() {
               public void onClick(DialogInterface arg0, int arg1) {
            	   // Positive selects mV (unit 1), negative V (unit 2). Switching clears the
            	   // chart, its labels and index so values in different units never share a plot;
            	   // picking the current unit only shows a tip and does not dismiss.
            	   if(preferences.getInt("unit", 1)==2){
            		   Curve.series1.clear();
            		   Curve.renderer.clearXTextLabels();
            		   index=0;
		    		   editor.putInt("unit", 1);
		    		   editor.commit();
		    		   unitText.setText("mV");
		    		   arg0.dismiss();
            	   }else{
            		   showTip(getResources().getString(R.string.alreadymv));
            	   }
               }
           });
       builder.setNegativeButton(getResources().getString(R.string.hsd), new android.content.DialogInterface.OnClickListener() {
               public void onClick(DialogInterface arg0, int arg1) {
            	   if(preferences.getInt("unit", 1)==1){
            		   Curve.series1.clear();
            		   Curve.renderer.clearXTextLabels();
            		   index=0;
		    		   editor.putInt("unit", 2);
		    		   editor.commit();
		    		   unitText.setText("V");
		    		   arg0.dismiss();
            	   }else{
            		   showTip(getResources().getString(R.string.alreadyv));
            	   }
               }
           });
       Dialog dialog=builder.create();
	   dialog.show();
	    }catch(Exception ex)
	    {
	    }
	}
	public void backgroundAlpha(float bgAlpha){
  	  // Sets the alpha of the whole window: 0.3 while a popup is up, back to 1 on dismiss.
  	  WindowManager.LayoutParams lp=getWindow().getAttributes();
  	  lp.alpha=bgAlpha;
  	  getWindow().setAttributes(lp);
    } 
	class poponDismissListener implements OnDismissListener{

    @Override  
    public void onDismiss(){  
    	backgroundAlpha(1f);
    	// Resumes a paused stream: remote polling restarts after 1 s, local mode re-enables auto
    	// send. Clearing isPause first keeps a later dismiss from restarting it again.
    	if(ArrayModel.isPause)
    	{
    		ArrayModel.isPause=false;
    		if(ArrayModel.isRemote)
    		{
    			remoteHandle.postDelayed(remoteRun, 1000);
    		}else
    		{
    			sendOrder("SetAutoSend:1>");
    		}
    	}
    }
	}
	
	private boolean isConn() {
		UsbManager mUsbMgr = (UsbManager) getSystemService(Context.USB_SERVICE);
		// True when any USB device is attached, whatever its type.
		HashMap<String, UsbDevice> mDevList = mUsbMgr.getDeviceList();
		if (mDevList.size() == 0) {
			
			return false;
		}else {
			
			return true;
		}
	}
	private void fillCurve(){
		try{
			double volt = ArrayModel.device.getVolt();
			// In V mode the plotted value is converted, so 1234 mV is plotted as
			// saveTwoDouble(1.234).
			if(preferences.getInt("unit", 1)==2){
				volt=PubMethod.saveTwoDouble(volt/1000f);
			}
			// Until the window is full each point goes at x = count+1, so readings 0 to 80 fill x
			// = 1 to 81. From reading 81 on, the oldest point is removed and the new one placed at
			// x = 82; the shift below moves all x down by one, keeping 81 points at x = 1 to 81.
			if(index>80)
			{
				Curve.series1.remove(0);
				Curve.series1.add(82, volt);
			}else
			{
				Curve.series1.add(Curve.series1.getItemCount()+1, volt);
			}
			
			// Every 16th reading adds a time label, writes a log line and checks the alarm; the
			// label is the part of PubMethod.getTime after its first space.
			if(index%16==0)
			{
				tList.add(PubMethod.getTime().substring(PubMethod.getTime().indexOf(" ")+1));
				if(index>80)
				{
					Curve.renderer.addXTextLabel(80.0f, PubMethod.getTime().substring(PubMethod.getTime().indexOf(" ")+1));
				}else
				{
					Curve.renderer.addXTextLabel(index, PubMethod.getTime().substring(PubMethod.getTime().indexOf(" ")+1));
				}
				PubMethod.addLog(PubMethod.getTime()+","+volt, "Log");
				double upper=Double.parseDouble(preferences.getString("upper", "4096"));
				double lower=Double.parseDouble(preferences.getString("lower", "0"));
				if(ArrayModel.device.getVolt()>upper)
				{
					realVolt.setTextColor(Color.RED);
					// Out of range starts the looping alarm; back in range pauses it.
					playRecord();
				}else if(ArrayModel.device.getVolt()<lower)
				{
					realVolt.setTextColor(Color.BLUE);
					playRecord();
				}else
				{
					realVolt.setTextColor(Color.GREEN);
					if (player != null && player.isPlaying()) {
						player.pause();
					}
				}
			}
			// once the window is full, shift every point one step left
			if(index>80)
			{
				double[] ys=new double[Curve.series1.getItemCount()];
				int[] xs=new int[Curve.series1.getItemCount()];
				for(int i=0;i<Curve.series1.getItemCount();i++){
					xs[i]=(int)(Curve.series1.getX(i)-1);
					ys[i]=Curve.series1.getY(i);
				}
				Curve.series1.clear();
				Curve.renderer.clearXTextLabels();
				// Labels are rebuilt after the shift: point i stands for reading index-80+i, and
				// its label is tList entry size-1-index/16+(index-80+i)/16. With index 96 and 7
				// entries, i = 0 maps to reading 16 and entry 1, and i = 80 maps to reading 96 and
				// entry 6, the newest.
				for(int i=0;i<xs.length;i++){
					Curve.series1.add(xs[i], ys[i]);
					if((index-80+i)%16==0)
					{
						Curve.renderer.addXTextLabel(xs[i], tList.get(tList.size()-1-index/16+(index-80+i)/16));
					}
				}
			}
			
			
			// The y axis extends by the data span on each side: min 1000 and max 1200 give 800 to
			// 1400. A flat series uses span 5, so 1000 alone gives 995 to 1005.
			double max = Curve.series1.getMaxY();
			double min = Curve.series1.getMinY();
			double span = max - min;
			if (span == 0) {
				span = 5;
			}
			Curve.renderer.setYAxisMax(max + span);
			Curve.renderer.setYAxisMin(min - span);
			Curve.chart.invalidate();
			
		}catch(Exception ex)
		{
			
		}
	}
	
	 public void setAlert(View view){
		 try{
			 final CustomDialog.Builder builder=new CustomDialog.Builder(this, R.layout.alarmdialog);
			 builder.setTitle(getResources().getString(R.string.setalarm));
			 builder.setPositiveButton(getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface arg0, int arg1) {
	                	String upperStr=builder.getEditUpper().getText().toString().trim();
	                	String lowerStr=builder.getEditLower().getText().toString().trim();
	                	// Both values must be present and numeric, and lower may equal upper but
	                	// not exceed it; they are stored as trimmed text, which fillView and
	                	// fillCurve parse again on each use.
	                	if(!PubMethod.isNullOrEmpty(upperStr)&&!PubMethod.isNullOrEmpty(lowerStr)){
	                		if(PubMethod.isDouble(upperStr)&&PubMethod.isDouble(lowerStr)){
	                			double upper=Double.parseDouble(upperStr);
	                			double lower=Double.parseDouble(lowerStr);
	                			if(lower>upper){
	                				showTip(getResources().getString(R.string.alert));
	                			}else{
	                				upAlert.setText(upperStr);
				                	lowAlert.setText(lowerStr);
				                	editor.putString("upper", upperStr);
				                	editor.putString("lower", lowerStr);
				                	editor.commit();
				                	arg0.dismiss();
	                			}
	                		}else{
	                			showTip(getResources().getString(R.string.format));
	                		}
	                	}else{
	                		showTip(getResources().getString(R.string.notnull));
	                	}
	                }
	            });
			 builder.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface arg0, int arg1) {
	                	arg0.dismiss();
	                }
	            });
			 Dialog dialog=builder.create();
			 dialog.show();
		 }catch(Exception ex){}
	 }
	 /**
	  * Main-thread handler that schedules remoteRun.
	  */
	 Handler remoteHandle=new Handler();
	 Runnable remoteRun=new Runnable(){
		@Override
		public void run() {
			// Reschedules itself before sending, so polling continues every second until
			// removeCallbacks; each reply comes back through sendOrderThread as a what==3 message.
			remoteHandle.postDelayed(remoteRun, 1000);
			sendOrderThread("ReadVolt>",ArrayModel.socket);
		}};
	 public void showCalibDialog(){
		 try{
			 View v = LayoutInflater.from(this).inflate(R.layout.calibdialog, null);
			 final PopupWindow window = new PopupWindow(v, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, true);
				window.setTouchable(true);
	            window.setOnDismissListener(new poponDismissListener());
	    	    window.setBackgroundDrawable(new BitmapDrawable());
	    	    window.setOutsideTouchable(true);
	    	    backgroundAlpha(0.3f);
	    	    final Button sure=(Button)v.findViewById(R.id.positiveButton);
	    	    Button cancel=(Button)v.findViewById(R.id.negativeButton);
	    	    final EditText editScale=(EditText)v.findViewById(R.id.editUpper);
	    	    final EditText editCalib=(EditText)v.findViewById(R.id.editLower);
	    	    // Prefilled with the last stored values, defaulting to 1 and 0.
	    	    editScale.setText(preferences.getFloat("bcs", 1f)+"");
	    	    editCalib.setText(preferences.getInt("calib", 0)+"");
	    	    sure.setOnClickListener(new View.OnClickListener() {
	    	      public void onClick(View arg0) {
	    	    	  String scaleStr=editScale.getText().toString().trim();
	    	    	  String calibStr=editCalib.getText().toString().trim();
	    	    	  if(PubMethod.isNullOrEmpty(scaleStr)||PubMethod.isNullOrEmpty(calibStr)){
	    	    		  showTip(getResources().getString(R.string.notnull));
	    	    	  }else{
	    	    		  if(PubMethod.isDouble(scaleStr)&&PubMethod.isInteger(calibStr)){
	    	    			  float scale=(float) Double.parseDouble(scaleStr);
	    	    			  int calib=Integer.parseInt(calibStr);
	    	    			  // Accepted ranges are 0.05 to 20 for the scale and -500 to 500 for
	    	    			  // calib, bounds included; scale 1.5 with calib -20 sends
	    	    			  // "SetScale:1.5,-20>".
	    	    			  if(scale>20||scale<0.05f){
	    	    				  showTip(getResources().getString(R.string.coefficientrange));
	    	    			  }else if(calib>500||calib<-500){
	    	    				  showTip(getResources().getString(R.string.calibrange));
	    	    			  }else{
	    	    				  editor.putFloat("bcs", scale);
			    	    		  editor.putInt("calib", calib);
			    	    		  editor.commit();
			    	    		  sendOrder("SetScale:"+scale+","+calib+">");
			    	    		  try {
									// The 300 ms wait sits between the command and the dismiss,
									// whose listener resumes the stream.
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
			    	    		  window.dismiss();
	    	    			  }
	    	    		  }else{
	    	    			  showTip(getResources().getString(R.string.format));
	    	    		  }
	    	    	  }
	    	      }});
	    	    cancel.setOnClickListener(new View.OnClickListener() {
		    	      public void onClick(View arg0) {
		    	    	window.dismiss();    
		    	      }});
	    	    window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		 }catch(Exception ex){}
	 }
	 public void showAutoDialog(View view){
		 // Bound from the layout; pauses the stream like the device menu's mode button before
		 // showing the same popup.
		 if(ArrayModel.isRemote)
		 {
			 remoteHandle.removeCallbacks(remoteRun);
		 }else
		 {
			 sendOrder("SetAutoSend:0>");
		 }
		 ArrayModel.isPause=true;
		 showPGAModel();
	 }
	 private void showPGAModel(){
		 try{
			 View v = LayoutInflater.from(this).inflate(R.layout.autodialog, null);
			 final PopupWindow window = new PopupWindow(v, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, true);
				window.setTouchable(true);
	            window.setOnDismissListener(new poponDismissListener());
	    	    window.setBackgroundDrawable(new BitmapDrawable());
	    	    window.setOutsideTouchable(true);
	    	    backgroundAlpha(0.3f);
	    	    Button posBtn=(Button)v.findViewById(R.id.positiveButton);
	    	    posBtn.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View arg0) {
		            	// Positive sends SetMode:0> and hides the PGA row; negative sends
		            	// SetMode:1> and shows it.
		            	sendOrder("SetMode:0>");
		            	pgaLayout.setVisibility(View.GONE);
		            	try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		            	// Resumes here instead of in the dismiss listener; clearing isPause first
		            	// keeps the dismiss that follows from resuming a second time.
		            	if(ArrayModel.isPause)
		            	{
		            		ArrayModel.isPause=false;
		            		if(ArrayModel.isRemote)
		            		{
		            			remoteHandle.postDelayed(remoteRun, 1000);
		            		}else
		            		{
		            			sendOrder("SetAutoSend:1>");
		            		}
		            	}
		            	window.dismiss();
		            }
				});
	    	    Button negBtn=(Button)v.findViewById(R.id.negativeButton);
	    	    negBtn.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View arg0) {
		            	sendOrder("SetMode:1>");
		            	pgaLayout.setVisibility(View.VISIBLE);
		            	try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		            	if(ArrayModel.isPause)
		            	{
		            		ArrayModel.isPause=false;
		            		if(ArrayModel.isRemote)
		            		{
		            			remoteHandle.postDelayed(remoteRun, 1000);
		            		}else
		            		{
		            			sendOrder("SetAutoSend:1>");
		            		}
		            	}
		            	window.dismiss();
		            }
				});
	    	    window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		 }catch(Exception ex){}
	 }
	 public void showManualDialog(View view){
		 try{
			 if(ArrayModel.isRemote)
			 {
				 remoteHandle.removeCallbacks(remoteRun);
			 }else
			 {
				 sendOrder("SetAutoSend:0>");
			 }
			 ArrayModel.isPause=true;
			 View v = LayoutInflater.from(this).inflate(R.layout.manualdialog, null);
			 final PopupWindow window = new PopupWindow(v, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, true);
				window.setTouchable(true);
	            window.setOnDismissListener(new poponDismissListener());
	    	    window.setBackgroundDrawable(new BitmapDrawable());
	    	    window.setOutsideTouchable(true);
	    	    Button sure=(Button)v.findViewById(R.id.positiveButton);
	    	    Button cancel=(Button)v.findViewById(R.id.negativeButton);
	    	    RadioButton rd1=(RadioButton)v.findViewById(R.id.rd1);
	    	    RadioButton rd2=(RadioButton)v.findViewById(R.id.rd2);
	    	    RadioButton rd3=(RadioButton)v.findViewById(R.id.rd3);
	    	    RadioButton rd4=(RadioButton)v.findViewById(R.id.rd4);
	    	    // Preselects the radio matching pgaX: 1, 2, 4 and 8 map to rd1 to rd4, and any
	    	    // other value leaves none checked.
	    	    switch(pgaX)
	    	    {
	    	    case 1:
	    	    	rd1.setChecked(true);
	    	    	break;
	    	    case 2:
	    	    	rd2.setChecked(true);
	    	    	break;
	    	    case 4:
	    	    	rd3.setChecked(true);
	    	    	break;
	    	    case 8:
	    	    	rd4.setChecked(true);
	    	    	break;
	    	    default:
	    	    	break;
	    	    }
	    	    // Each listener writes pgaX as soon as its radio is checked, so a choice made
	    	    // before cancel stays in pgaX and is preselected next time.
	    	    rd1.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						if(arg1)
						{
							pgaX=1;
						}
					}
				});
	    	    rd2.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						if(arg1)
						{
							pgaX=2;
						}
					}
				});
	    	    rd3.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						if(arg1)
						{
							pgaX=4;
						}
					}
				});
	    	    rd4.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						if(arg1)
						{
							pgaX=8;
						}
					}
				});
	    	    sure.setOnClickListener(new View.OnClickListener() {
		    	      public void onClick(View arg0) {
		    	    	pgaText.setText(pgaX+"");
		    	    	// pgaX 4 sends "SetPga:4>"; the stream resumes in the dismiss listener
		    	    	// after the 300 ms wait.
		    	    	sendOrder("SetPga:"+pgaX+">");
		    	    	try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		    	    	window.dismiss(); 
		    	      }});
	    	    cancel.setOnClickListener(new View.OnClickListener() {
		    	      public void onClick(View arg0) {
		    	    	window.dismiss();    
		    	      }});
	    	    window.showAtLocation(view, Gravity.CENTER, 0, 0);
		 }catch(Exception ex){}
		 
	 }
	 /**
	  * Value chosen in the manual dialog, one of 1, 2, 4 or 8; starts at 1.
	  */
	 int pgaX=1;
	 
	 //show the mesg
	 private void showTip(String str){
		 Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	 }
	 //move the needle
	 private void changePoint(float degree){
		 // setRotation takes degrees, clockwise, around the view's pivot.
		 imageLine.setRotation(degree);
	 }
	 
	 /**
	  * Opens a fixed web page through ACTION_VIEW.
	  */
	 public void turnToWeb(View view){
		 Intent it=new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.vendor.example"));
		 startActivity(it);
	 }
	 private class readThread extends Thread {
			Handler mhandler;

			readThread(Handler h) {
				mhandler = h;
				this.setPriority(Thread.MIN_PRIORITY);
			}

			@Override
			public void run() {
				// Each pass sleeps 200 ms, then reads up to 512 chars and posts only non-empty
				// reads as what==1 with the text in msg.obj. Reads are not joined, so a reply
				// split across two reads reaches the handler as two messages.
				while (READ_ENABLE) {
					Message msg = mhandler.obtainMessage();
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					synchronized (ThreadLock) { // 获得索求对象锁
						if (uartInterface == null)
						{
						}
						else
						{
							actualNumBytes = uartInterface.ReadData(readBuffer, 64*8);
							if(actualNumBytes>0)
							{
								msg.obj = new String(readBuffer, 0, actualNumBytes);
								msg.what = 1;
								mhandler.sendMessage(msg);
							}
							
						}
					}
				}
			}
		}
	 
	 private void uploadDevice(){
		 try{
			// After asking IpDAL for a socket to the server, waits 2 s on the calling thread; a
			// worker then checks ArrayModel.socket and does nothing more if it is missing or
			// unconnected.
			IpDAL.getSocket(serverIp,serverPort);
		    Thread.sleep(2000);
		    new Thread() { 
		     public void run() 
		     { 
		    	 if(ArrayModel.socket==null||!ArrayModel.socket.isConnected())
		    	 {

		    	 }else
		    	 {
		    		 // reciveFlag keeps reciveData looping; logout and exit clear it.
		    		 ArrayModel.reciveFlag=true;
		    		 reciveData(ArrayModel.socket);
		    	 }
		     }; 
		     }.start();
		 }catch(Exception ex){
		 }
	 }
	 
	 private void reciveData(Socket socket){
		 try{
			 if(socket.isConnected())
			 {
				 while(ArrayModel.reciveFlag)
				 {
					InputStream intput = socket.getInputStream();
					// Reads only what is already available, once a second; nothing available gives
					// an empty string, which is skipped. The loop ends when reciveFlag is cleared
					// or on any exception.
					byte[] buffer = new byte[intput.available()];
					intput.read(buffer);
					String data;
					// 0xBB 0x99 0x05 is the server's heartbeat packet
					if (buffer.length == 3 && buffer[0] == (byte) 0xBB && buffer[1] == (byte) 0x99
							&& buffer[2] == 0x05) {
						data = "heart";
					} else {
						data = new String(buffer);
					}
					if (!PubMethod.isNullOrEmpty(data)) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("data", data);
						message.setData(bundle);
						message.what = 1;
						recievHandler.sendMessage(message);
					}
					Thread.sleep(1000);
				 }
			 }
		 }catch(Exception ex)
		 {
	
		 }
	 }
	 Handler recievHandler = new Handler() {
		 public void handleMessage(android.os.Message msg) {
			 // Answers server commands on behalf of the local meter; tests run in order and the
			 // first match wins.
			 String data = msg.getData().getString("data");
			 if (data.contains("call pritavia!")) {
				 uploadOrderThread("enter config state",ArrayModel.socket);
			 } else if (data.contains("display configs!")) {
				 // Reply to the config query: fixed device fields plus the server address, port
				 // and logged-in credentials; sending it also turns the title brown and closes the
				 // upload progress dialog.
				 String ret = "device MAC:" + "00-0B-3C-6D-FF-AA\r\n"+"device ipaddress:"
				 + "192.168.1.188\r\n"+"device netmask:"
				 + "255.255.255.0\r\n"+"device gateway:"
				 + "192.168.1.2\r\n"+"host ipaddress:"
				 + serverIp+"\r\n"+"connection type:"
				 + "tcp\r\n"+"host port:"
				 + serverPort+"\r\n"+"user name:"
				 + ArrayModel.loginUser + "\r\n"+"user password:"
				 + ArrayModel.loginPass+"\r\n"+"firmware:"
				 + "VoltOTG";
				 uploadOrderThread(ret,ArrayModel.socket);
				 relativetitle.setBackgroundColor(Color.rgb(0x99, 0x66, 0x00));
				 progressDialog.dismiss();
			 }else if("heart".equals(data))
			 {
				 uploadOrderThread(data,ArrayModel.socket);
			 }else if(data.contains("ReadVolt>"))
			 {
				 // Replies with the last local reading in the "Voltage:<mv>mv,PGA=<n><" form that
				 // handler parses on the polling side.
				 String ret = "Voltage:" + ArrayModel.device.getVolt() + "mv,PGA="
				 + ArrayModel.device.getPga() + "<";
				 uploadOrderThread(ret,ArrayModel.socket);
			 }else if(data.contains("ReadScale>"))
			 {
				 String ret = "Scale:" + preferences.getFloat("bcs", 1f) + ",Calib:"
				 + preferences.getInt("calib", 0) + "<";
				 uploadOrderThread(ret,ArrayModel.socket);
			 }else if(data.contains("ReadVersion>"))
			 {
				 String ret = "Version:" + version + "<";
			     uploadOrderThread(ret,ArrayModel.socket);
			 }else if(data.contains("SetMode:")||data.contains("SetPga:")||data.contains("SetScale:"))
			 {
				 // A set command ending in '>' is forwarded to the serial device with auto send
				 // stopped around it, with waits of 300, 500, 500 and 300 ms, then an empty upload
				 // goes to the server.
				 if(data.contains(">"))
				 {
					 try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					 sendOrder("SetAutoSend:0>");
					 
					 try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					 sendOrder(data);
					 try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					 sendOrder("SetAutoSend:1>");
					 try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					 uploadOrderThread("",ArrayModel.socket);
				 }
			 }
		};
	 };
	 
	 /**
	  * One new thread per message keeps socket writes off the main thread; separate threads give
	  * no ordering between messages.
	  */
	 private void uploadOrderThread(final String order,final Socket socket){
		 new Thread() { 
		     public void run() 
		     {
		    	 IpDAL.uploadOrder(order,socket);
		     }; 
		 }.start();
	 }
	
	 private void connServer(final String con){
	        try {
	            byte[] buffer = new byte[4096];
	            // Runs on a worker thread with a new socket: read the greeting, send 'e', read,
	            // send the credential text, read. A reply containing "device ipaddress", like the
	            // config block recievHandler builds, marks success.
	            Socket client = new Socket(serverIp,serverPort);
	            BufferedInputStream bis = new BufferedInputStream(client.getInputStream());
	            bis.read(buffer);
	            OutputStream os = client.getOutputStream();
	            os.write('e');
	            os.flush();
	            bis.read(buffer);
	            os.write(con.getBytes());
	            bis.read(buffer);
	            if(new String(buffer).contains("device ipaddress"))
	            {
	            	// Then reads version and scale through IpDAL.sendOrder; only when both parse
	            	// are calibration saved, the chart cleared, this socket kept in ArrayModel and
	            	// remoteRun started.
	            	String data=IpDAL.sendOrder("ReadVersion>", client);
		            if(data.contains("Version:"))
		            {
		            	version=data.substring(data.indexOf(":")+1, data.indexOf("<")).trim();
		            	Thread.sleep(500);
		            	String scale=IpDAL.sendOrder("ReadScale>", client);
		            	if(scale.contains("Scale")&&scale.contains("Calib")&&scale.contains("<"))
						{
							String bcsStr=scale.substring(scale.indexOf(":")+1, scale.indexOf(",")).trim();
							String calibStr=scale.substring(scale.lastIndexOf(":")+1,scale.indexOf("<")).trim();
							if(PubMethod.isDouble(bcsStr)&&PubMethod.isDouble(calibStr))
							{
								float bcs=Float.parseFloat(bcsStr);
								int calib=Integer.parseInt(calibStr);
								editor.putFloat("bcs", bcs);
					    		    editor.putInt("calib", calib);
					    		    editor.commit();
					    		    Curve.series1.clear();
					    		    ArrayModel.socket=client;
									ArrayModel.isRemote=true;
									remoteHandle.postDelayed(remoteRun, 1000);
							}
						}
		            }
		            Thread.sleep(300);
		            // Repeats the exchange with CONLOGIN2, which lacks the ResetLogin line, on
		            // another socket; a pass without the marker, or one that throws, posts 17 to
		            // handler to close the progress dialog.
		            connServer(CONLOGIN2);
	            }else
	            {
	            	handler.sendEmptyMessage(17);
	            }
       	    } catch(Exception ex){
       	    ex.printStackTrace();
       	    handler.sendEmptyMessage(17);
       	       }
	}
	
	 /**
	  * Login texts for connServer, built in LoginTask after a successful login; null before that.
	  */
	 String CONLOGIN1;
	 String CONLOGIN2;
	 
	 private void sendOrderThread(final String order,final Socket socket){
		 new Thread() { 
		     public void run() 
		     {
		    	 // Posts whatever IpDAL.sendOrder returns to handler as what==3 under "data" for
		    	 // parsing.
		    	 String data=IpDAL.sendOrder(order,socket);
		    	 Message message=new Message();
				 Bundle bundle=new Bundle();
				 bundle.putString("data",data);
				 message.setData(bundle);
				 message.what=3;
				 handler.sendMessage(message);
		     }; 
		 }.start();
	 }
	 
	    /**
	     * Default server address and port; onCreate replaces the address with the stored "server"
	     * preference.
	     */
	    private String serverIp="203.0.113.10";
	    private int serverPort=16000;
	 class RegistTask extends AsyncTask{

			@Override
			protected Object doInBackground(Object... params) {
				String user=(String)params[0];
 			    String pass=(String)params[1];
 			    String name=(String)params[2];
 			    String phone=(String)params[3];
 			    String company=(String)params[4];
 			    
 			    List<NameValuePair> infos=new ArrayList<NameValuePair>();
 			    // Each field, including a fixed string and the current time, goes through encrypt
 			    // with KEY before being sent as a UTF-8 form.
 			    infos.add(new BasicNameValuePair("ServiceUserLogin",encrypt(KEY,"www.vendor.example")));
 				infos.add(new BasicNameValuePair("UserEmail",encrypt(KEY,user)));
 				infos.add(new BasicNameValuePair("UserPwd",encrypt(KEY,pass)));
 				infos.add(new BasicNameValuePair("Name",encrypt(KEY,name)));
 				infos.add(new BasicNameValuePair("Phone", encrypt(KEY,phone)));
 				infos.add(new BasicNameValuePair("CompanyName", encrypt(KEY,company)));
 				infos.add(new BasicNameValuePair("DateTime",encrypt(KEY,getNow())));
 				try{
 					HttpPost post=new HttpPost(registUrl);
 					post.setEntity(new UrlEncodedFormEntity(infos,HTTP.UTF_8));
 					HttpResponse response=new DefaultHttpClient().execute(post);
 					// Returns the body only on HTTP 200; other codes and exceptions give null.
 					if(response.getStatusLine().getStatusCode()==200)
 					{
 					return EntityUtils.toString(response.getEntity());
 					}
 				}catch(Exception ex)
 				{
 					ex.printStackTrace();
 				}
 				return null;
			}
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				// Body "1" means registered and "11" already exists; anything else is a failure,
				// while a null result only closes the progress dialog.
				if (result != null) {
					if("1".equals(result))
					{
						showTip(getResources().getString(R.string.registsucces));
					}else if("11".equals(result))
					{
						showTip(getResources().getString(R.string.isexist));
					}else
					{
						showTip(getResources().getString(R.string.registfail));
					}
				}
			}
			
		}
		
		class LoginTask extends AsyncTask{

			@Override
			protected Object doInBackground(Object... params) {
				String user=(String)params[0];
 			    String pass=(String)params[1];
 			    // Credentials go into ArrayModel before the request, since the CONLOGIN texts and
 			    // the config reply read them from there; they are cleared only when a non-"1" body
 			    // arrives.
 			    ArrayModel.loginUser=user;
 			    ArrayModel.loginPass=pass;
 			    List<NameValuePair> infos=new ArrayList<NameValuePair>();
				infos.add(new BasicNameValuePair("ServiceUserLogin",encrypt(KEY,"www.vendor.example")));
				infos.add(new BasicNameValuePair("UserEmail",encrypt(KEY,user)));
				infos.add(new BasicNameValuePair("UserPwd",encrypt(KEY,pass)));
				infos.add(new BasicNameValuePair("DateTime",encrypt(KEY,getNow())));
				try{
					HttpPost post=new HttpPost(loginUrl);
					post.setEntity(new UrlEncodedFormEntity(infos,HTTP.UTF_8));
					HttpResponse response=new DefaultHttpClient().execute(post);
					if(response.getStatusLine().getStatusCode()==200)
					{
					return EntityUtils.toString(response.getEntity());
					}
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
				return null;
			}
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				if (result != null) {
					// Body "1" builds both connServer login texts, turns the title green and opens
					// the logged-in actions; any other body clears the remembered credentials, and
					// null only closes the progress dialog.
					if("1".equals(result))
					{
						CONLOGIN1="user name:"
     						 +ArrayModel.loginUser+"\r\n"+"user password:" +ArrayModel.loginPass+"\r\nResetLogin:ResetLogin";
	    				CONLOGIN2="user name:"
	     						 +ArrayModel.loginUser+"\r\n"+"user password:" +ArrayModel.loginPass;
	    				relativetitle.setBackgroundColor(Color.GREEN);
	    				showInLogin();
					}else
					{
						editor.putBoolean("isRember", false);
						editor.putString("username", "");
		            	editor.putString("password", "");
		            	editor.commit();
		            	ArrayModel.loginUser="";
		            	ArrayModel.loginPass="";
						showTip(getResources().getString(R.string.loginfail));
					}
				}
			}
		}
		
		 private void playRecord() {
				// Player made on the first alarm; start and looping run only when not already
				// playing, so repeated alarms do not restart the sound.
				if (player == null) {
					player = MediaPlayer.create(this, R.raw.sound);
				}
				try {
					if (!player.isPlaying()) {
						player.start();
						player.setLooping(true);
					}
				} catch (Exception e) {

				}
			}
}
