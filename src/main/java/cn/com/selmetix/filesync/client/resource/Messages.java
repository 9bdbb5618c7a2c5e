/*
 * Looks up localized UI text from the messages bundle, choosing the locale at class load from the
 * application's language setting, or zh_CN when no AppConfig instance exists. An unmatched
 * language falls back to en_US, then to the default bundle lookup. ResetBundle rebuilds the cached
 * bundle after the language changes, and getString returns the key itself instead of throwing when
 * the key is missing.
 */
package cn.com.selmetix.filesync.client.resource;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.helper.util.StringHelper;

import java.beans.Beans;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "cn.com.selmetix.filesync.client.resource.messages";
	private Messages() {
	}
	
	private static ResourceBundle RESOURCE_BUNDLE = loadBundle();	
	private static ResourceBundle loadBundle()
	{
		String lgString = "zh_CN";//中文
		if(AppConfig.getInstance()!=null)
		{
			lgString = AppConfig.getInstance().getLanguage();
		}		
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
	
    /**
     * Matches Locale.toString ignoring case, so "zh_cn" finds the zh_CN locale; a name not among
     * the JVM's available locales yields null.
     */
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
	public static String getString(String key) {
		try {
			ResourceBundle bundle = Beans.isDesignTime() ? loadBundle() : RESOURCE_BUNDLE;//设计状态，原语言，运行状态，当前语言			
			String msg = bundle.getString(key);
			// An empty entry falls back to the key, the same result as a missing key below.
			if(StringHelper.isEmpty(msg))
				msg = key;
			return msg;
		} catch (MissingResourceException e) {
			return  key ;
		}
	}
	
	public static void ResetBundle()
	{
		RESOURCE_BUNDLE= loadBundle();
	}
	
	public  static Locale getCurLocale()
	{
		return RESOURCE_BUNDLE.getLocale();
	}
}
