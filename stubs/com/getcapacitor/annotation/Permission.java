// Stand-in for the web bridge's permission annotation (Capacitor's com.getcapacitor.annotation.Permission,
// not served by any registry here): an alias for a group of Android permission strings.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias() default "";

    String[] strings() default {};
}
