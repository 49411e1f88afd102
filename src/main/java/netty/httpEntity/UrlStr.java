/*
 * Splits a URL on "/" and keeps its last three segments as database name, resource name and
 * parameter; "/api/mydb/users/limit=10" gives "mydb", "users" and "limit=10".
 */
package netty.httpEntity;

public class UrlStr {

	private String dbName;

	private String resourceName;

	private String param;

	private String url;

	public UrlStr() {
		super();
	}

	public UrlStr(String url) {
		this.url = url;
		// split drops trailing empty segments, so "/a/b/" gives dbName "", resourceName "a" and
		// param "b"; fewer than three segments throws ArrayIndexOutOfBoundsException.
		String[] arr = url.split("/");
		int len = arr.length;
		param = arr[len - 1];
		resourceName = arr[len - 2].trim();
		dbName = arr[len - 3];
	}

	public String getDbName() {
		return dbName;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getParam() {
		return param;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return new StringBuilder("UrlStr [dbName=").append(dbName).append(", resourceName=").append(resourceName)
				.append(", param=").append(param).append("]").toString();
	}

}
