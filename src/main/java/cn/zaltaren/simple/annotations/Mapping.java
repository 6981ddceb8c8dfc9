/*
 * Runtime-retained annotation on classes and methods that supplies the URL path segment used for
 * routing.
 */
package cn.zaltaren.simple.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * URL映射: 标注在类与方法上
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Mapping {
	String value() default "";
}
