// Stand-in for the web bridge's method annotation (Capacitor's com.getcapacitor.PluginMethod, not
// served by any registry here). The bridge host only lets its caller reach methods that carry it.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
}
