/*
 * Builds a byte array by appending big-endian integers, variable-length integers and
 * length-prefixed UTF-8 strings to a growing buffer. size counts the bytes written and is also the
 * next write position. Each write calls ensureCapacity first, and toByteArray copies out only the
 * first size bytes, optionally framed by a name header.
 */
package cn.com.selmetix.filesync.helper.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 字节写入器，将各类型转换为字节存放在byte数组中
 */
public class ByteWriter {
	private int size;
	
	private byte[] buffer;
	
	public static final byte 
				TYPE_BYTE = 0,
				TYPE_SHORT=1,
				TYPE_INT = 2,
				TYPE_LONG=3,
				TYPE_STRING=4,
				TYPE_DATE=5,
				TYPE_BYTE_ARRAY=6,
				TYPE_SHORT_ARRAY=7,
				TYPE_INT_ARRAY=8,
				TYPE_LONG_ARRAY=9,
				TYPE_STRING_ARRAY=10,
				TYPE_DATE_ARRAY=11
				;
	
	static Charset charset = Charset.forName("utf8");
	
	public ByteWriter(int size){
		this.buffer = new byte[size];
	}
	
	public void ensureCapacity(int minCapacity) {
		int oldCapacity = buffer.length;
		if (minCapacity > oldCapacity) {
			// Grows by half plus one, or straight to minCapacity if that is larger: a capacity of
			// 10 that needs 11 becomes 16.
			int newCapacity = (oldCapacity * 3)/2 + 1;
			if(newCapacity < minCapacity)
				newCapacity = minCapacity;
			buffer = Arrays.copyOf(buffer, newCapacity);
		}
	}
	
	public void reset(){
		// Keeps the buffer and its capacity; later writes overwrite the earlier bytes.
		size=0;
	}
	
	public byte[] toByteArray(){
		byte[] bs = new byte[size];
		System.arraycopy(this.buffer, 0, bs, 0, bs.length);
		return bs;
	}
	
	public byte[] toByteArray(byte[] docName){
		// The layout is the name length (low 8 bits only), the name bytes, the byte 4, the payload
		// size as a big-endian int, then the payload: a 3-byte name and 5 payload bytes give 14
		// bytes.
		byte[] bs = new byte[1+docName.length+
		                     1+4+
		                     this.size];
		bs[0]=(byte) docName.length;
		System.arraycopy(docName, 0, bs, 1, docName.length);
		bs[1+docName.length]=4;
		bs[2+docName.length]=(byte) (size>>24);
		bs[3+docName.length]=(byte) (size>>16);
		bs[4+docName.length]=(byte) (size>>8);
		bs[5+docName.length]=(byte) size;
		System.arraycopy(this.buffer, 0, bs, 1+docName.length+4+1, size);
		return bs;
	}
	
	public void writeInt(int i) {
		ensureCapacity(size+4);
		writeByte((byte) (i >> 24));
		writeByte((byte) (i >> 16));
		writeByte((byte) (i >> 8));
		writeByte((byte) i);
	}
	
	public static void writeInt(OutputStream stream, int value) throws IOException {
		stream.write((byte) (value >> 24));
		stream.write((byte) (value >> 16));
		stream.write((byte) (value >> 8));
		stream.write((byte) value);
	}
	
	/**
	 * Uses neither buffer nor size, and pos++ changes only the local copy.
	 */
	public  int readInt(byte[] bs,int pos){
		return ( (bs[pos++] & 0xff) << 24 ) | ((bs[pos++] & 0xff) << 16) | ((bs[pos++] & 0xff) <<  8) | (bs[pos++] & 0xff);
	}
	
	public void writeShort(short i) {
		ensureCapacity(size+2);
		writeByte((byte) (i >> 8));
		writeByte((byte) i);
	}
	
	public void writeByte(byte value){
		ensureCapacity(size+1);
		buffer[size++] = value;
	}
	
	public void writeByte(byte[] value){
		ensureCapacity(size+value.length);
		System.arraycopy(value, 0, buffer, size, value.length);
		size+=value.length;
	}
	
	public final void writeVInt(int i) throws IOException {
	    // Writes 7 bits per byte, lowest group first, with the high bit set on every byte but the
	    // last: 300 becomes AC 02. The unsigned shift makes a negative int take five bytes.
	    while ((i & ~0x7F) != 0) {
	      writeByte((byte)((i & 0x7f) | 0x80));
	      i >>>= 7;
	    }
	    writeByte((byte)i);
	}
	
	public final void writeShortString(String str){
		// A blank string is written as length 0 with no bytes. Any other string is written
		// untrimmed, with its UTF-8 byte count as the short prefix.
		if(str.trim().length()==0){
			this.writeShort((short)0);
			return;
		}
		byte[] temp = str.getBytes(charset);
		this.writeShort((short)temp.length);
		this.writeByte(temp);
	}
	
	public void writeLong(long i) {
		this.writeInt((int) (i >> 32));
		this.writeInt((int) i);
	}
	
	
	public final void writeVLong(long i) throws IOException {
	    assert i >= 0L;
	    while ((i & ~0x7F) != 0L) {
	      writeByte((byte)((i & 0x7f) | 0x80));
	      i >>>= 7;
	    }
	    writeByte((byte)i);
	}
	
}
