/* Stand-in for the afinal library's @ViewInject (not served by any registry): marks a field that
 * FinalActivity fills with findViewById(id) and, when click names a method, wires a click listener
 * that calls that method (taking the View) on the object that owns the field. */
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
    int id();

    String click() default "";
}
