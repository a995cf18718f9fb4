/*
 * Shows stored log readings 100 at a time as a table and a line chart. onCreate builds the chart
 * through Curve.initCurve and starts a background task that reads the numbered CSV files of the
 * log directory into dataList; when it ends, the list is reversed so the newest lines come first
 * and page 1 is shown. fillData clears the table, series and X labels, then feeds each line of the
 * current page to addRow and fillCurve; forwardPage and nextPage change the page number and
 * refill. max and min persist across pages, so the Y range only widens.
 */
package com.pritavia.voltageotg;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileActivity extends Activity {
	/**
	 * Data lines from all files in read order, reversed once loading ends; paging indexes into
	 * this list.
	 */
	List<String> dataList = new ArrayList<String>();
	
	private LinearLayout infoTable;
	private LinearLayout drawLayout;
	
	String path = "/sdcard/PritaVia/VoltOTG/Data/Log/";
	/**
	 * One-based page number; stays 0 until loading finishes.
	 */
	int no = 0;
	/**
	 * X position of the next plotted point on the current page; fillData resets it to 0.
	 */
	int index = 0;
	
	/**
	 * Running extremes of plotted values; they start far out so the first value replaces both.
	 */
	double max = -10000;
	double min = 10000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file);
		
		infoTable = (LinearLayout)findViewById(R.id.infoTable);	
		drawLayout = (LinearLayout)findViewById(R.id.drawLayout);
		initCurve();
		new FileAsyncTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.back)); 
		actionBar.setHomeButtonEnabled(true); 
		getMenuInflater().inflate(R.menu.file, menu);
		return true;
	}
		
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    Intent intent = new Intent(this, MainActivity.class);
	    this.startActivity(intent);
	    finish();
	}
			
	class FileAsyncTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object... arg0) {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				//获得日志文件目录
				File dir = new File(path);

		        if (dir.isDirectory()){
		            //读取文件列表
		            File[] files = dir.listFiles();
		            
		            // Reads 1.csv, 2.csv and so on, the order PubMethod.addLog writes them, so that
		            // reversing the lines afterwards puts the newest first.
		            for (int i = 0; i < files.length ; i++){
		            	InputStream is;
						try {
							is = new FileInputStream(new File(dir, (i+1)+".csv"));
							InputStreamReader inputreader = new InputStreamReader(is, "GBK");
							BufferedReader buffreader = new BufferedReader(inputreader,5*1024*1024);
							String line;
							//分行读取
							while (( line = buffreader.readLine()) != null) {						
								// Header lines and lines without a comma are dropped here, so page
								// boundaries count data lines only.
								if(line.contains("Time")||line.contains("Value")||!line.contains(",")){
									continue;
								}
								dataList.add(line);
							}
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
		            }
		        }
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Reversal spans files too: lines of the last file come first, each file's lines in
			// reverse order.
			Collections.reverse(dataList);
			no = 1;
			fillData();
		}
	}
	/**
	 * 初始化图表
	 */
	private void initCurve(){
        drawLayout.addView(Curve.initCurve(getApplicationContext()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	/**
	 * 读取数据，填充表格
	 */
	private void fillData(){
		index = 0;
		Curve.series1.clear();
		Curve.renderer.clearXTextLabels();
		infoTable.removeAllViews();
		// Page no covers indexes (no-1)*100 up to no*100 exclusive, capped at the list size; e.g.
		// 250 lines on page 3 give 200 to 249, and an empty list gives nothing to draw.
		int start = (no-1)*100;
		int end;
		if(dataList.size()<no*100){
			end = dataList.size();
		}else{
			end = no*100;
		}
		for(int i=start;i<end;i++){
			addRow(dataList.get(i));
			fillCurve(dataList.get(i));
		}
	}
	/**
	 * 填充表格
	 */
	private void addRow(String data){
		// Repeats the loader's filter, which has already dropped these lines.
		if(data.contains("Time")||data.contains("Value")){
			return;
		}
		
		TableRow row =(TableRow)getLayoutInflater().inflate(R.layout.tablerow, null);	    	
		TextView timeText = (TextView) row.findViewById(R.id.tid);
		TextView valueText = (TextView) row.findViewById(R.id.ttemp);
		
		timeText.setBackgroundResource(R.drawable.tablebordergreen);
		valueText.setBackgroundResource(R.drawable.tablebordergreen);
	    
		// Splits at the first comma: the trimmed text before it is the time and everything after
		// it is the value, so a value containing commas is shown whole.
		String time = data.substring(0,data.indexOf(",")).trim();
		String value = data.substring(data.indexOf(",")+1);
		timeText.setText(time);
		valueText.setText(value);
	    
		infoTable.addView(row);
	}		
	private void fillCurve(String data){
		String value = data.substring(data.indexOf(",")+1);
		// Takes the text between the first space and the first comma, i.e. the clock part of a
		// "date time,value" line; with no space, indexOf gives -1 and the label starts at 0.
		String time = data.substring(data.indexOf(" ")+1,data.indexOf(","));
		// Values that do not parse are shown in the table but not plotted, and they do not advance
		// index.
		if(PubMethod.isDouble(value)){
			double d = Double.parseDouble(value);
						
			Curve.series1.add(index, d);
			if(d>max){
				max = d;
			}
			if(d<min){
				min = d;
			}
			// Pads the Y axis by the whole spread on each side; e.g. min 2 and max 5 give span 3
			// and an axis from -1 to 8, while a single value 10 uses span 5 and shows 5 to 15.
			double span = max-min;
			if(span==0){
				span = 5;
			}
			// Labels every 16th plotted point, since Curve turns off automatic X labels.
			if(index%16==0){
				Curve.renderer.addXTextLabel(index, time);
			}
			Curve.renderer.setYAxisMax(max+span);
			Curve.renderer.setYAxisMin(min-span);
			Curve.renderer.setPanLimits(new double[] {0, 0, -16, index+16});
			Curve.chart.invalidate();
			index++;
		}
	}
	/**
	 * 上一页
	 */
	public void forwardPage(View view){
		
			// Going below page 1 restores 1 and shows a toast instead of reloading.
			no--;					
			if(no<1){
				no = 1;
				showTip("已无数据");
			}else{
				fillData();
			}		
	}
	/**
	 * 下一页
	 */
	public void nextPage(View view){
		no++;					
		// The last page is (size-1)/100+1; e.g. 250 lines give 3 and 200 give 2, and an empty list
		// still gives 1 because -1/100 truncates to 0.
		if(no>(dataList.size()-1)/100+1){
			no = (dataList.size()-1)/100+1;
			showTip("已无数据");
		}else{
			fillData();
		}
	}	
	private void showTip(String str){
		Toast.makeText(FileActivity.this, str, Toast.LENGTH_SHORT).show();
	}
	
}
