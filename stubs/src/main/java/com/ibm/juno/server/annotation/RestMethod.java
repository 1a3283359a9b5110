// Stand-in for the maker's com.ibm.juno REST framework, which is not served: only what this project calls.
package com.ibm.juno.server.annotation;

import com.ibm.juno.server.RestGuard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a Java method to an HTTP method (name) and a path under the servlet, such as
 * "/features/{featureId}/install" or "/*". rc lists the status codes the method answers with.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RestMethod {
	String name();
	String path();
	int[] rc() default {};
	Class<? extends RestGuard>[] guards() default {};
	Property[] properties() default {};
}
