package com.belvaren.funtag.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Direct buffers in native byte order, as GL reads its vertex, index and colour arrays.
 */
public class BufferUtils {

	/**
	 * Direct, in native byte order, so GL reads the bytes as written.
	 */
	private static ByteBuffer allocate(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	public static FloatBuffer allocateFloat(int count) {
		// Count is in elements: 100 floats take 400 bytes.
		return allocate(count * 4).asFloatBuffer();
	}

	public static IntBuffer allocateInt(int count) {
		return allocate(count * 4).asIntBuffer();
	}

	public static ShortBuffer allocateShort(int count) {
		return allocate(count * 2).asShortBuffer();
	}
}
