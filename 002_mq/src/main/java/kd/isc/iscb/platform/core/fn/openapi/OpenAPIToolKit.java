/*
 * Posts the body as JSON to the host OpenAPI address, built from the ISC_OPENAPI_URL setting plus
 * the path, and returns the response body parsed by fastjson.
 */
package kd.isc.iscb.platform.core.fn.openapi;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.alibaba.fastjson.JSON;

import kd.bos.util.SystemProperties;
import kd.isc.iscb.util.dt.D;

/**
 * 脚本对象 OpenAPI：以 JSON 调用宿主的 OpenAPI（地址取设置 ISC_OPENAPI_URL），返回解析后的应答。
 */
public class OpenAPIToolKit {
	public Object call(String path, Object body) {
		String base = D.s(SystemProperties.getWithEnv("ISC_OPENAPI_URL"));
		// The path is appended as given, so it must start with "/"; when D.s yields null for the
		// setting, the local default base is used.
		HttpRequest req = HttpRequest.newBuilder(URI.create((base == null ? "http://127.0.0.1:8080/ierp/kapi" : base) + path))
				.timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body), StandardCharsets.UTF_8)).build();
		try {
			HttpResponse<String> res = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Any status from 300 up, redirects included, throws with the response body in the
			// message.
			if (res.statusCode() >= 300) {
				throw new IllegalStateException("OpenAPI " + path + " 返回 " + res.statusCode() + "：" + res.body());
			}
			return JSON.parse(res.body());
		} catch (java.io.IOException e) {
			throw D.e(e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before rethrowing so callers still see the interrupt.
			Thread.currentThread().interrupt();
			throw D.e(e);
		}
	}
}
