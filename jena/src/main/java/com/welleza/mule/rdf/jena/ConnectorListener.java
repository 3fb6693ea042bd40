package com.welleza.mule.rdf.jena;

public class ConnectorListener {

	/**
	 * Stays -1 until the first update and is reported as the string "-1".
	 */
	private long lastUpdateTime = -1;
	private String name;
	
	public ConnectorListener() {
		
	}
	
	/**
	 * called by Mule Connector after update
	 */
	public synchronized void repositoryUpdated() {
		this.lastUpdateTime = System.currentTimeMillis();
	}
	
	/**
	 * Epoch milliseconds as a decimal string.
	 */
	public synchronized String getLastUpdateTime() {
		return String.valueOf(this.lastUpdateTime);
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
}
