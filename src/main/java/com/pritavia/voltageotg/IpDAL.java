/*
 * Plain TCP helpers for the server link. getSocket starts a ConnThrad that connects with a
 * three-second timeout and, on success, stores the socket in ArrayModel.socket, which the other
 * methods are given. sendOrder writes a command and reads one reply, getData drains incoming data
 * while ArrayModel.reciveFlag is set, and uploadOrder writes without reading. Each method swallows
 * its exceptions, so a failure shows only as an empty result or no effect.
 */
package com.pritavia.voltageotg;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class IpDAL {
	/**
	 * 连接服务器
	 */
	public static void getSocket(String ip,int port){
		// Returns at once; ArrayModel.socket stays unset until the thread connects.
		new ConnThrad(ip,port).start();				
	}

	/**
	 * 发送、返回信息
	 */
	public static String sendOrder(String order,Socket socket){
		String data = "";
		try {
			if (socket.isConnected()) {  
			    // 获取输出流，向服务器端发送信息  
				OutputStream output = socket
				        .getOutputStream();// 获取字节输出流  
				
				// 获取服务器返回的信息  
			    InputStream intput= socket
			            .getInputStream();// 获取字节输入流  
			    BufferedReader in = new BufferedReader(new InputStreamReader(intput,"UTF-8"));  
			    output.write(order.getBytes());  
			    output.flush();  
			    // The pause gives the server time to answer so that one read collects the reply,
			    // at most 2024 chars; if the stream has ended, count is -1, the String constructor
			    // throws, and the empty string is returned.
			    Thread.sleep(300);
			   			 
			    char[] buffer = new char[2024];  
			    int count = in.read(buffer);  
			    data = new String(buffer, 0, count);  
			}  
		} catch (Exception e) {
			
		} 																																																						
		return data;  
	}

	public static void getData(Socket socket){	  		
    	try {
	    	if (socket.isConnected()) {  
		    	// Loops until ArrayModel.reciveFlag is cleared or the server closes; each pass blocks
		    	// in read until data arrives.
		    	while(ArrayModel.reciveFlag){
		    		 					    			
					InputStream intput= socket
				            .getInputStream();// 获取字节输入流  
					BufferedReader in = new BufferedReader(new InputStreamReader(intput,"UTF-8"));  
				 				    			 
				    char[] buffer = new char[1024];  
				    // The data read is discarded; the loop only drains the stream and notices its
				    // end.
				    if (in.read(buffer) == -1) {
				    	break;
				    }
				    
		    	}
		    }
    	
		} catch (Exception e) {
			
		} 	  		
	}
	
	public static void uploadOrder(String order,Socket socket){
		try {
			if (socket.isConnected()) {  
			    // 获取输出流，向服务器端发送信息  
				OutputStream output = socket
				        .getOutputStream();// 获取字节输出流  
				
				// The command heart is sent as a fixed three-byte frame instead of its text.
				if("heart".equals(order)){
					byte[] b = new byte[]{(byte)0xBB,(byte)0x99,(byte)0x05}; 
					output.write(b);
				}else{
					output.write(order.getBytes("UTF-8"));  
				}
				output.flush();
			}  
		} catch (Exception e) {
			
		} 
		
	}

	static class ConnThrad extends Thread{
		String ip;
		int port;
		
		public ConnThrad(String ip,int port) {
			this.ip = ip;
			this.port = port;
		}
		
		@Override
		public void run() {
			try {
				Socket test = new Socket();
				SocketAddress socketAddress = new InetSocketAddress(ip,port);
				test.connect(socketAddress,3000);
				test.setKeepAlive(true);
				if (test.isConnected()) //连接成功。
				{
					ArrayModel.socket = test;				
				}
			} catch (Exception e) {
				
			} 
		}
		
	}
}
