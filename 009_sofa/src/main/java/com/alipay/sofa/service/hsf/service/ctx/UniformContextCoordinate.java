/*
 * Serializable pair of a layer prefix and a counter. The prefix has a setter, while the counter
 * changes only through the constructor or by one at a time through increaseCount.
 */
package com.alipay.sofa.service.hsf.service.ctx;

import java.io.Serializable;

@Deprecated
public class UniformContextCoordinate implements Serializable {

	private static final long serialVersionUID = 1860999460334081958L;

	private String layer_prefix;

	/**
	 * Starts at 0 with the no-argument constructor.
	 */
	private int count;

	public UniformContextCoordinate() {
	}

	public UniformContextCoordinate(String layer_prefix, int count) {
		this.count = count;
		this.layer_prefix = layer_prefix;
	}

	public String getLayer_prefix() {
		return layer_prefix;
	}

	public void setLayer_prefix(String layer_prefix) {
		this.layer_prefix = layer_prefix;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Has no upper bound; each call adds exactly one.
	 */
	public void increaseCount() {
		this.count++;
	}

}
