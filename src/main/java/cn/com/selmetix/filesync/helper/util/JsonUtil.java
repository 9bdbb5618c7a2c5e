package cn.com.selmetix.filesync.helper.util;

import cn.com.selmetix.rd.expohelper.util.OpTResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.lang.reflect.Type;

/**
 * JSON conversion through fastjson; failures come back as error results, never as exceptions.
 */
public class JsonUtil {

	/**
	 * The object as JSON text.
	 */
	public static <T> OpTResult<String> objectToJsonStr(T obj) {
		OpTResult<String> result = new OpTResult<String>();
		try {
			result.setResult(JSON.toJSONString(obj));
		} catch (Exception e) {
			result.setErrorInfo("json serialize error:" + Common.getExceptionMsg(e), e);
		}
		return result;
	}

	/**
	 * The JSON text as an object of the class; null or blank text is an error.
	 */
	public static <T> OpTResult<T> jsonToObject(String json, Class<T> clazz) {
		return parse(json, clazz);
	}

	/**
	 * The JSON text as an object of the (generic) type; null or blank text is an error.
	 */
	public static <T> OpTResult<T> jsonToObject(String json, TypeReference<T> type) {
		// A TypeReference keeps generic arguments such as List<ProductField>, which a Class can't
		// carry.
		return parse(json, type.getType());
	}

	private static <T> OpTResult<T> parse(String json, Type type) {
		OpTResult<T> result = new OpTResult<T>();
		// Null, empty or whitespace-only text is an error before fastjson is called.
		if (json == null || json.trim().length() == 0) {
			result.setErrorInfo("json deserialize error:empty text");
			return result;
		}
		try {
			// The parsed value is only checked against T when the caller uses it.
			result.setResult(JSON.<T>parseObject(json, type));
		} catch (Exception e) {
			result.setErrorInfo("json deserialize error:" + Common.getExceptionMsg(e), e);
		}
		return result;
	}
}
