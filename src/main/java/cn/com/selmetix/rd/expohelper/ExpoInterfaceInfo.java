/*
 * Holds what the server needs to dispatch to one interface: its bus key built from the interface
 * annotation, the implementing class, and a table from InsideRouterID strings to method
 * descriptors. The constructor checks that the business class implements the interface and rejects
 * duplicate router IDs. An unannotated interface gets the key "-1_-1", which ExpoRegistor.Add
 * rejects.
 */
package cn.com.selmetix.rd.expohelper;

import java.lang.reflect.Method;
import java.util.Hashtable;

class ExpoInterfaceInfo {

	private Class InterfaceType;
	private Class BusinessType;
	private String ExpoInterfaceKey;
	private short AppClassID;
	private short CommandID;
	private Hashtable<String, ExpoMethodInfo> ExpoMethodHashTable = new Hashtable();
	
	
    public String getExpoInterfaceKey()
    {
        return ExpoInterfaceKey;
    }
    public Hashtable<String, ExpoMethodInfo> getExpoMethodHashTable()
    {
        return ExpoMethodHashTable;
    }
    public Class getBusinessType()
    {
        return BusinessType;
    }
    
    public ExpoInterfaceInfo(Class interfaceType, Class businessType) throws Exception
    {
        // Fails early if the business class cannot be cast to the interface, because reflective
        // invocation of the interface's methods on its instances would otherwise fail later.
        if (!interfaceType.isAssignableFrom(businessType))
        {
            throw new Exception("业务类型" + businessType.toString() + "未实现接口" + interfaceType.toString() + "定义！");
        }
        InterfaceType = interfaceType;
        BusinessType = businessType;


        if (interfaceType.isAnnotationPresent(cn.com.selmetix.rd.expohelper.ExpoInterfaceAttribute.class)) {
            ExpoInterfaceAttribute interfaceAttribute = (ExpoInterfaceAttribute) interfaceType.getAnnotation(cn.com.selmetix.rd.expohelper.ExpoInterfaceAttribute.class);
            AppClassID = interfaceAttribute.AppClassID();
            CommandID = interfaceAttribute.CommandID();
            // For AppClassID 12 and CommandID 5 the key is "12_5". This is the same string that
            // OnMessage builds from the packet header.
            ExpoInterfaceKey = AppClassID + "_" + CommandID;

            // getDeclaredMethods covers only methods declared on this interface itself, so methods
            // inherited from super-interfaces are not registered.
            for (java.lang.reflect.Method method : interfaceType.getDeclaredMethods()) {

                ExpoMethodInfo expoMethodInfo = new ExpoMethodInfo(method);
                String expoMethodKey = expoMethodInfo.getExpoMethodKey();
                // Skips unannotated methods, which ExpoMethodInfo marks with "-1". A method
                // annotated with InsideRouterID -1 is skipped as well.
                if (!expoMethodKey.equalsIgnoreCase("-1")) {
                    // Two methods with the same InsideRouterID would be indistinguishable on the
                    // wire, so registration stops with an exception.
                    if (ExpoMethodHashTable.containsKey(expoMethodKey))
                    {
                        throw new Exception("接口"+interfaceType.toString() +  "中存在重复的InsideRouterID【" + expoMethodKey + "】");
                    }
                    ExpoMethodHashTable.put(expoMethodKey, expoMethodInfo);
                }
            }
            
        }
        else{
            // Marks the interface as not addressable. The method table stays empty.
            AppClassID = -1;
            CommandID = -1;
            ExpoInterfaceKey = AppClassID + "_" + CommandID;
            
        }
    }
}
