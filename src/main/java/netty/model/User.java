/*
 * Serializable user record with plain getters and setters. Only usr and psd carry the
 * AuthJsonView.Default view. A writer using that view with default view inclusion off, as in
 * ClientMain, therefore emits just those two fields.
 */
package netty.model;

import com.fasterxml.jackson.annotation.JsonView;

import java.io.Serializable;
import java.sql.Timestamp;

import netty.model.jsonview.AuthJsonView;

/**
 * @desc 用户对象 
 */
public class User implements Serializable {
	
	/**
	 * Fixed version id for Java serialization; changing it makes previously serialized User data
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	//用户ID
	private Integer usrId;
	//用户名
	@JsonView(AuthJsonView.Default.class)
	private String usr;
	//密码
	@JsonView(AuthJsonView.Default.class)
	private String psd;
	//用户类型
	private Integer usrType;
	//联系人
	private String concatName;
	//是否认证
	private Integer certifiedType;
	//是否有效
	private Integer isvalid;
	//用户创建时间,
	private Timestamp ctime;
	//修改时间
	private Timestamp mtime;
	
	/**
	 * Leaves every field null; Jackson needs a no-argument constructor to build the object when
	 * reading JSON.
	 */
	public User(){}
	
	/**
	 * Sets only the credentials; id, type, contact, flags and both timestamps stay null.
	 */
	public User(String usr,String psd){
		this.usr = usr;
		this.psd = psd;
	}

	public Integer getUsrId() {
		return usrId;
	}

	public void setUsrId(Integer usrId) {
		this.usrId = usrId;
	}

	public String getUsr() {
		return usr;
	}

	public void setUsr(String usr) {
		this.usr = usr;
	}

	public String getPsd() {
		return psd;
	}

	public void setPsd(String psd) {
		this.psd = psd;
	}

	public Integer getUsrType() {
		return usrType;
	}

	public void setUsrType(Integer usrType) {
		this.usrType = usrType;
	}

	public String getConcatName() {
		return concatName;
	}

	public void setConcatName(String concatName) {
		this.concatName = concatName;
	}

	public Integer getCertifiedType() {
		return certifiedType;
	}

	public void setCertifiedType(Integer certifiedType) {
		this.certifiedType = certifiedType;
	}

	public Integer getIsvalid() {
		return isvalid;
	}

	public void setIsvalid(Integer isvalid) {
		this.isvalid = isvalid;
	}

	public Timestamp getCtime() {
		return ctime;
	}

	public void setCtime(Timestamp ctime) {
		this.ctime = ctime;
	}

	public Timestamp getMtime() {
		return mtime;
	}

	public void setMtime(Timestamp mtime) {
		this.mtime = mtime;
	}
}
