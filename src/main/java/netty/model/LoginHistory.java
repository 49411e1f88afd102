/*
 * Immutable record of one sign-in (user id, login time in seconds, IP and MAC), made Serializable
 * with a fixed serialVersionUID.
 */
package netty.model;

import java.io.Serializable;

/**
 * @desc 登录记录, 作为心跳发往网关
 */
public class LoginHistory implements Serializable {

	private static final long serialVersionUID = 1L;
	//用户ID
	private Integer usrId;
	//登录时间(秒)
	private long loginTime;
	//本机IP
	private String ip;
	//本机MAC
	private String mac;

	/**
	 * usrId is a boxed Integer and may be null; the heartbeat JSON in ClientJobsTest uses these
	 * four field names as keys.
	 */
	public LoginHistory(Integer usrId, long loginTime, String ip, String mac) {
		this.usrId = usrId;
		this.loginTime = loginTime;
		this.ip = ip;
		this.mac = mac;
	}

	public Integer getUsrId() {
		return usrId;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public String getIp() {
		return ip;
	}

	public String getMac() {
		return mac;
	}
}
