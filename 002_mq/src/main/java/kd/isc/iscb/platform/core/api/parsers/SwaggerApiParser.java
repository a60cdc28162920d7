/*
 * Turns OpenAPI 3 text into one SwaggerModel per path and method. parseMulti reads the document
 * with the swagger parser, takes the first server's URL as the base and passes each operation to
 * model. model fills in the number, name and URL, sorts the parameters, and takes the first media
 * type of the request body and of the first success response. fields and field recurse through
 * object properties and array items, type maps schema types to type names, and plain turns sample
 * values into simple values.
 */
package kd.isc.iscb.platform.core.api.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;
import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerField;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerModel;
import kd.isc.iscb.platform.core.api.quick.UrlItem;

/**
 * 解析 OpenAPI 3 文档（JSON 或 YAML）：每个路径与方法一个接口操作。文档内的 $ref 就地展开，不读取文档以外的引用。
 */
public class SwaggerApiParser {

	/** One SwaggerModel per path and method, in the document's order; throws for a text that is no OpenAPI 3 document. */
	public List<Model> parseMulti(String text) {
		// Full resolution gives model, fields and field concrete schemas with their properties, so
		// none of them has to follow a reference.
		ParseOptions options = new ParseOptions();
		options.setResolve(true);
		options.setResolveFully(true);
		SwaggerParseResult result = new OpenAPIV3Parser().readContents(text, null, options);
		OpenAPI api = result.getOpenAPI();
		// Anything whose openapi version does not begin with "3." is rejected, and the exception
		// carries the parser's messages.
		if (api == null || api.getOpenapi() == null || !api.getOpenapi().startsWith("3.")) {
			throw new IllegalArgumentException("Not an OpenAPI 3 document: " + result.getMessages());
		}
		// With no servers the base is empty, so each URL is built from the document path alone.
		String server = api.getServers() == null || api.getServers().isEmpty() ? "" : api.getServers().get(0).getUrl();
		UrlItem base = new UrlItem(server);
		List<Model> models = new ArrayList<>();
		for (Map.Entry<String, PathItem> path : api.getPaths().entrySet()) {
			for (Map.Entry<PathItem.HttpMethod, Operation> op : path.getValue().readOperationsMap().entrySet()) {
				models.add(model(base, path.getKey(), path.getValue(), op.getKey().name(), op.getValue()));
			}
		}
		return models;
	}

	private static SwaggerModel model(UrlItem base, String path, PathItem item, String method, Operation op) {
		SwaggerModel model = new SwaggerModel();
		model.setUrl(path);
		model.setMethod(method);
		// Without an operationId, each run of other characters becomes "_": GET on /pets/{id}
		// gives "GET/pets/{id}", which becomes GET_pets_id_.
		String number = op.getOperationId() != null ? op.getOperationId() : (method + path).replaceAll("[^A-Za-z0-9_]+", "_");
		model.setNumber(number);
		model.setName(op.getSummary() != null ? op.getSummary() : number);
		UrlItem url = new UrlItem();
		url.setUrlPrefix(base.getUrlPrefix());
		// Drops one trailing slash from the base path before appending, and writes {name} as
		// #{name}: a base path /v1/ with /pets/{id} gives /v1/pets/#{id}.
		url.setPath(base.getPath().replaceAll("/$", "") + path.replaceAll("\\{([^}]+)}", "#{$1}"));
		model.setUrlItem(url);
		// Path-level parameters come first, then the operation's own; nothing is merged, so a name
		// declared at both levels yields two fields.
		List<Parameter> params = new ArrayList<>();
		if (item.getParameters() != null) {
			params.addAll(item.getParameters());
		}
		if (op.getParameters() != null) {
			params.addAll(op.getParameters());
		}
		for (Parameter p : params) {
			SwaggerField f = field(p.getName(), p.getSchema(), Boolean.TRUE.equals(p.getRequired()));
			f.setDescription(p.getDescription());
			if (p.getExample() != null) {
				f.setExampleValue(plain(p.getExample()));
			}
			// Parameters in any other location, such as cookie, go to neither list.
			if ("header".equals(p.getIn())) {
				model.getHeaders().add(f);
			} else if ("query".equals(p.getIn()) || "path".equals(p.getIn())) {
				model.getUrlParams().add(f);
			}
		}
		// Only the first media type of the request body is used; the others are ignored.
		Map.Entry<String, MediaType> body = first(op.getRequestBody() == null ? null : op.getRequestBody().getContent());
		if (body != null) {
			SwaggerField contentType = new SwaggerField();
			contentType.setName("Content-Type");
			contentType.setType("string");
			contentType.setRequired(true);
			contentType.setDefaultValue(body.getKey());
			// The body's media type becomes a required Content-Type header, placed ahead of the
			// declared headers.
			model.getHeaders().add(0, contentType);
			model.setRequestBody(fields(body.getValue().getSchema()));
		}
		if (op.getResponses() != null) {
			ApiResponse ok = null;
			for (Map.Entry<String, ApiResponse> r : op.getResponses().entrySet()) {
				// Picks the first entry, in the map's order, whose code starts with 2 or is
				// default, so with 200 listed before 201 the 200 schema is used.
				if (ok == null && (r.getKey().startsWith("2") || "default".equals(r.getKey()))) {
					ok = r.getValue();
				}
			}
			Map.Entry<String, MediaType> resp = first(ok == null ? null : ok.getContent());
			if (resp != null) {
				model.setResponses(fields(resp.getValue().getSchema()));
			}
		}
		return model;
	}

