// Stand-in for the maker's com.ibm.juno REST framework, which is not served: only what this project calls.
package com.ibm.juno.server.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A named setting of a resource or method. This stand-in writes JSON only, so the HTML settings
 * that the resource carries have no effect here.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
	String name();
	String value();
}
