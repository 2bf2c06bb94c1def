/* Stand-in for the ahibernate library's @Id (not served by any registry): marks the @Column field
 * that is the table's primary key (autoincremented when it is an int or long). */
package com.tgb.lk.ahibernate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Id {
}
