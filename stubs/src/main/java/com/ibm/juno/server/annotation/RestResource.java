// Stand-in for the maker's com.ibm.juno REST framework, which is not served: only what this project calls.
package com.ibm.juno.server.annotation;

import com.ibm.juno.server.RestGuard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a REST servlet: its messages bundle (relative to the class's package), its settings and
 * the guards that every request must pass.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RestResource {
	String messages() default "";
	Property[] properties() default {};
	Class<? extends RestGuard>[] guards() default {};
}
