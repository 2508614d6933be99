/*
 * A growable byte buffer that writes and reads big-endian ints and longs, raw bytes, and UTF-8
 * strings with a length prefix. Writes append at writeOffset and grow the array when needed. Reads
 * consume from readOffset and throw IOException when they would pass writeOffset, so only bytes
 * already written can be read. start marks where this buffer's data begins in the array, and reset
 * rewinds the read position to it.
 */
package cn.melmera.alarmbox.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class Buffer {

	byte[] data = null;
	int start = 0;
	int readOffset = 0;
	int writeOffset = 0;
	int readMark = -1;
	int writeMark = -1;
	boolean isReadOnly = false;

	public Buffer(int len) {
		this(new byte[len], 0, false);
	}

	public Buffer(byte[] data, int offset) {
		this(data, offset, false);
	}

	public Buffer(int len, boolean isReadOnly) {
		this(new byte[len], 0, isReadOnly);
	}

	/**
	 * Bytes between readoffset and writeoffset count as already written, which lets an array that
	 * is already filled be wrapped for reading.
	 */
	public Buffer(byte[] data, int readoffset, int writeoffset,
			boolean isReadOnly) {
		this.data = data;
		this.readOffset = readoffset;
		this.start = readoffset;
		this.writeOffset = writeoffset;
		this.isReadOnly = isReadOnly;
	}

	public Buffer(byte[] data, int offset, boolean isReadOnly) {
		this(data, offset, offset, isReadOnly);
	}

	public byte getByte() throws IOException {
		if (readOffset + 1 > writeOffset) {
			throw new IOException("readOffset + 1 > writeOffset");
		}
		return data[readOffset++];
	}

	public int getInt() throws IOException {
		if (readOffset + 4 > writeOffset) {
			throw new IOException("readOffset + 4 > writeOffset");
		}
		int ch1 = data[readOffset++] & 0xff;
		int ch2 = data[readOffset++] & 0xff;
		int ch3 = data[readOffset++] & 0xff;
		int ch4 = data[readOffset++] & 0xff;
		// Big-endian: the bytes 0x00 0x00 0x01 0x02 give 258.
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

	public long getLong() throws IOException {
		if (readOffset + 8 > writeOffset) {
			throw new IOException("readOffset + 8 > writeOffset");
		}
		int size = 8;
		int moveBit = 8 * (size - 1);
		long value = 0;
		long temp = 0;
		for (int i = 0; i < size; i++) {
			temp = data[readOffset++] & 0xff;
			value += temp << moveBit;
			moveBit -= 8;
		}
		return value;
	}

	public String getString() throws IOException {
		String value = null;
		// The 4-byte length prefix is -1 for null and 0 for the empty string, matching what
		// writeString produces.
		int len = this.getInt();
		if (len == -1) {
			return null;
		} else if (len == 0) {
			return "";
		} else {
			if (readOffset + len > writeOffset) {
				throw new IOException("readOffset + len > writeOffset");
			}
			try {
				value = new String(data, readOffset, len, "utf-8");
				readOffset += len;
				return value;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void writeByte(byte b) {
		expandCapacity(1);
		data[writeOffset++] = b;
	}

	public void writeInt(int iValue) {
		expandCapacity(4);
		data[writeOffset++] = (byte) ((iValue >> 24) & 0xFF);
		data[writeOffset++] = (byte) ((iValue >> 16) & 0xFF);
		data[writeOffset++] = (byte) ((iValue >> 8) & 0xFF);
		data[writeOffset++] = (byte) (iValue & 0xFF);
	}

	public void writeLong(long lValue) {
		expandCapacity(8);
		int size = 8;
		int moveBit = 8 * (size - 1);
		for (int i = 0; i < size; i++) {
			data[writeOffset++] = (byte) ((lValue >> moveBit) & 0xFF);
			moveBit -= 8;
		}
	}

	public void writeString(String str) {
		int len = 0;
		if (str == null || "".equals(str)) {
			// Null and empty strings write only the length prefix, -1 or 0, with no bytes after
			// it.
			len = str == null ? -1 : 0;
			expandCapacity(4);
			this.writeInt(len);
			return;
		}
		byte[] bytes = null;
		try {
			bytes = str.getBytes("utf-8");
			expandCapacity(4 + bytes.length);
			this.writeInt(bytes.length);
			System.arraycopy(bytes, 0, this.data, writeOffset, bytes.length);
			writeOffset += bytes.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void writeBytes(byte[] bytes, int offset, int len) {
		expandCapacity(len);
		System.arraycopy(bytes, offset, this.data, writeOffset, len);
		writeOffset += len;
	}

	public void getBytes(byte[] bytes, int offset, int len) throws IOException {
		if (readOffset + len > writeOffset) {
			throw new IOException("readOffset + " + 4 + " > writeOffset");
		}
		System.arraycopy(data, readOffset, bytes, offset, len);
		readOffset += len;
	}
	
	public void writeBuffer(Buffer buffer){
		
	}

	/**
	 * When the readable bytes span the whole array, the backing array itself is returned rather
	 * than a copy; otherwise the bytes from readOffset onward are copied.
	 */
	public byte[] toBytes() {
		if (length() == data.length) {
			return data;
		}
		byte[] newData = new byte[length()];
		System.arraycopy(data, readOffset, newData, 0, newData.length);
		return newData;
	}

	public int length() {
		return writeOffset - readOffset;
	}

	public int capacity() {
		return data.length - start;
	}

	private void expandCapacity(int addLen) {

		if (addLen + writeOffset < capacity())
			return;
		// Grows only when the write would reach capacity. With capacity 8 and writeOffset 6,
		// writeInt needs 10, so the new array holds 20 bytes. Data from start onward moves to
		// index 0, and both offsets shift back by start to stay aligned with it.
		int newCapacity = (addLen + writeOffset) * 2;
		byte[] newData = new byte[newCapacity];
		System.arraycopy(data, start, newData, 0, writeOffset - start);
		data = newData;
		readOffset -= start;
		writeOffset -= start;
		start = 0;
	}
	
	public void reset(){
		readOffset = start;
	}
	
	public int writeTo(OutputStream outputStream, int bufSize) throws IOException{
		int total = writeOffset - readOffset, size=0;
		for(int writeLen=0 ; writeLen<total;){
			// Sends at most bufSize bytes per write and flushes after each chunk, so 10 bytes with
			// bufSize 4 go out as 4, 4 and 2. All sent bytes are then marked as read.
			size = (total-writeLen)>bufSize ? bufSize:(total-writeLen);
			outputStream.write(data, readOffset+writeLen, size);
			outputStream.flush();
			writeLen+=size;
		}
		readOffset+=total;
		return total;
	}
}
