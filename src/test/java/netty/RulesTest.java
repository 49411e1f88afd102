/*
 * Unit checks of the rules the proxy's jobs use: splitting a request path, filtering params and
 * building the cache key, rejecting a param without a value, reading an API name from a notice,
 * parsing dates, right-padding strings, choosing a result code and refusing non-gzip bodies.
 */
package netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.text.SimpleDateFormat;
import java.util.zip.ZipException;

import netty.httpEntity.UrlStr;
import netty.model.ResultWrapper;
import netty.model.ResultWrapper.ResultCode;
import netty.redis.Subscriber;
import netty.server.ServerService;
import netty.util.DateUtil;
import netty.util.FormatUtils;
import netty.util.StrUtil;

import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest {

	@Test
	public void urlStrTakesTheLastThreeSegments() {
		// The last three path segments become database, resource and param: base, goods and
		// limit=2.
		UrlStr us = new UrlStr("http://localhost/base/goods/limit=2");
		assertEquals("base", us.getDbName());
		assertEquals("goods", us.getResourceName());
		assertEquals("limit=2", us.getParam());
	}

	@Test
	public void paramsKeepOnlyAllowedOnesAndTheKeyLeavesFullOut() throws Exception {
		ServerService ss = new ServerService();
		// bogus is dropped and FULL kept in the map, but the cache key leaves FULL out, so it
		// joins db/goods with &limit=2&sort=id; a null context is enough when nothing is rejected.
		UrlStr us = new UrlStr("/db/goods/limit=2&bogus=1&FULL=1&sort=id");
		assertEquals("{limit=2, FULL=1, sort=id}", ss.buildParamMap(null, us).toString());
		assertEquals("db/goods&limit=2&sort=id", ss.getCacheKey(null, us));
		// A param written with = but no value is kept, with an empty value.
		assertEquals("{limit=, sort=id}", ss.buildParamMap(null, new UrlStr("/db/goods/limit=&sort=id")).toString());
	}

	@Test
	public void aParamWithoutValueIsABadRequest() {
		// An adapter-only EmbeddedChannel gives a real context, so the 400 that buildParamMap
		// writes before throwing can be read back with readOutbound.
		EmbeddedChannel channel = new EmbeddedChannel(new ChannelHandlerAdapter());
		try {
			new ServerService().buildParamMap(channel.pipeline().firstContext(), new UrlStr("/base/goods/limit"));
			throw new AssertionError("no exception");
		} catch (Exception e) {
			HttpResponse response = (HttpResponse) channel.readOutbound();
			assertEquals(HttpResponseStatus.BAD_REQUEST, response.status());
		}
	}

	@Test
	public void apiNameComesFromJsonOrPlainText() {
		Subscriber subscriber = new Subscriber();
		// A notice may be JSON carrying api_name or just the bare name; both give goods.
		assertEquals("goods", subscriber.getApiName("{\"time\":\"1\",\"api_name\":\"goods\"}"));
		assertEquals("goods", subscriber.getApiName("goods"));
	}

	@Test
	public void dateFormatPadsTheDateAndTime() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A date alone means midnight, with single-digit month and day padded; a time without
		// seconds gets :00.
		assertEquals("2020-01-05 00:00:00", format.format(DateUtil.dateFormat("2020-1-5")));
		assertEquals("2020-01-05 12:30:00", format.format(DateUtil.dateFormat("2020-01-05 12:30")));
	}

	@Test
	public void addZeroForNumPadsOnTheRight() {
		// Zeros are added on the right up to the length; a longer string comes back whole, not
		// cut.
		assertEquals("ab00", StrUtil.addZeroForNum("ab", 4));
		assertEquals("abcde", StrUtil.addZeroForNum("abcde", 4));
	}

	@Test
	public void resultCodeIsErrorOnlyWithAMessage() {
		// A null or empty message means SUCCESS whatever the data; any other message means ERROR.
		assertEquals(ResultCode.SUCCESS, new ResultWrapper(null, 1).getCode());
		assertEquals(ResultCode.SUCCESS, new ResultWrapper("", 1).getCode());
		assertEquals(ResultCode.ERROR, new ResultWrapper("failed", null).getCode());
	}

	@Test(expected = ZipException.class)
	public void uncompressRefusesABodyThatIsNotGzip() throws Exception {
		// Plain JSON text has no gzip header, so uncompress throws ZipException.
		FormatUtils.uncompress("[1,2]".getBytes());
	}
}
