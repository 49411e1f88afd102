/*
 * Runtime-visible marker on Interceptor classes; CglibProxy reads its value on each call to decide
 * whether the interceptor runs.
 */
package netty.interceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
* @Description: 该拦截器需要拦截对应方法的标识注解
*/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface MethodName {
	String value() default "";
}
