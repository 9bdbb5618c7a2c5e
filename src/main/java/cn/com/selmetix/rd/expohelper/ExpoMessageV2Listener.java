/*
 * Server side of the bus. For each incoming message, OnMessage reads the (AppClassID, CommandID)
 * address from the header and the router ID from the first element of the JSON body. It then looks
 * up the interface and method registered through ExpoRegistor and parses the remaining elements
 * into the method's parameter types. Next it calls the method on a cached business instance and
 * posts the JSON result back as a reply through ExpoRegistor.warper. An exception thrown inside
 * the try block is sent back as a serialised OpTResult error.
 */
package cn.com.selmetix.rd.expohelper;

import cn.com.selmetix.rd.expohelper.util.OpTResult;

import com.alibaba.fastjson.JSON;
import com.wind.mb.client.declare.v3.MessageV2;
import com.wind.mb.client.declare.v3.PacketHeader;
import com.wind.mb.client.intf.IMBMessageV2Listener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class ExpoMessageV2Listener implements IMBMessageV2Listener {

    private Logger logger = Logger.getLogger(this.getClass());

    @Override
    public void OnEvent(String string, int i, String string1) {
    }

    public static void replyMsg(MessageV2 srcMsg, byte[] msg2) {
        // reply() builds the response message from the request, and only the body is then filled
        // in.
        MessageV2 rtmsg = srcMsg.reply();
        rtmsg.setMsgBody(msg2);
        ExpoRegistor.warper.postMessageV2(rtmsg);
    }
    /**
     * Cached business instances, keyed by the interface key (AppClassID_CommandID).
     */
    static Hashtable<String, Object> instances = new Hashtable<>();

    // Business instances are created once per key and reused
    private static Object getInstance(String key, ExpoInterfaceInfo info) throws InstantiationException, IllegalAccessException {
        // Locking the whole lookup-and-create step means concurrent first requests for a key build
        // one instance. That instance then serves every later request for the key.
        synchronized (instances) {
            if (instances.containsKey(key)) {
                return instances.get(key);
            }
            // Requires the business class to have an accessible no-arg constructor; otherwise the
            // exception surfaces in OnMessage's catch block as an error reply.
            instances.put(key, info.getBusinessType().newInstance());
            return instances.get(key);
        }
    }

    @Override
    public void OnMessage(String string, MessageV2 msg) throws Exception {
        
        PacketHeader header = msg.getHeader();
        // These header fields are the (AppClassID, CommandID) pair the client set with setCommand.
        short AppClassID = header.getCommandClass();
        int CommandID = header.getCommandValue();
        String paraStr = new String(msg.getMsgBody());
        // Bodies that are not JSON arrays are dropped without a reply.
        if(!paraStr.startsWith("[")){
            return;
        }
        // The first element is the InsideRouterID, the rest are the method arguments
        List<String> list = JSON.parseObject(paraStr, List.class);
        if (list == null || list.isEmpty()) {
            return;
        }
        // The first element is a JSON-encoded number such as "3", giving 3. A non-numeric value
        // throws before the try block, so no reply is posted.
        int InsideRouterID = Integer.parseInt(JSON.parseObject(list.get(0), String.class));
        // Removing the router ID leaves the list holding only the positional arguments.
        list.remove(0);

        String expoInterfaceKey = AppClassID + "_" + CommandID;
        String expoMethodKey = String.valueOf(InsideRouterID);

        Hashtable<String, ExpoInterfaceInfo> interfaceInfoHashTable = ExpoRegistor.getInterfaceTypeAndExpoInterfaceInfo();

        // An unknown interface or method is only logged, and no reply is posted for it.
        if (!interfaceInfoHashTable.containsKey(expoInterfaceKey)) {
            logger.info("找不到接口：" + expoInterfaceKey);
            return;
        }

        ExpoInterfaceInfo interfaceInfo = interfaceInfoHashTable.get(expoInterfaceKey);
        Hashtable<String, ExpoMethodInfo> expoMethodHashTable = interfaceInfo.getExpoMethodHashTable();

        if (!expoMethodHashTable.containsKey(expoMethodKey)) {
            logger.info("找不到接口方法：" + expoMethodKey);
            return;
        }

        ExpoMethodInfo expoMethodInfo = expoMethodHashTable.get(expoMethodKey);



        logger.info("ExpoServer收到请求："
                + "AppClassID=" + AppClassID + ";"
                + "CommandID=" + CommandID + ";"
                + "InsideRouterID=" + InsideRouterID + "      "
                + "调用方法：" + interfaceInfo.getBusinessType().getSimpleName() + "." + expoMethodInfo.getExpoMethod().getName() + "      "
                + "请求参数：" + paraStr
        );

        Type[] types = expoMethodInfo.getExpoMethod().getGenericParameterTypes();
        Object[] args = new Object[types.length];
        // More arguments than parameters is rejected without a reply. Fewer leaves trailing nulls
        // in args, and a null for a primitive parameter then fails in invoke and becomes an error
        // reply.
        if (list.size() > types.length) {
            logger.info("接口方法参数个数不匹配：" + expoMethodKey);
            return;
        }
        // Each argument is parsed to the declared generic parameter type by position, so that a
        // List<ProductField> arrives as ProductField objects.
        for (int i = 0; i < list.size(); i++) {
            // Parsing runs outside the try block, so a parse failure leaves OnMessage as an
            // exception and no reply is posted.
            args[i] = JSON.parseObject(list.get(i), types[i]);
        }

        try {
            Object businessInstance = getInstance(expoInterfaceKey, interfaceInfo);
            Object ret = expoMethodInfo.getExpoMethod().invoke(businessInstance, args);
            String js = JSON.toJSONString(ret);

            logger.info("ExpoServer返回响应："
                    + "AppClassID=" + AppClassID + ";"
                    + "CommandID=" + CommandID + ";"
                    + "InsideRouterID=" + InsideRouterID + "      "
                    + "调用方法：" + interfaceInfo.getBusinessType().getSimpleName() + "." + expoMethodInfo.getExpoMethod().getName() + "      "
                    + "请求参数：" + paraStr + "      "
                    + "返回结果：" + js
            );

            byte[] resData = js.getBytes();
            replyMsg(msg, resData);
        } catch (Exception err) {
            // Errors inside the try block, including ones thrown by the business method, are
            // answered with an error result rather than left unanswered.
            logger.error(err.getMessage()+ExceptionUtils.getFullStackTrace(err), err);
            // The method's return type must be an OpTResult subclass with a no-arg constructor for
            // this error reply to be built.
            OpTResult result1 = (OpTResult) expoMethodInfo.getExpoMethod().getReturnType().newInstance();
            // Reflection wraps the business method's own exception, so its cause is reported
            // instead of the wrapper.
            String errMsg = (err instanceof InvocationTargetException && err.getCause() != null)
                    ? err.getCause().toString() : getExceptionMsg(err);
            result1.setErrorInfo(errMsg, err);
            String js = JSON.toJSONString(result1);
            logger.info("ExpoServer返回响应："
                    + "AppClassID=" + AppClassID + ";"
                    + "CommandID=" + CommandID + ";"
                    + "InsideRouterID=" + InsideRouterID + "      "
                    + "调用方法：" + interfaceInfo.getBusinessType().getSimpleName() + "." + expoMethodInfo.getExpoMethod().getName() + "      "
                    + "请求参数：" + paraStr + "      "
                    + "返回结果【异常】：" + js
            );
            byte[] resData = js.getBytes();
            replyMsg(msg, resData);
        }
    }

    /**
     * Returns an empty string for null, and otherwise the exception's class name and message.
     */
    public static String getExceptionMsg(Exception ex){
        if(ex==null){
            return "";
        }
        else{
            return ex.toString();
        }
    }
    @Override
    public void OnMessageFromBus(String string, PacketHeader ph) {
    }

    @Override
    public void OnMessageToBus(String string, PacketHeader ph) {
    }
}
