/*
 * A body part for HttpClient's multipart entity that streams either an in-memory byte array or a
 * file. Both the written bytes and the reported length come from the same source, and the bytes
 * take precedence over the file.
 */
package cn.com.selmetix.filesync.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;

/**
 * A multipart body part that sends a byte array, or the file when no bytes are given.
 */
public class ByteArrayBody extends AbstractContentBody {

	private final File file;
	private final byte[] content;
	private final String fileName;

	public ByteArrayBody(File file, byte[] content, String contentType, String fileName) {
		// A null or empty type falls back to DEFAULT_BINARY (application/octet-stream).
		super(contentType == null || contentType.length() == 0 ? ContentType.DEFAULT_BINARY
				: ContentType.parse(contentType));
		this.file = file;
		this.content = content;
		this.fileName = fileName;
	}

	@Override
	public String getFilename() {
		return fileName;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// With neither bytes nor a file, nothing is written and getContentLength gives 0.
		if (content != null) {
			out.write(content);
		} else if (file != null) {
			InputStream in = new FileInputStream(file);
			try {
				// The file is copied in 4096-byte chunks, not read whole, and finally closes it
				// even when a write fails.
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
		}
		out.flush();
	}

	@Override
	public String getTransferEncoding() {
		return MIME.ENC_BINARY;
	}

	@Override
	public long getContentLength() {
		// Checks the sources in the same order as writeTo, so the length matches what is written.
		if (content != null)
			return content.length;
		if (file != null)
			return file.length();
		return 0;
	}
}
