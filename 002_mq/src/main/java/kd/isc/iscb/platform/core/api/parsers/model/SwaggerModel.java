/*
 * Holds one operation as SwaggerApiParser.model builds it. The URL, method and the names taken
 * from the document sit beside four field lists. The parser fills those lists in place through
 * their getters, so they start out empty rather than null.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.api.quick.UrlItem;

/**
 * Swagger（OpenAPI）文档中的一个接口操作：路径与方法、地址，URL 参数、请求头、请求体与响应体的字段。
 */
public class SwaggerModel implements Model {
	/**
	 * The operationId, or a key derived from the method and path when the document has none.
	 */
	private String number;
	/**
	 * The operation's summary, or the number when there is no summary.
	 */
	private String name;
	private String url;
	/**
	 * The upper-case method name, e.g. GET or POST.
	 */
	private String method;
	private UrlItem urlItem = new UrlItem();
	private List<SwaggerField> urlParams = new ArrayList<>();
	/**
	 * Header fields, including the Content-Type field the parser puts first when the operation has
	 * a request body.
	 */
	private List<SwaggerField> headers = new ArrayList<>();
	private List<SwaggerField> requestBody = new ArrayList<>();
	/**
	 * Fields of the first 2xx or default response schema; stays empty when that response has no
	 * content.
	 */
	private List<SwaggerField> responses = new ArrayList<>();

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The operation's path as the document writes it. */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/** The server's address and the full path (path parameters as #{name}). */
	public UrlItem getUrlItem() {
		return urlItem;
	}

	public void setUrlItem(UrlItem urlItem) {
		this.urlItem = urlItem;
	}

	public List<SwaggerField> getUrlParams() {
		return urlParams;
	}

	public void setUrlParams(List<SwaggerField> urlParams) {
		this.urlParams = urlParams;
	}

	public List<SwaggerField> getHeaders() {
		return headers;
	}

	public void setHeaders(List<SwaggerField> headers) {
		this.headers = headers;
	}

	public List<SwaggerField> getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(List<SwaggerField> requestBody) {
		this.requestBody = requestBody;
	}

	public List<SwaggerField> getResponses() {
		return responses;
	}

	public void setResponses(List<SwaggerField> responses) {
		this.responses = responses;
	}
}
