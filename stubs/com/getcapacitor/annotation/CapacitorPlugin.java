// Stand-in for the web bridge's plugin annotation (Capacitor's com.getcapacitor.annotation.CapacitorPlugin,
// not served by any registry here). The bridge host reads name() to find a plugin by name.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name() default "";

    Permission[] permissions() default {};
}
