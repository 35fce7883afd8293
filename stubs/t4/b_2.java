// Stand-in for Capacitor: marks a plug-in class with its name and permissions.
package t4;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface b_2 {
    String name();

    c_2[] permissions() default {};
}
