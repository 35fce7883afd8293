// Stand-in for Capacitor: a group of Android permissions requested under one alias.
package t4;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface c_2 {
    String[] strings() default {};

    String alias() default "";
}
