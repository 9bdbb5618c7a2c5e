/*
 * Describes one interface method for server dispatch: its InsideRouterID as a string key plus the
 * Method object. Unannotated methods are marked with key "-1" and a null Method so
 * ExpoInterfaceInfo can skip them.
 */
package cn.com.selmetix.rd.expohelper;

import java.lang.reflect.Method;

class ExpoMethodInfo {

    private String ExpoMethodKey;
    private int InsideRouterID;
    private Method ExpoMethod;

    public String getExpoMethodKey() {
        return ExpoMethodKey;
    }

    public Method getExpoMethod() {
        return ExpoMethod;
    }

    public ExpoMethodInfo(Method method) {
        if (method.isAnnotationPresent(cn.com.selmetix.rd.expohelper.ExpoMethodAttribute.class)) {
            ExpoMethodAttribute methodAttribute = method.getAnnotation(cn.com.selmetix.rd.expohelper.ExpoMethodAttribute.class);
            InsideRouterID = methodAttribute.InsideRouterID();
            ExpoMethodKey = Integer.toString(InsideRouterID);
            ExpoMethod = method;
        } else {
            // The "-1" key is the sentinel ExpoInterfaceInfo checks for. ExpoMethod stays null, so
            // such an entry must never be dispatched.
            InsideRouterID = -1;
            ExpoMethodKey = "-1";
            ExpoMethod = null;
        }
    }
}
