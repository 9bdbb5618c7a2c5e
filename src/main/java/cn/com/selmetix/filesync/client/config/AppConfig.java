/*
 * Holds the application settings read from WIND/CFG/appconfig.xml through ConfigBase and exposes
 * them as typed values. startInstance creates the single instance once, and getInstance returns
 * null until that has succeeded. Directory getters fall back to defaults under WIND or under the
 * data directory, and setters change only the in-memory map until saveDoc writes the file.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.io.File;

/**
 * AppConfig是读取APP配置后得到的
 */
public class AppConfig extends ConfigBase
{
	
	private static AppConfig instance = null;

	/**
	 * 返回Config的唯一实例
	 */
	public static AppConfig getInstance()
	{
		return AppConfig.instance;
	}

	public static OpResult startInstance()
	{
		OpResult result = new OpResult();
		if (instance != null)
		{
			return result;
		}
		// The lock and second null check make concurrent first calls build only one instance.
		synchronized (AppConfig.class)
		{
			if (instance == null)
			{
				AppConfig app = new AppConfig();
				result = app.init();
				// When init fails, instance stays null, so a later call tries again.
				if (!result.IsSuccess())
				{
					return result;
				}
				instance = app;
			}
		}
		return result;
	}

	private AppConfig()
	{
	}

	public AppMode getAppMode()
	{
		int mode = this.getValue("MODE", 0);
		// An out-of-range or non-integer MODE falls back to the first AppMode constant, e.g.
		// MODE=9 with three constants gives values()[0].
		if (mode < 0 || AppMode.values().length <= mode)
		{
			return AppMode.values()[0];
		}
		return AppMode.values()[mode];
	}

	public void setAppMode(int mode)
	{
		// Negative modes are stored as 0.
		if (mode < 0 || AppMode.values().length < mode)
		{
			mode = 0;
		}
		this.setValue("MODE", String.valueOf(mode));
	}

	public String getFileInfoDir()
	{
		// The configured INFO path, or WIND/INFO when unset, is used only if it exists on disk;
		// otherwise __INFO__ under the data directory is returned, and this method does not create
		// it.
		String dirString = this.getValue("INFO", Common.combineLocalPath(
				"WIND", "INFO"));
		File infoD = new File(dirString);
		if (infoD.exists())
		{
			return dirString;
		}
		return Common.combineLocalPath(this.getFileDataDir(), "__INFO__");
	}

	public String getFileTempDir()
	{
		return Common.combineLocalPath(this.getValue("TEMP", "WIND/TEMP"));
	}

	public String getFileDataDir()
	{
		return Common.combineLocalPath(this.getValue("DATA", "WIND/DATA"));
	}

	public void setFileDataDir(String newDir)
	{
		this.setValue("DATA", Common.getLocalPath(newDir));
	}

	public String getRealFileDataDir()
	{
		return Common.combineLocalPath(this.getFileDataDir(), "__DATA__");
	}

	public String getCmdDir()
	{
		// __CMD__, __UPGRADE__ and __DATA__ all sit under getFileDataDir, so changing DATA moves
		// them too.
		String path = Common.combineLocalPath(this.getFileDataDir(), "__CMD__");
		return path;
	}

	public String getUpGradeDir()
	{
		String path = Common.combineLocalPath(this.getFileDataDir(),
				"__UPGRADE__");
		return path;
	}

	public String getFileBackDir()
	{
		return Common.combineLocalPath(this.getValue("BACK", "WIND/BACK"));
	}

	public String getCfgDir()
	{
		return Common.combineLocalPath(this.getValue("CFG", "WIND/CFG"));
	}

	public String getUpLogDir()
	{
		// Same fallback as getFileInfoDir, ending at __UPLOGNEW__ under the data directory.
		String dirString = this.getValue("UPLOG", Common.combineLocalPath(
				"WIND", "UPLOGNEW"));
		File infoD = new File(dirString);
		if (infoD.exists())
		{
			return dirString;
		}
		return Common.combineLocalPath(this.getFileDataDir(), "__UPLOGNEW__");
	}

	public String getLogDir()
	{
		return Common.combineLocalPath(this.getValue("LOG", "WIND/LOG"));
	}

	public String getLanguage()
	{
		String valueString = this.getValue("LANGUAGE", "zh_CN");
		// The match ignores case and the stored spelling is returned as is, so "EN_US" comes back
		// as "EN_US"; any other value yields zh_CN.
		if (valueString.equalsIgnoreCase("zh_CN")
				|| valueString.equalsIgnoreCase("en_US"))
		{
			return valueString;
		}
		return "zh_CN";
	}

	public void setLanguage(String value)
	{
		// value must not be null; unsupported values are saved as zh_CN.
		if (!value.equalsIgnoreCase("zh_CN")
				&& !value.equalsIgnoreCase("en_US"))
		{
			value = "zh_CN";
		}
		setValue("LANGUAGE", value);
	}

	public boolean getUseHttps()
	{
		return getValue("USEHTTPS", false);
	}

	public void setUseHttps(boolean flag)
	{
		setValue("USEHTTPS", Boolean.toString(flag));
	}

	@Override
	protected String getConfigFileName()
	{
		return "appconfig.xml";
	}

	@Override
	protected String getRootNodeName()
	{
		return "appconfig";
	}

}
