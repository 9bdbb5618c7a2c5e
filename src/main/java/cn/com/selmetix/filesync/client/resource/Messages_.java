/*
 * Does the same locale-selecting lookup as Messages, but over the separate messages_ bundle. The
 * language comes from AppConfig and defaults to zh_CN only when it is null. A missing key comes
 * back wrapped in exclamation marks rather than as the bare key.
 */
package cn.com.selmetix.filesync.client.resource;

import cn.com.selmetix.filesync.client.config.AppConfig;

import java.beans.Beans;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ {
	private static final String BUNDLE_NAME = "cn.com.selmetix.filesync.client.resource.messages_"; //$NON-NLS-1$

	private Messages_() {
	}
	
	/**
	 * Loaded during class initialization, so AppConfig.getInstance() must already return a
	 * configured instance by then; ResetBundle replaces it later.
	 */
	private static ResourceBundle RESOURCE_BUNDLE = loadBundle();	
	private static ResourceBundle loadBundle()
	{
		String lgString = AppConfig.getInstance().getLanguage();
		if(lgString==null)
			lgString="zh_CN";
		Locale locale = getLocal(lgString);		
		if(locale!=null)
			return ResourceBundle.getBundle(BUNDLE_NAME,locale);
		else 
		{
			locale = getLocal("en_US");
			if(locale!=null)
				return ResourceBundle.getBundle(BUNDLE_NAME,locale);
		}		
		return ResourceBundle.getBundle(BUNDLE_NAME);
	}
	
    private static Locale  getLocal(String name)
    {
    	 int count = Locale.getAvailableLocales().length;
	     for (int i = 0; i < count; i++) {
	      Locale locale = Locale.getAvailableLocales()[i];
	      if (name.equalsIgnoreCase(locale.toString()))
	       {
	    	 return locale;
	       }
	     }
	    return null;
    }

	public static void ResetBundle()
	{
		RESOURCE_BUNDLE= loadBundle();
	}
	
	public  static Locale getCurLocale()
	{
		return RESOURCE_BUNDLE.getLocale();
	}
	
	public static String getString(String key) {
		try {			
			ResourceBundle bundle = Beans.isDesignTime() ? loadBundle() : RESOURCE_BUNDLE;//设计状态，原语言，运行状态，当前语言
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// For example, key "foo" yields "!foo!".
			return '!' + key  + '!';
		}
	}
}
