package com.pritavia.voltageotg;

import java.net.Socket;

public class ArrayModel {
	public static Device device = new Device();
	/**
	 * Set once a connection to the server succeeds (IpDAL.ConnThrad when sharing, connServer when
	 * viewing); null until then.
	 */
	public static Socket socket; 
	public static boolean reciveFlag;
	public static boolean languageFlag = true;
	public static boolean isRemote = false;
	public static String loginUser;
	public static String loginPass;
	public static boolean isPause = false;
}
