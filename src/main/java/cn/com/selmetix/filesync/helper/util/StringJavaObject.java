/*
 * Holds Java source text in memory as a compiler file object, so javax.tools compilation reads the
 * stored string through getCharContent instead of a file on disk.
 */
package cn.com.selmetix.filesync.helper.util;

import java.io.IOException;
import java.net.URI;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

class StringJavaObject extends SimpleJavaFileObject 
{
	// 用来保存java文件的内容
	private String content = "";

	public StringJavaObject(String _javaFileName, String _content) 
	{
		super(_createStringJavaObjectUri(_javaFileName), Kind.SOURCE);
		this.content = _content;
	}

	// 定义并生成URI资源标识
	public static URI _createStringJavaObjectUri(String name) 
	{
		return URI.create("String:///" + name + Kind.SOURCE.extension);
	}

	// 该方法用于返回源代码的字符串内容, 此方法用于JavaCompile编译的时候.
	@Override
	public CharSequence getCharContent(boolean ignoreEncodingErrors)throws IOException 
	{
		return content;
	}
}
