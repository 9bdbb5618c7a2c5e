/*
 * Turns each call on an interface proxy into a request on the message bus and turns the reply back
 * into the method's return type. The interface annotation supplies the address (AppClassID,
 * CommandID), and the method annotation supplies the InsideRouterID. invoke packs the router ID
 * and the arguments as a JSON array and sends it through ExpoAccess.warper with a fixed timeout.
 * getExpoReturnObject then parses the reply body against the method's generic return type.
 * Failures are logged and returned as an error result object instead of being thrown to the
 * caller.
 */
package cn.com.selmetix.rd.expohelper;

import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import com.alibaba.fastjson.JSON;
import com.wind.mb.client.Expo4Warper;
import com.wind.mb.client.declare.v3.MessageV2;
import com.wind.mb.client.declare.v3.MessageV2Return;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ExpoClientProxy implements InvocationHandler {

    private Logger logger = Logger.getLogger(getClass());
    private Class<Object> _interfaceType = null;

    public ExpoClientProxy(Class interfaceType, Expo4Warper warper) {
        _interfaceType = interfaceType;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // These lookups fall back to 0 when an annotation is absent, so an unannotated interface
        // or method still sends a request, addressed with zeros.
        int AppClassID = getAppClassID(_interfaceType);
        int CommandID = getCommandID(_interfaceType);
        int InsideRouterID = getInsideRouterID(method);
        Object expoResultObj = null;
        try {

            // The first element carries the InsideRouterID, followed by each argument as JSON
            List<String> paraList = new ArrayList();
            // Each element is itself a JSON string, so the body is an array of strings. For
            // InsideRouterID 3 and arguments ("abc", 5) it becomes ["3","\"abc\"","5"], which is
            // the layout ExpoMessageV2Listener.OnMessage unpacks.
            paraList.add(JSON.toJSONString(InsideRouterID));
            // A no-argument method gets a null args array from the proxy, which yields a
            // one-element list holding only the router ID.
            if (args != null) {
                for (Object oValue : args) {
                    paraList.add(JSON.toJSONString(oValue));
                }
            }
            String paraJsonStr = JSON.toJSONString(paraList);

            // Both this encoding and the decoding of the reply use the platform default charset,
            // so both ends of the bus need the same default to read each other's non-ASCII text.
            byte[] paraBytes = paraJsonStr.getBytes();

            logger.info("ExpoClient发出请求：" + "AppClassID=" + AppClassID + ";" + "CommandID=" + CommandID + ";" + "InsideRouterID=" + InsideRouterID + "      " + "调用方法：" + _interfaceType.getSimpleName() + "." + method.getName() + "      " + "请求参数：" + paraJsonStr);

            // Blocks for up to 50000 milliseconds waiting for the reply.
            MessageV2Return expoReturnMsg = sendMessage(AppClassID, CommandID, paraBytes, 50000);

            expoResultObj = getExpoReturnObject(expoReturnMsg, method, paraJsonStr);

        } catch (Exception err) {
            logger.error(err.toString(), err);
            // When the declared return type is an OpTResult subclass, a fresh instance of that
            // exact type carries the error, so the proxy returns a value of the declared type.
            if (OpTResult.class.isAssignableFrom(method.getReturnType())) {
                try {
                    OpTResult tResult = (OpTResult) method.getReturnType().newInstance();
                    tResult.setErrorInfo("请求Expo方法异常（" + "AppClassID=" + AppClassID + ";" + "CommandID=" + CommandID + ";" + "InsideRouterID=" + InsideRouterID + ";", err);
                    return tResult;
                } catch (Exception createErr) {
                    logger.error(createErr.toString(), createErr);
                }
            }
            // Reached when the return type is not an OpTResult, or when instantiating it failed. A
            // plain OpResult then carries the error.
            expoResultObj = new OpResult();
            ((OpResult) expoResultObj).setErrorInfo("请求Expo方法异常（" + "AppClassID=" + AppClassID + ";" + "CommandID=" + CommandID + ";" + "InsideRouterID=" + InsideRouterID + ";", err);
        }

        return expoResultObj;
    }

    /**
     * Addresses the message with the (AppClassID, CommandID) pair. The server reads this pair back
     * from the packet header to find the registered interface.
     */
    private MessageV2Return sendMessage(int appclass, int cmmid, byte[] msg, int milliseconds) {
        MessageV2 messageV2 = new MessageV2();
        messageV2.setCommand(appclass, cmmid);
        messageV2.setMsgBody(msg);
        return ExpoAccess.warper.sendMessage(messageV2, milliseconds);
    }

    /**
     * Requires the method's return type to be an OpTResult subclass with a no-arg constructor for
     * the error replies below. If building it throws inside the catch, the exception reaches
     * invoke's catch block.
     */
    private Object getExpoReturnObject(MessageV2Return expoReturnMsg, Method method, String paraJsonStr) throws Exception {
        Object result = null;
        try {
            // A non-zero bus error code means there is no usable body, so the error text from the
            // bus becomes the result.
            if (expoReturnMsg.getErrCode() != 0) {
                OpTResult result1 = (OpTResult) method.getReturnType().newInstance();
                result1.setErrorInfo(expoReturnMsg.getErrInfo().toString());
                return result1;
            }
            // A null return message or missing body throws here and is turned into an error result
            // by the catch below.
            byte[] returnBytes = expoReturnMsg.getV2Msg().getMsgBody();
            String returnJsonStr = new String(returnBytes);

            int AppClassID = getAppClassID(_interfaceType);
            int CommandID = getCommandID(_interfaceType);
            int InsideRouterID = getInsideRouterID(method);
            logger.info("ExpoClient收到响应：" + "AppClassID=" + AppClassID + ";" + "CommandID=" + CommandID + ";" + "InsideRouterID=" + InsideRouterID + "      " + "调用方法：" + _interfaceType.getSimpleName() + "." + method.getName() + "      " + "请求参数：" + paraJsonStr + "      " + "返回结果：" + returnJsonStr);

            // Using the generic type lets fastjson rebuild parameterised results, such as a List
            // of beans, with element types intact.
            Type retType = method.getGenericReturnType();
            result = JSON.parseObject(returnJsonStr, retType);

        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            OpTResult result1 = (OpTResult) method.getReturnType().newInstance();
            result1.setErrorInfo(err.getMessage(), err);
            return result1;
        }
        return result;
    }

    /**
     * The annotation stores a short, which is widened to int here.
     */
    private int getAppClassID(Class interfaceType) {
        int AppClassID = 0;
        if (interfaceType.isAnnotationPresent(cn.com.selmetix.rd.expohelper.ExpoInterfaceAttribute.class)) {
            ExpoInterfaceAttribute em = (ExpoInterfaceAttribute) interfaceType.getAnnotation(cn.com.selmetix.rd.expohelper.ExpoInterfaceAttribute.class);
            AppClassID = em.AppClassID();
        }
        return AppClassID;
    }

    private int getCommandID(Class interfaceType) {
        int CommandID = 0;
        if (interfaceType.isAnnotationPresent(cn.com.selmetix.rd.expohelper.ExpoInterfaceAttribute.class)) {
            ExpoInterfaceAttribute em = (ExpoInterfaceAttribute) interfaceType.getAnnotation(cn.com.selmetix.rd.expohelper.ExpoInterfaceAttribute.class);
            CommandID = em.CommandID();
        }
        return CommandID;
    }

    /**
     * Returns 0 when the method lacks an annotation. The server never registers 0 implicitly, so
     * such a call only succeeds if some method declares InsideRouterID 0.
     */
    private int getInsideRouterID(Method method) {
        int InsideRouterID = 0;
        if (method.isAnnotationPresent(cn.com.selmetix.rd.expohelper.ExpoMethodAttribute.class)) {
            ExpoMethodAttribute em = method.getAnnotation(cn.com.selmetix.rd.expohelper.ExpoMethodAttribute.class);
            InsideRouterID = em.InsideRouterID();
        }
        return InsideRouterID;
    }
}
