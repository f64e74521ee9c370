/*
 * Pairs a numeric size with its unit label; both are set only by the constructor.
 */
package com.caltevio.dropboxdownloader;

public class InfoSize {
	private double _size;
	private String _unit;
	
	public InfoSize(double d, String unit){
		_size = d;
		_unit = unit;
	}

	public double getSize() {
		return _size;
	}

	public String getUnit() {
		return _unit;
	}
}
