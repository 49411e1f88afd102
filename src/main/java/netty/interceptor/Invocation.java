/*
 * Holds one call caught by a cglib interceptor: the proxy object, its MethodProxy and the
 * arguments. The interceptor can then run the intercepted method later through proceed().
 */
package netty.interceptor;

import net.sf.cglib.proxy.MethodProxy;

/** 
* @Description: 被拦截的一次方法调用
*/
public class Invocation {
	private Object target;
	private MethodProxy methodProxy;
	private Object[] args;

	public Invocation(Object target, MethodProxy methodProxy, Object[] args) {
		this.target = target;
		this.methodProxy = methodProxy;
		this.args = args;
	}

	/**
	 * 执行被代理的原方法
	 * @return 原方法的返回值
	 * @throws Throwable
	 */
	public Object proceed() throws Throwable {
		// invokeSuper runs the superclass body on the proxy itself, so target must be the
		// cglib-generated instance; calling invoke on the proxy would pass back through the
		// interceptor.
		return methodProxy.invokeSuper(target, args);
	}
}
