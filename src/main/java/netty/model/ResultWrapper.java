/*
 * Serializable result holder made of a status code, a message and a payload, with getters only.
 */
package netty.model;

import java.io.Serializable;

/** 
* @Description:  请求结果封装类
*/
public class ResultWrapper implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/** 返回的结果 */
	private ResultCode code;
	/** 返回的消息：抛出错误消息，或成功消息提示 */
	private String message;
	/** 返回的数据 */
	private Object data;
	
	public enum ResultCode{
		SUCCESS,ERROR
	};
	
	public ResultWrapper(){ }
	
	public ResultWrapper(String message, Object data) {
		super();
		// The status comes from the message: null or empty gives SUCCESS, and any text, for
		// example "timeout", gives ERROR.
		if(message==null||message.equals("")) this.code = ResultCode.SUCCESS; else this.code = ResultCode.ERROR;
		this.message = message;
		this.data = data;
	}
	
	public ResultCode getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}
}