	private static Map.Entry<String, MediaType> first(Content content) {
		return content == null || content.isEmpty() ? null : content.entrySet().iterator().next();
	}

	/** The properties of an object schema, or of the items of an array of objects. */
	private static List<SwaggerField> fields(Schema<?> schema) {
		List<SwaggerField> fields = new ArrayList<>();
		// For an array the item schema's properties are read, so an array of objects lists the
		// object's fields.
		Schema<?> s = schema != null && schema.getItems() != null ? schema.getItems() : schema;
		if (s != null && s.getProperties() != null) {
			for (Map.Entry<String, Schema> p : s.getProperties().entrySet()) {
				fields.add(field(p.getKey(), p.getValue(), s.getRequired() != null && s.getRequired().contains(p.getKey())));
			}
		}
		return fields;
	}

	private static SwaggerField field(String name, Schema<?> schema, boolean required) {
		SwaggerField f = new SwaggerField();
		f.setName(name);
		f.setRequired(required);
		if (schema == null) {
			return f;
		}
		f.setDescription(schema.getDescription());
		f.setDefaultValue(plain(schema.getDefault()));
		f.setExampleValue(plain(schema.getExample()));
		Schema<?> t = schema;
		// An array field is flagged and takes its type and properties from its items, e.g. an
		// array of strings gives type string with array true.
		if ("array".equals(type(schema)) && schema.getItems() != null) {
			f.setArray(true);
			t = schema.getItems();
		}
		f.setType(type(t));
		if (t.getProperties() != null) {
			f.setProperties(fields(t));
			f.setRequiredProperties(t.getRequired());
		}
		return f;
	}

	/** The schema's type: "type" in 3.0, the first of "types" in 3.1. */
	private static String type(Schema<?> s) {
		// Picks "type" (OpenAPI 3.0) or else the first of "types" (3.1).
		String type = s.getType() != null ? s.getType() : s.getTypes() == null || s.getTypes().isEmpty() ? null : s.getTypes().iterator().next();
		// integer with format int64 gives long, and string with format date-time gives date-time;
		// any other type is returned lower-cased.
		if ("integer".equals(type) && "int64".equals(s.getFormat()) || "string".equals(type) && "date-time".equals(s.getFormat())) {
			return "integer".equals(type) ? "long" : "date-time";
		}
		return type == null ? null : type.toLowerCase(Locale.ENGLISH);
	}

	private static Object plain(Object v) {
		// A scalar JSON node gives its text, and an object or array gives its JSON text; dates and
		// java.time values give their string, and anything else is returned unchanged.
		if (v instanceof JsonNode) {
			return ((JsonNode) v).isValueNode() ? ((JsonNode) v).asText() : v.toString();
		}
		return v instanceof java.util.Date || v instanceof java.time.temporal.Temporal ? v.toString() : v;
	}
}
