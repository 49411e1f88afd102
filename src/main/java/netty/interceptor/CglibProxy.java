/*
 * Builds cglib subclasses of a given class, and every intercepted call on them goes through
 * intercept. There, the Interceptor's MethodName annotation picks the path. An empty value hands
 * the call to the Interceptor, wrapped in an Invocation. Any other value calls the superclass
 * method directly.
 */
package netty.interceptor;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/** 
* @Description: cglib动态代理 
*/
public class CglibProxy implements MethodInterceptor{
	
	private Enhancer enhancer =  new Enhancer();
	private Interceptor interceptor;
	
	public CglibProxy(Interceptor interceptor){
		this.interceptor = interceptor;
	}
	
	public Object getProxy(Class<?> clazz) {
	    //设置要创建子类的父类  
		enhancer.setSuperclass(clazz);
		enhancer.setCallback(this);
		//通过字节码技术动态创建子类  
		return enhancer.create();
	}

	@Override
	public Object intercept(Object obj, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
		// The annotation is read on every call, so an Interceptor class without it makes each
		// proxied call throw.
		MethodName methodName = interceptor.getClass().getAnnotation(MethodName.class);
		if(methodName == null)
			throw new NullPointerException("拦截器上没有对应的注解");
		String value = methodName.value();
		if(value.equals(""))
			return interceptor.intercept(new Invocation(obj,methodProxy,args));
		else
			return methodProxy.invokeSuper(obj, args);
	}

}
