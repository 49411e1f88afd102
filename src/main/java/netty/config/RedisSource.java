/*
 * Root element redis-source of the Redis XML configuration; each repeated redis child becomes one
 * RedisBean in redisList, in document order.
 */
package netty.config;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "redis-source")
public class RedisSource {
	private List<RedisBean> redisList;

	public RedisSource() {
		super();
	}

	@XmlElement(name = "redis")
	public List<RedisBean> getRedisList() {
		return redisList;
	}

	public void setRedisList(List<RedisBean> redisList) {
		this.redisList = redisList;
	}
}
