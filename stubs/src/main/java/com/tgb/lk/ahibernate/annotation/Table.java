/* Stand-in for the ahibernate library's @Table (not served by any registry): names the SQLite
 * table that MyDBHelper creates and BaseDaoImpl reads and writes for an entity class. */
package com.tgb.lk.ahibernate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}
