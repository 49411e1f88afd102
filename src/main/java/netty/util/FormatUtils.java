/*
 * Two static helpers: one inflates a gzip byte array in memory, the other unmarshals a classpath
 * XML file into a RedisSource with JAXB.
 */
package netty.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import netty.config.RedisSource;

public class FormatUtils {

	/**
	 * gzip解压, 不是gzip数据时抛出异常
	 */
	public static byte[] uncompress(byte[] bytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The GZIPInputStream constructor reads the header at once, so input without the gzip
		// magic bytes throws ZipException here, as RulesTest checks with "[1,2]".
		try (GZIPInputStream gunzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the data, and each pass copies only the n bytes
			// actually read.
			while ((n = gunzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
		}
		return out.toByteArray();
	}

	/**
	 * 读取classpath下的redis配置文件
	 */
	public static RedisSource xmlToRedisBean(String path) throws JAXBException, IOException {
		try (InputStream input = FormatUtils.class.getClassLoader().getResourceAsStream(path)) {
			// A new JAXBContext is made on each call; a missing resource gives a null stream,
			// which unmarshal rejects with IllegalArgumentException.
			return (RedisSource) JAXBContext.newInstance(RedisSource.class).createUnmarshaller().unmarshal(input);
		}
	}
}
