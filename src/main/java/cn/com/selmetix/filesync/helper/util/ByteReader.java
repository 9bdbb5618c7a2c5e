/*
 * Reads big-endian values from a byte array through a cursor, pos, which each instance read
 * advances by the width of the value read. The static methods read at a given offset or from a
 * stream and move no cursor. No bounds are checked, so reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package cn.com.selmetix.filesync.helper.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * 读取字节
 */
public class ByteReader {
	byte[] bs;
	int pos;
	public ByteReader(byte[] data,int pos){
		this.bs = data;
		this.pos=pos;
	}
	
	public int readInt(){
		// Each shifted byte is masked so that a negative byte's sign bits do not spill into the
		// higher bytes: 00 00 01 FE gives 510.
		return ( bs[pos++] << 24 ) & 0xff000000 |
		         (bs[pos++] << 16) & 0x00ff0000 |
		         (bs[pos++] <<  8) & 0x0000ff00 |
		         (bs[pos++] <<  0) & 0x000000ff;
	}
	
	public long readLong(){
		return (bs[pos++] & 0xffL) << 56 |
				 (bs[pos++] & 0xffL) << 48 |
				 (bs[pos++] & 0xffL) << 40 |
				 (bs[pos++] & 0xffL) << 32 |
				 (bs[pos++] & 0xffL) << 24 |
				 (bs[pos++] & 0xffL) << 16 |
				 (bs[pos++] & 0xffL) <<  8 |
				 (bs[pos++] & 0xffL) <<  0;
	}
	
	public short readShort(){
		// The bytes FF FE give 0xFFFE, which the cast turns into the short -2.
		return (short) ((	(bs[pos++] << 8) & 0xff00) |
							(bs[pos++] & 0xff) );
	}
	
	public byte readByte(){
		return (byte) bs[pos++];
	}
	
	public byte[] readBytes(int len){
		byte[] data = new byte[len];
		System.arraycopy(bs, pos, data, 0, data.length);
		pos+=data.length;
		return data;
	}
	
	public byte[] readShortBytes(){
		// The length prefix is a signed short, so it covers 0 to 32767, and the bytes follow it
		// directly, as ByteWriter.writeShortString writes them.
		int len = this.readShort();
		return this.readBytes(len);
	}
	
	public byte[] readIntBytes(){
		int len = this.readInt();
		return this.readBytes(len);
	}
	
	
	public static int readInt(InputStream stream) throws IOException{
		// At the end of the stream read() returns -1, and the masks turn that into FF bytes.
		return  ( stream.read() << 24 ) & 0xff000000 |
		         (stream.read() << 16) & 0x00ff0000 |
		         (stream.read() <<  8) & 0x0000ff00 |
		         (stream.read() <<  0) & 0x000000ff;
	}
	public static int readInt(byte[] bs,int pos){
		return  ( bs[pos] << 24 ) & 0xff000000 |
		         (bs[pos+1] << 16) & 0x00ff0000 |
		         (bs[pos+2] <<  8) & 0x0000ff00 |
		         (bs[pos+3] <<  0) & 0x000000ff;
	}
	public static long readLong(byte[] bs,int pos){
		return ( (bs[pos+0] & 0xffL) << 56 ) |
		 (bs[pos+1] & 0xffL) << 48 |
		 (bs[pos+2] & 0xffL) << 40 |
		 (bs[pos+3] & 0xffL) << 32 |
		 (bs[pos+4] & 0xffL) << 24 |
		 (bs[pos+5] & 0xffL) << 16 |
		 (bs[pos+6] & 0xffL) <<  8 |
		 (bs[pos+7] & 0xffL) <<  0;
	}
	public static short readShort(byte[] bs,int pos){
		return (short) (((bs[pos] << 8)   & 0xff00) |
						(bs[pos+1] & 0x00ff));
	}
	
}
