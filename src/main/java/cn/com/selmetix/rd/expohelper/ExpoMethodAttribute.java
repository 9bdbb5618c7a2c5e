/*
 * Runtime-visible annotation on an interface method giving its InsideRouterID, the number that
 * selects the method within its interface on the bus.
 */
package cn.com.selmetix.rd.expohelper;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExpoMethodAttribute {

      int InsideRouterID();
}
