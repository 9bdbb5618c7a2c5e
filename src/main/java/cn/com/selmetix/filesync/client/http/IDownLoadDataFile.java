/*
 * Callback contract for a file download: vet the response headers, then receive the body in byte
 * chunks.
 */
package cn.com.selmetix.filesync.client.http;

import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.io.IOException;

import org.apache.http.Header;

public interface IDownLoadDataFile {

	OpResult checkHeaders(Header[] headers);

	void saveBytes(byte[] binaryData, int offset, int length) throws IOException;

}
