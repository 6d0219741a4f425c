/*
 * Stand-in for JAI 1.1.3's com.sun.media.jai.codec.TIFFDirectory: reads one IFD of a TIFF stream,
 * its SHORT, LONG and RATIONAL fields and the offset of the next IFD.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class TIFFDirectory {
	private final long ifdOffset;
	private final long nextIFDOffset;
	private final Map<Integer, Float> fields = new HashMap<Integer, Float>();

	/** the IFD number directory of the stream, counted from 0 */
	public TIFFDirectory(SeekableStream stream, int directory) throws IOException{
		ByteBuffer b = ByteBuffer.wrap(stream.data);
		if(b.getShort(0) == 0x4949)b.order(ByteOrder.LITTLE_ENDIAN);
		else if(b.getShort(0) != 0x4d4d)throw new IOException("Not a TIFF stream.");
		long at = b.getInt(4) & 0xffffffffL;
		for(int i = 0; i < directory && at != 0; i++)at = next(b, at);
		if(at == 0)throw new IOException("No TIFF directory " + directory + ".");
		ifdOffset = at;
		int count = b.getShort((int)at) & 0xffff;
		for(int i = 0; i < count; i++){
			int p = (int)at + 2 + 12 * i;
			int tag = b.getShort(p) & 0xffff;
			int type = b.getShort(p + 2);
			// The count is ignored, so a SHORT with more than two values, or a LONG with more than
			// one, gives part of its offset here, where JAI follows the offset to the values.
			if(type == 3)fields.put(tag, (float)(b.getShort(p + 8) & 0xffff));
			if(type == 4)fields.put(tag, (float)(b.getInt(p + 8) & 0xffffffffL));
			if(type == 5){
				int v = b.getInt(p + 8);
				fields.put(tag, (b.getInt(v) & 0xffffffffL) / (float)(b.getInt(v + 4) & 0xffffffffL));
			}
		}
		nextIFDOffset = next(b, at);
	}

	private static long next(ByteBuffer b, long at){
		return b.getInt((int)at + 2 + 12 * (b.getShort((int)at) & 0xffff)) & 0xffffffffL;
	}

	public float getFieldAsFloat(int tag){
		Float value = fields.get(tag);
		if(value == null)throw new IllegalArgumentException("TIFF field " + tag + " is missing.");
		return value;
	}

	public long getIFDOffset(){
		return ifdOffset;
	}

	public long getNextIFDOffset(){
		return nextIFDOffset;
	}
}
