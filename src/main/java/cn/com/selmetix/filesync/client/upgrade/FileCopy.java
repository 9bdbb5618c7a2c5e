/*
 * Copies upgrade files between locations listed in XML copy lists, where each child element of the
 * root carries "from" and "to" attributes. copyFile, copyDownOnlyFile and copyFileDown each parse
 * one list into a source-to-target map and pass it to fileCopy(HashMap). That method splits each
 * target into a directory and a name, calls fileCopy(String,String,String), which in turn calls
 * createFile(File,String) to stream the bytes. After copying, each caller copies its list to an
 * archive name and deletes the original only if that copy succeeds. A list still present therefore
 * means the step did not finish, which compareFileLastModifiedTime relies on before checking file
 * sizes. The remaining helpers read a file or stream into bytes or text.
 */
package cn.com.selmetix.filesync.client.upgrade;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.helper.xml.XMLOperater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class FileCopy
{
    private static final Logger logger = Logger.getLogger(FileCopy.class);
    
    /**
     * Attempt count used by both fileCopy(String,String,String) and createFile(File,String).
     * Because the first wraps the second, a copy that keeps failing is tried up to 5 × 5 = 25
     * times before an IOException reaches the caller.
     */
    private int retry = 5;
    
    /**
     * Joins the output directory and the file name in fileCopy.
     */
    final String FSP = File.separator;

    /**
     * Yields a 14-digit year-to-second stamp that is appended to archived list names, so each
     * archive gets its own name.
     */
    protected SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
    
    /**
     * 拷贝升级文件及升级列表 到升级目录
     * @return
     * @throws IOException
     * @throws InterruptedException
     */
    public boolean copyFile() throws IOException, InterruptedException
    {
    	HashMap<String, String> fileMap = new HashMap<String, String>();
        DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();

        // The list is read from the local WIND/UPDATE/INFO directory. Keys become source paths and
        // values become target paths, so a duplicated "from" keeps only its last "to".
        File file = new File(Common.getLocalPath("WIND/UPDATE/INFO/copylist.xml"));

        try
        {
            // 禁止解析外部实体
            domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domfac.setExpandEntityReferences(false);
            // The builder is created after the features are set, so it parses with external
            // entities turned off.
            DocumentBuilder dombuilder = domfac.newDocumentBuilder();

            // A missing or empty list means there is nothing to do: it returns true and skips both
            // the copy and the archive step.
            if (!file.exists() || file.length() == 0)
            {
                return true;
            }
            logger.info(file.getPath() + " exists!");
            InputStream is = new FileInputStream(file);
            Document doc;

            doc = dombuilder.parse(is);

            is.close();

            Element root = doc.getDocumentElement();

            List<Element> nodeList = XMLOperater.getChildElements(root);

            // 遍历根元素的子元素
            for (int i = 0; i < nodeList.size(); i++)
            {
                Element node = nodeList.get(i);
                NamedNodeMap map = node.getAttributes();

                if (map == null)
                {
                    continue;
                }
                Node from = map.getNamedItem("from");
                Node to = map.getNamedItem("to");
                if (to == null || from == null)
                    continue;
                // Elements lacking either attribute are skipped instead of failing the whole list.
                fileMap.put(XMLOperater.getNodeValue(from), XMLOperater.getNodeValue(to));

            }

        }
        catch (Exception e)
        {
            // Parse errors are only logged. The method still copies whatever entries were
            // collected before the failure, then archives and deletes the list, so a malformed
            // list is consumed.
            logger.error("解析 WIND/UPDATE/INFO/copylist.xml 文件失败：" + Common.getExceptionMsg(e));
            e.printStackTrace();
        }
        // Single entries whose source is missing return false and are ignored here. An IOException
        // after all retries propagates out of copyFile before the archive step, so the list stays
        // in place.
        fileCopy(fileMap);

        // Archives the list beside itself under a timestamped name. The original is deleted only
        // when that copy returns true, so its presence signals an unfinished copy.
        if (fileCopy(file.getPath(), file.getParent(), "copylist" + sdf2.format(new Date()) + ".xml"))
        {
            file.delete();
            
            // After archiving, the local version.xml is mirrored into the upgrade directory's INFO
            // folder. The folder is created first if the target file is absent, and the result of
            // that copy does not affect the returned true.
            File fileVersion = new File(Common.getLocalPath("WIND/UPDATE/INFO/version.xml"));
            String innerVersionAndPathInfoPath = AppConfig.getInstance().getUpGradeDir() + File.separator
                    + "INFO" + File.separator + "version.xml";
            File fileNewVersion = new File(innerVersionAndPathInfoPath);
            if (!fileNewVersion.exists())
            {
                FileUtil.createDirectory(fileNewVersion.getParent());
            }
            fileCopy(fileVersion.getPath(), fileNewVersion.getParent(), "version.xml");
            
            return true;
        }

        return false;
    }
    
    /**
     * 按升级目录下的copylist_new.xml拷贝文件
     * @return
     * @throws IOException
     * @throws InterruptedException
     */
    public boolean copyDownOnlyFile() throws IOException, InterruptedException
    {
        HashMap<String, String> fileMap = new HashMap<String, String>();
        DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
        // Reads copylist_new.xml from the configured upgrade directory rather than from the local
        // WIND path.
        String innerVersionAndPathInfoPath = AppConfig.getInstance().getUpGradeDir() + File.separator
                + "INFO" + File.separator + "copylist_new.xml";
        File file = new File(innerVersionAndPathInfoPath);
        try
        {
            // 禁止解析外部实体
            domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domfac.setExpandEntityReferences(false);
            DocumentBuilder dombuilder = domfac.newDocumentBuilder();
            if (!file.exists() || file.length() == 0)
            {
                return true;
            }
            logger.info(file.getPath() + " exists!");
            InputStream is = new FileInputStream(file);
            Document doc;

            doc = dombuilder.parse(is);

            is.close();

            Element root = doc.getDocumentElement();

            List<Element> nodeList = XMLOperater.getChildElements(root);

            // 遍历根元素的子元素
            for (int i = 0; i < nodeList.size(); i++)
            {
                Element node = nodeList.get(i);
                NamedNodeMap map = node.getAttributes();

                if (map == null)
                {
                    continue;
                }
                Node from = map.getNamedItem("from");
                Node to = map.getNamedItem("to");
                if (to == null || from == null)
                    continue;
                fileMap.put(XMLOperater.getNodeValue(from), XMLOperater.getNodeValue(to));
            }

        }
        catch (Exception e)
        {
            logger.error("解析" + innerVersionAndPathInfoPath + "文件失败：" + Common.getExceptionMsg(e));
            e.printStackTrace();
        }
        fileCopy(fileMap);

        // Promotes the list to copylist.xml, the name copyFileDown reads, and also keeps a
        // timestamped archive. The original is deleted only if both copies succeed, and the
        // archive is not attempted if the first copy fails.
        if (fileCopy(file.getPath(), file.getParent(), "copylist.xml")
                && fileCopy(file.getPath(), file.getParent(),
                        "copylist_new" + sdf2.format(new Date()) + ".xml"))
        {
            file.delete();
            return true;
        }
        return false;
    }
    
    /**
     * 按升级目录下的copylist.xml反向拷贝文件（to -> from）
     * @return
     * @throws IOException
     * @throws InterruptedException
     */
    public boolean copyFileDown() throws IOException, InterruptedException
    {
        HashMap<String, String> fileMap = new HashMap<String, String>();
        DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
        // Reads the copylist.xml that copyDownOnlyFile produces in the upgrade directory.
        String innerVersionAndPathInfoPath = AppConfig.getInstance().getUpGradeDir() + File.separator
                + "INFO" + File.separator + "copylist.xml";
        File file = new File(innerVersionAndPathInfoPath);
        try
        {
            // 禁止解析外部实体
            domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domfac.setExpandEntityReferences(false);
            DocumentBuilder dombuilder = domfac.newDocumentBuilder();
            if (!file.exists() || file.length() == 0)
            {
                return true;
            }
            logger.info(file.getPath() + " exists!");

            InputStream is = new FileInputStream(file);
            Document doc;

            doc = dombuilder.parse(is);

            is.close();

            Element root = doc.getDocumentElement();

            List<Element> nodeList = XMLOperater.getChildElements(root);

            // 遍历根元素的子元素
            for (int i = 0; i < nodeList.size(); i++)
            {
                Element node = nodeList.get(i);
                NamedNodeMap map = node.getAttributes();

                if (map == null)
                {
                    continue;
                }
                Node from = map.getNamedItem("from");
                Node to = map.getNamedItem("to");
                if (to == null || from == null)
                {
                    continue;
                }
                // Keys and values are swapped, so each file is copied from its "to" location back
                // to its "from" location.
                fileMap.put(XMLOperater.getNodeValue(to), XMLOperater.getNodeValue(from));
            }

        }
        catch (Exception e)
        {
            // Unlike the other two list readers, a parse failure here returns false at once,
            // without copying or archiving anything.
            logger.error("解析" + innerVersionAndPathInfoPath + "文件失败：" + e.getMessage());
            return false;
        }
        fileCopy(fileMap);
        if (fileCopy(file.getAbsolutePath(), file.getParent(),
                "copylist" + sdf2.format(new Date()) + ".xml"))
        {
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * 升级文件拷贝
     * @param fileList 升级文件集合（源路径 -> 目标路径）
     * @throws IOException
     */
    public void fileCopy(HashMap<String, String> fileList) throws IOException
    {
        // HashMap iteration has no fixed order, so entries are copied in no particular sequence.
        // An IOException on one entry stops the remaining ones.
        Iterator<String> iterator = fileList.keySet().iterator();
        while (iterator.hasNext())
        {
            String key = iterator.next();
            // The target is split into its absolute parent and its name. For example,
            // "/opt/app/lib/a.jar" becomes outpath "/opt/app/lib" and target "a.jar". A relative
            // value resolves against the working directory.
            File file = new File(fileList.get(key));
            String outpath = file.getAbsoluteFile().getParent();
            String target = file.getName();
            
            fileCopy(key, outpath, target);
        }
    }

    /**
     * @Title: fileCopy
     * @Description: 复制文件source到指定目录
     * @param source
     * @param outpath
     * @param target
     * @return boolean
     * @throws IOException
     */
    public boolean fileCopy(String source, String outpath, String target) throws IOException
    {
        for (int i = 0; i < retry; i++)
        {
            try
            {
                File sourceFile = new File(source);
                // A missing source returns false immediately, with no retry, since retrying cannot
                // make it appear.
                if (!sourceFile.exists())
                {
                    logger.error("File is not exists when copy upgrade file:" + source);
                    return false;
                }

                // 判断输出路径是否配置
                if (!outpath.trim().equalsIgnoreCase(""))
                {
                    File outDir = new File(outpath);
                    if (!outDir.exists())
                    {
                        // The mkdirs result is not checked. If the directory cannot be made, the
                        // FileOutputStream inside createFile fails and the retry loop takes over.
                        outDir.mkdirs();
                    }

                    String outFile = outDir.getPath() + FSP + target;

                    return createFile(sourceFile, outFile);
                }
                else
                {
                    return createFile(sourceFile, target);
                }
            }
            catch (Exception e)
            {
                logger.error("复制文件 source 到指定目录失败：" + Common.getExceptionMsg(e));
                // Earlier failures are logged and retried. Only the last attempt rethrows,
                // wrapping the cause in an IOException.
                if (i == (retry - 1))
                {
                    throw new IOException(e);
                }
            }
        }
        // Reached only when retry is zero or less, because every attempt either returns or, on the
        // last one, throws.
        return false;
    }

    /**
     * 升级完命令之后调用，比较升级完的文件与升级之前的文件长度是否一致
     * @return
     * @throws IOException
     */
    public static boolean compareFileLastModifiedTime() throws IOException
    {
        HashMap<String, String> fileMap = new HashMap<String, String>();
        DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();

        // If the local copylist.xml still exists, copyFile did not finish. That IOException is
        // caught below and rethrown wrapped in another IOException.
        File file = new File(Common.getLocalPath("WIND/UPDATE/INFO/copylist.xml"));
        try
        {
            // copylist.xml仍存在说明拷贝升级文件失败
            if (file.exists())
            {
                logger.error("copylist.xml拷贝升级文件失败!");
                throw new IOException("copylist.xml拷贝升级文件失败!");
            } else{
                // 找到WIND/UPDATE/INFO/目录下修改时间最大的文件（version.xml除外）
                file = null;
                // Chooses the regular file with the latest modification time in WIND/UPDATE/INFO,
                // other than version.xml. That is expected to be the timestamped archive copyFile
                // just wrote.
                File dir = new File(Common.getLocalPath("WIND/UPDATE/INFO/"));
                File[] files = dir.listFiles();
                if(null == files)
                {
                    logger.error("路径WIND/UPDATE/INFO/下无文件");
                    throw new IOException("路径WIND/UPDATE/INFO/下无文件");
                }
                // Any modification time, including the 0 reported for an unreadable file, exceeds
                // this start value, so the first regular file always becomes a candidate. Ties
                // keep the earlier file because the comparison is strict.
                long lastFileTime = Integer.MIN_VALUE;
                for(int i=0;i<files.length;i++){
                    File f = files[i];
                    if(f.isFile() && f.lastModified() >lastFileTime){
                        // version版本文件不需要比较
                        if(f.getName().equals("version.xml")){
                            continue;
                        }
                        lastFileTime = f.lastModified();
                        file = f;
                    }
                }
                // With no candidate, or an empty one, there is nothing to verify, so it counts as
                // success.
                if (file ==null || !file.exists() || file.length() == 0)
                {
                    return true;
                }
                
            }

            // 禁止解析外部实体
            domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domfac.setExpandEntityReferences(false);
            DocumentBuilder dombuilder = domfac.newDocumentBuilder();
            InputStream is = null;
            Document doc = null;

            try
            {
                is = new FileInputStream(file);

                // The finally block closes the stream whether or not parsing succeeds.
                doc = dombuilder.parse(is);
            }
            finally
            {
                if (is != null)
                {
                    is.close();
                }
            }

            Element root = doc.getDocumentElement();

            List<Element> nodeList = XMLOperater.getChildElements(root);

            // 遍历根元素的子元素
            for (int i = 0; i < nodeList.size(); i++)
            {
                Element node = nodeList.get(i);
                NamedNodeMap map = node.getAttributes();

                if (map == null)
                {
                    continue;
                }
                Node from = map.getNamedItem("from");
                Node to = map.getNamedItem("to");
                if (to == null || from == null)
                    continue;
                fileMap.put(XMLOperater.getNodeValue(from), XMLOperater.getNodeValue(to));
            }

        }
        catch (Exception e)
        {
            // Every failure in this block, including the two IOExceptions thrown above, is logged
            // and rethrown as an IOException.
            logger.error("解析升级列表文件失败：" + e.getMessage(),e);
            throw new IOException(e);
        }

        Iterator<String> iterator = fileMap.keySet().iterator();
        while (iterator.hasNext())
        {
            String key = iterator.next();
            // Only file lengths are compared, not content or timestamps. A missing file reports
            // length 0, so a pair where both sides are missing passes.
            File fileTo = new File(fileMap.get(key));// 升级后文件
            File fileFrom = new File(key);
            
            //比较拷贝升级前后file长度是否一致
            if(fileFrom.length()!=fileTo.length()){
            	logger.error("升级后文件比较失败:"+fileTo.getName());
                throw new IOException("升级后文件比较失败:"+fileTo.getName());
            }
        }

        return true;
    }

    /**
     * @Title: createFile
     * @Description: 根据文件流创建新文件,同时关闭输入流
     * @param in
     * @param outPath
     * @return boolean
     * @throws IOException
     */
    public boolean createFile(InputStream in, String outPath) throws IOException
    {
        FileOutputStream fileOutput = null;
        BufferedOutputStream bufferOut = null;
        try
        {
            // The output file is opened before the null check, so a null stream still leaves an
            // empty file at outPath and returns false.
            fileOutput = new FileOutputStream(outPath);
            bufferOut = new BufferedOutputStream(fileOutput);

            if (in != null)
            {
                byte[] data = new byte[1024 * 10];
                int len;
                // Copies in 10 KB chunks, writing only the len bytes each read returned.
                while ((len = in.read(data)) != -1)
                {
                    bufferOut.write(data, 0, len);
                }
                bufferOut.flush();
                return true;
            }
            else
            {
                return false;
            }
        }
        finally
        {
            // The input stream is closed here whatever the outcome, so the caller must not reuse
            // it.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                    logger.error(Common.getExceptionMsg(e), e);
                }
            }
            if (fileOutput != null)
            {
                try
                {
                    fileOutput.close();
                }
                catch (Exception e)
                {
                    logger.error(Common.getExceptionMsg(e), e);
                }
            }
            if (bufferOut != null)
            {
                try
                {
                    bufferOut.close();
                }
                catch (Exception e)
                {
                    logger.error(Common.getExceptionMsg(e), e);
                }
            }
        }

    }

    /**
     * 拷贝升级文件，包括系统文件INFO/目录及升级文件
     * @param file  升级文件
     * @param outPath  升级file输出路径
     * @return
     * @throws IOException
     */
    public boolean createFile(File file, String outPath) throws IOException
    {

        // Each attempt reopens both streams. Opening the output again truncates any partial file
        // left by the previous attempt.
        for (int i = 0; i < retry; i++)
        {

            BufferedInputStream bufferedIn = null;
            BufferedOutputStream bufferedOut = null;
            try
            {
                bufferedIn = new BufferedInputStream(new FileInputStream(file));
                bufferedOut = new BufferedOutputStream(new FileOutputStream(outPath));
                byte[] data = new byte[1024 * 10];
                int len;
                while ((len = bufferedIn.read(data)) != -1)
                {
                    bufferedOut.write(data, 0, len);
                }
                bufferedOut.flush();
                return true;
            }

            catch (Exception e)
            {
                // Failures before the last attempt are swallowed without logging. The last one is
                // rethrown wrapped in an IOException.
                if (i == (retry - 1))
                {
                    throw new IOException(e);
                }
            }
            finally
            {
                try
                {
                    if (bufferedIn != null)
                    {
                        bufferedIn.close();
                    }
                }
                catch (Exception e)
                {
                    // Both streams are closed after every attempt, success or failure, so the next
                    // attempt does not hold the previous handles.
                    logger.error(Common.getExceptionMsg(e), e);
                }
                try
                {
                    if (bufferedOut != null)
                    {
                        bufferedOut.close();
                    }
                }
                catch (Exception e)
                {
                    logger.error(Common.getExceptionMsg(e), e);
                }
            }
        }
        // Reached only when retry is zero or less, because every attempt either returns or, on the
        // last one, throws.
        return false;
    }

    /**
     * 将文件内容以字节形式读到字节数组返回
     * @param fileName
     * @return
     */
    public byte[] readFileByBytes(String fileName)
    {
        InputStream in = null;
        try
        {
            in = new FileInputStream(fileName);

            // The array is sized from available() on the freshly opened stream and filled by one
            // read call.
            byte[] tempbytes = new byte[in.available()];
            in.read(tempbytes);
            return tempbytes;
        }
        catch (Exception e1)
        {
            logger.error(Common.getExceptionMsg(e1), e1);
            // Any failure, such as a missing file, is logged and returns null rather than
            // throwing.
            return null;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e1)
                {
                    logger.error(Common.getExceptionMsg(e1), e1);
                }
            }
        }
    }

    /**
     * 将文件内容以字节形式读到字节数组返回
     * @param file
     * @return
     */
    public byte[] readFileByBytes(File file)
    {
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);

            // Same approach as the String overload: the size comes from available() and there is a
            // single read.
            byte[] tempbytes = new byte[in.available()];
            in.read(tempbytes);
            return tempbytes;
        }
        catch (Exception e1)
        {
            logger.error(Common.getExceptionMsg(e1), e1);
            return null;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e1)
                {
                    logger.error(Common.getExceptionMsg(e1), e1);
                }
            }
        }
    }

    /**
     * 以行为单位读取输入流，常用于读面向行的格式化文件
     * @param input
     * @return String
     */
    public String readFileByLines(InputStream input)
    {
        BufferedReader reader = null;
        try
        {
            StringBuffer buffer = new StringBuffer();
            // The bytes are decoded as UTF-8. Each line is re-terminated with "\n", so "\r\n"
            // input comes back with "\n" and there is always a trailing newline.
            reader = new BufferedReader(new InputStreamReader(input, "utf8"));
            String tempString = null;
            while ((tempString = reader.readLine()) != null)
            {
                buffer.append(tempString).append("\n");
            }

            return buffer.toString();
        }
        catch (IOException e)
        {
            logger.error("文件读取出错");
            // On a read error it returns a fixed error message as the text instead of throwing.
            return "文件读取错误";
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e1)
                {
                    logger.error(Common.getExceptionMsg(e1), e1);
                }
            }
            // The caller's stream is also closed explicitly, in addition to closing the reader
            // that wraps it.
            if(input != null)
            {
            	try {
					input.close();
				} catch (Exception e) {
					logger.error(Common.getExceptionMsg(e), e);
				}
            }
        }
    }

}
