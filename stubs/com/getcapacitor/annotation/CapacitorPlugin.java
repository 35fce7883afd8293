// Stand-in for Capacitor: marks a plug-in class with its name and permissions.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();

    Permission[] permissions() default {};
}
