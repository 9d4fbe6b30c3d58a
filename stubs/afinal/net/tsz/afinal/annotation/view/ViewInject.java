/*
 * Stand-in for the afinal library (net.tsz.afinal), which no registry serves: a small working
 * replacement written from this app's callers. Marks an Activity field that FinalActivity binds to
 * the view with this id after setContentView, and optionally the Activity method that the view's
 * click calls.
 */
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	int id();

	String click() default "";
}
