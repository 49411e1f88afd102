package netty.interceptor;

/** 
* @Description: 拦截器接口 
*/
public interface Interceptor {
	/**
	 * 拦截器继承该方法之后，其实是个增强类型的对象
	 * @param invocation 被拦截的调用
	 * @return
	 * @throws Throwable
	 */
	public Object intercept(Invocation invocation) throws Throwable;
	
	/**
	 * 注册该拦截器
	 * @param target
	 * @return 增强后的对象
	 */
	public Object register(Object target);
}
