/*
 * Holds the meter's latest reading together with running maximum, average and minimum and a gain
 * value, as plain fields behind getters and setters; every int reads zero until it is first set.
 */
package com.pritavia.voltageotg;

/**
 * The meter's latest reading and its running figures, in mV.
 */
public class Device {
	private int volt;
	private int maxVolt;
	private int avgVolt;
	private int minVolt;
	private int pga;

	public int getVolt() {
		return volt;
	}

	public void setVolt(int volt) {
		this.volt = volt;
	}

	public int getMaxVolt() {
		return maxVolt;
	}

	public void setMaxVolt(int maxVolt) {
		this.maxVolt = maxVolt;
	}

	public int getAvgVolt() {
		return avgVolt;
	}

	public void setAvgVolt(int avgVolt) {
		this.avgVolt = avgVolt;
	}

	public int getMinVolt() {
		return minVolt;
	}

	public void setMinVolt(int minVolt) {
		this.minVolt = minVolt;
	}

	public int getPga() {
		return pga;
	}

	public void setPga(int pga) {
		this.pga = pga;
	}
}
