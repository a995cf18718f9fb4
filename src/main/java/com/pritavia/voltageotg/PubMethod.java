/*
 * Shared helpers: string checks, a running max, min and average kept in static fields, timestamp
 * formatting, appending readings to numbered CSV logs, two-decimal formatting and a network check.
 * addLog writes per-ip files under the data directory as 1.csv, 2.csv and so on, starting a new
 * file with a header once the newest holds more than 30000 lines, as counted by count. The running
 * statistics are shared by all callers and are not reset in this class.
 */
package com.pritavia.voltageotg;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PubMethod {
	public static Map <String, Double> dataMap=new HashMap<String,Double>();
	static String path = "/sdcard/PritaVia/VoltOTG/Data/";
	
	/**
	 * min starts high so the first reading replaces it; max starts at 0, so it stays 0 until a
	 * positive reading arrives.
	 */
	public static int max = 0;
	public static int min = 100000;
	public static int avg = 0;
	/**
	 * Number of readings folded into avg so far.
	 */
	public static int avgIndex = 1;
	
	
	public static boolean isNullOrEmpty(String str){
		if(str!=null){
			String s = str.trim();
			if(!"".equals(s)){
				return false;
			}else{
				return true;
			}
		}else{
			return true;
		}
	}
	
	public static boolean isDouble(String str){
		boolean isDouble = false;
		try {
			if(!isNullOrEmpty(str)){
				Double.parseDouble(str);
				isDouble = true;
			}
		} catch (Exception e) {
		}
		return isDouble;
	}
	
	public static boolean isInteger(String str){
		boolean isInteger = false;
		try {
			if(!isNullOrEmpty(str)){
				Integer.parseInt(str);
				isInteger = true;
			}
		} catch (Exception e) {
		}
		return isInteger;
	}
	
	public static int getMax(int d){
		if(d>max){
			max = d;
		}		
		return max;
	}
	public static int getMin(int d){
		if(d<min){
			min = d;
		}		
		return min;
	}
	public static int getAvg(int d){
		// An avg of 0 means no reading yet, so the first is taken as is; later ones move the mean
		// by an integer step, e.g. avg 10, avgIndex becomes 2, and d 15 gives (15-10)/2+10 = 12.
		if(avg==0){
			avg = d;
		}else{
			avgIndex++;
			avg = (d-avg)/avgIndex + avg;
		}		
		return avg;
	}
	
	public static String getTime(){
		// Month and day are not zero-padded and hours use the 24-hour clock, e.g. 2-digit HH but
		// single-digit M.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/M/d HH:mm:ss");  
		return sDateFormat.format(new Date(System.currentTimeMillis()));
	}
	public static String getTimeSSS(){
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/M/d HH:mm:ss:SSS");  
		return sDateFormat.format(new Date(System.currentTimeMillis()));
	}
	
	public static void addLog(String log,String ip){
		try {
			String basePath = path+ip+"/";
			File file = new File(path+ip);
			if(!file.exists()){
				file.mkdirs();
			}
			if (file.isDirectory()){			
				//读取文件列表  	            
	            File[] ff = file.listFiles();      
	            File f;
	            if(ff.length>0){
	            	// The newest file is taken to be ff.length.csv, which holds only while the
	            	// folder contains just 1.csv through n.csv.
	            	if(count(basePath+ff.length+".csv")>30000){
		            	f = new File(basePath+(ff.length+1)+".csv");
		            	f.createNewFile();
		            	basePath = basePath+(ff.length+1)+".csv";
		            	// A new file starts with the header line that FileActivity skips when
		            	// loading.
		            	log = "Time,Value\r\n"+log;
		            }else{
		            	basePath = basePath+ff.length+".csv";
		            }
	            }else{
	            	f = new File(basePath+"1.csv");
	            	f.createNewFile();
	            	basePath = basePath+"1.csv";
	            	log = "Time,Value\r\n"+log;
	            }            
			}
			// Opens in append mode; each call adds one GBK-encoded line ending in CRLF and closes
			// the file.
			FileOutputStream fos = new FileOutputStream(basePath,true);
			fos.write((log+"\r\n").getBytes("GBK"));
		    fos.flush();
		    fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}    
	    
	}
	public static int count(String filePath){
		int index = 0;
		InputStream is;
		try {
			is = new FileInputStream(filePath);
			if (is != null) {  
				InputStreamReader inputreader = new InputStreamReader(is, "GBK");  
				BufferedReader buffreader = new BufferedReader(inputreader);  
				// Counts lines; a missing or unreadable file gives 0 because the exception is
				// caught.
				while (buffreader.readLine() != null){
					index++; 
				}              
				is.close();   
				}
		} catch (Exception e) {
		}
				      
		return index;
	}
	
	public static String saveTwoDecimal(double d){
		// The pattern needs no integer digit, so 0.5 becomes ".50" and 3.14159 becomes "3.14";
		// symbols follow the default locale, whereas saveTwoDouble fixes US symbols so that
		// parseDouble accepts its output.
		DecimalFormat   format = new DecimalFormat("###.00");
		return format.format(d);
	}
	public static double saveTwoDouble(double d){
		DecimalFormat   format = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
		return Double.parseDouble(format.format(d));
	}
	
	// 检查网络状态
	public static boolean checkNetwork(Context context) {
		 ConnectivityManager connectivity = (ConnectivityManager) context
		 .getSystemService(Context.CONNECTIVITY_SERVICE);
		 if (connectivity != null) {
		     // Any single connected network is enough to return true.
		     NetworkInfo[] info = connectivity.getAllNetworkInfo();
		     if(info != null){
		      for (int i = 0; i < info.length; i++) {
		        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
		          return true;
		        }
		      }
		     }
		 }
		 return false;
	}
}
