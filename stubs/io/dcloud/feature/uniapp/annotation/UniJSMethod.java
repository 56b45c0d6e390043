// Stand-in for the host app's JS bridge (no registry serves it): marks a module method that JS may
// call. Kept at run time so that a host finds the methods by it.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /** Whether the host calls the method on the main thread. */
    boolean uiThread() default true;
}
