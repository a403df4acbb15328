/* Stands in for the host program's type of this name. */
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a credentials getter that the host shows to the user.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
    int order() default 0;

    boolean required() default false;

    boolean password() default false;
}
