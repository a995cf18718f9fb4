/*
 * Draws one bitmap through a matrix; setMbitmap swaps the image and redraws, and rotate turns it
 * about the bitmap's centre. The matrix keeps every rotation, so calls add up (two calls of 45
 * give 90 degrees), and it is not reset when a new bitmap is set.
 */
package com.pritavia.voltageotg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

public class CustomerView extends View {
	private Bitmap mbitmap;//声明一个bitmap  
    private Matrix matrix = new Matrix();//声明一个matrix 
	
	public CustomerView(Context context) {
		super(context);
	}
			
	public Bitmap getMbitmap() {
		return mbitmap;
	}

	public void setMbitmap(Bitmap mbitmap) {
		this.mbitmap = mbitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);		
		if(mbitmap!=null){
			canvas.drawBitmap(mbitmap, matrix, null); 
		}        				
	}
	
	public void rotate(float degree){
		if(mbitmap==null){
			return;
		}
		matrix.preRotate(degree, mbitmap.getWidth()/2, mbitmap.getHeight()/2);
		invalidate();
	}
}
