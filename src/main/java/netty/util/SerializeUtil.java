/*
 * Round-trips objects through Java serialization in byte arrays; a failure on either side gives
 * null instead of an exception.
 */
package netty.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * java对象序列化工具
 */
public class SerializeUtil {

	public static byte[] serialize(Object object) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A non-Serializable object throws NotSerializableException, which is an IOException, so
		// the trace is printed and null returned.
		try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
			oos.writeObject(object);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Read only after the try has closed the stream, since closing flushes the
		// ObjectOutputStream's buffered data into baos.
		return baos.toByteArray();
	}

	/**
	 * 反序列化, 字节不是序列化对象时返回null
	 */
	public static Object unserialize(byte[] bytes) {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return ois.readObject();
		} catch (Exception e) {
			return null;
		}
	}
}
