/*
 * Carries the settings of one Redis pool entry as JAXB unmarshals them from a redis element listed
 * in RedisSource. Most properties are bound through annotations on their setters, while effect is
 * bound through its getter. Properties whose element is absent keep Java defaults: null, 0 or
 * false.
 */
package netty.config;

import javax.xml.bind.annotation.XmlElement;

public class RedisBean {
	private String effect;

	private String host;

	private int port;

	private String auth;

	private int dbIndex;

	private int maxTotal;

	private int maxIdle;

	private int maxWait;

	private boolean onBorrow;

	private boolean onReturn;

	private boolean cleanData;

	/**
	 * JAXB needs this no-argument constructor to create an instance before it calls the setters.
	 */
	public RedisBean() {
		super();
	}

	@XmlElement(name = "effect")
	public String getEffect() {
		return effect;
	}

	public void setEffect(String effect) {
		this.effect = effect;
	}

	public int getMaxTotal() {
		return maxTotal;
	}

	@XmlElement(name = "maxTotal")
	public void setMaxTotal(int maxTotal) {
		this.maxTotal = maxTotal;
	}

	public boolean isOnReturn() {
		return onReturn;
	}

	/**
	 * The XML element testOnReturn fills onReturn, so the element name and the field name differ.
	 */
	@XmlElement(name = "testOnReturn")
	public void setOnReturn(boolean onReturn) {
		this.onReturn = onReturn;
	}

	public String getHost() {
		return host;
	}

	@XmlElement(name = "host")
	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	@XmlElement(name = "port")
	public void setPort(int port) {
		this.port = port;
	}

	public String getAuth() {
		return auth;
	}

	@XmlElement(name = "auth")
	public void setAuth(String auth) {
		this.auth = auth;
	}

	public int getDbIndex() {
		return dbIndex;
	}

	@XmlElement(name = "dbIndex")
	public void setDbIndex(int dbIndex) {
		this.dbIndex = dbIndex;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	@XmlElement(name = "maxIdle")
	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public int getMaxWait() {
		return maxWait;
	}

	@XmlElement(name = "maxWait")
	public void setMaxWait(int maxWait) {
		this.maxWait = maxWait;
	}

	public boolean isOnBorrow() {
		return onBorrow;
	}

	/**
	 * Likewise, testOnBorrow is the element name that fills onBorrow.
	 */
	@XmlElement(name = "testOnBorrow")
	public void setOnBorrow(boolean onBorrow) {
		this.onBorrow = onBorrow;
	}

	public boolean isCleanData() {
		return cleanData;
	}

	@XmlElement(name = "cleanData")
	public void setCleanData(boolean cleanData) {
		this.cleanData = cleanData;
	}

}
