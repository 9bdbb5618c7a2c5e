/*
 * Runtime-visible annotation on an interface type carrying the two short IDs that form its bus
 * address. Both client proxy and server registry read it.
 */
package cn.com.selmetix.rd.expohelper;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExpoInterfaceAttribute {

    short AppClassID();

    short CommandID();

}
