/*
 * Copies parsed Swagger fields into four entry collections of an API data object: URL parameters,
 * request headers, request body and response body. Each public init method first empties its
 * collection and then appends one row per field, so a repeated import replaces the rows rather
 * than adding to them. Body fields can nest, and the two private body methods recurse so that each
 * child row's pid holds its parent row's generated id, while top-level rows get pid 0. The private
 * mapType method turns each Swagger type string into an IscFieldType, whose type name is the
 * stored value.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerField;
import kd.isc.iscb.platform.core.api.webapi.Const;

/**
 * 把解析得到的Swagger字段填充到API的各个分录中。
 */
public class SwaggerHandler implements Const {

    public static DynamicObjectCollection initUrlParams(List<SwaggerField> urlFields, DynamicObject obj) {
        //挂载URL参数到页面
        // 获取动态集合
        DynamicObjectCollection dynamicUrlParams = obj.getDynamicObjectCollection("web_url_params");
        // Clearing first makes the result depend only on urlFields, so importing the same document
        // twice leaves one set of rows.
        dynamicUrlParams.clear();
        int seq = 1;
        for (SwaggerField urlField : urlFields) {
            DynamicObject dynamicUrlParam = dynamicUrlParams.addNew();
            String urlParamName = urlField.getName();
            // A null default becomes an empty string, so the value column is never null; any other
            // default is stored through toString, for example 10 becomes "10".
            String urlParamValue = urlField.getDefaultValue() != null ? urlField.getDefaultValue().toString() : "";
            String urlParamDesc = urlField.getDescription();
            boolean urlParamRequired = urlField.isRequired();
            String urlParamType = mapType(urlField.getType()).getTypeName();
            boolean urlParamIsArray = urlField.isArray();
            // Each row gets a freshly generated long id.
            dynamicUrlParam.set("id", IDService.get().genLongId());
            dynamicUrlParam.set("seq", seq++);
            dynamicUrlParam.set("url_param_name", urlParamName);
            dynamicUrlParam.set("url_param_value", urlParamValue);
            dynamicUrlParam.set("url_param_desc", urlParamDesc);
            dynamicUrlParam.set("url_param_type", urlParamType);
            dynamicUrlParam.set("url_param_required", urlParamRequired);
            dynamicUrlParam.set("url_param_is_array", urlParamIsArray);
        }
        return dynamicUrlParams;
    }

    public static DynamicObjectCollection initHeaders(List<SwaggerField> headerFields, DynamicObject obj) {
        //挂载请求头到页面
        DynamicObjectCollection dynamicHeaders = obj.getDynamicObjectCollection("web_req_header");
        // As with URL parameters, clearing first means the headers reflect only the current
        // import.
        dynamicHeaders.clear();
        int seq = 1;
        for (SwaggerField headerField : headerFields) {
            DynamicObject dynamicHeader = dynamicHeaders.addNew();
            String headerName = headerField.getName();
            String headerValue = headerField.getDefaultValue() != null ? headerField.getDefaultValue().toString() : "";
            String headerDesc = headerField.getDescription();
            boolean headerRequired = headerField.isRequired();
            String headerType = mapType(headerField.getType()).getTypeName();
            dynamicHeader.set("id", IDService.get().genLongId());
            dynamicHeader.set("seq", seq++);
            dynamicHeader.set("req_h_param_name", headerName);
            dynamicHeader.set("req_h_param_value", headerValue);
            dynamicHeader.set("req_h_param_desc", headerDesc);
            dynamicHeader.set("req_h_param_required", headerRequired);
            dynamicHeader.set("req_h_param_type", headerType);

        }
        return dynamicHeaders;
    }

    public static DynamicObjectCollection initRequestBody(List<SwaggerField> requestBodyFields, DynamicObject obj) {
        DynamicObjectCollection dynamicRequestBody = obj.getDynamicObjectCollection("web_req_body");
        // Each top-level field starts its own depth-first run of rows: the parent is appended
        // first and then its whole subtree, before the next top-level field.
        dynamicRequestBody.clear();
        int seq = 1;
        for (SwaggerField requestBodyField : requestBodyFields) {
            // Top-level fields get an empty required-property list and pid 0, so their required
            // flag comes only from the field itself.
            initRequestBodyParam(requestBodyField, dynamicRequestBody, Collections.emptyList(), 0L, seq++);
        }
        return dynamicRequestBody;
    }

    private static void initRequestBodyParam(SwaggerField field, DynamicObjectCollection dynamicRequestBody,
                                             List<String> requiredProperties, Long parentId, int seq) {
        DynamicObject dynamicReqBodyParam = dynamicRequestBody.addNew();
        String reqBodyParamName = field.getName();
        String reqBodyParamValue = field.getDefaultValue() != null ? field.getDefaultValue().toString() : "";
        String reqBodyParamDesc = field.getDescription();
        boolean reqBodyParamIsArray = field.isArray();
        // A nested field counts as required if its parent lists its name in getRequiredProperties,
        // or if it is flagged required itself. For example, with parent required list ["name"],
        // child "name" is required and child "age" is not unless isRequired is true.
        boolean reqBodyParamRequired = (requiredProperties != null && requiredProperties.contains(reqBodyParamName)) ||
                field.isRequired();
        String reqBodyParamType = mapType(field.getType()).getTypeName();
        dynamicReqBodyParam.set("id", IDService.get().genLongId());
        dynamicReqBodyParam.set("seq", seq);
        dynamicReqBodyParam.set("pid", parentId);
        dynamicReqBodyParam.set("req_b_param_name", reqBodyParamName);
        dynamicReqBodyParam.set("req_b_param_value", reqBodyParamValue);
        dynamicReqBodyParam.set("req_b_param_desc", reqBodyParamDesc);
        dynamicReqBodyParam.set("req_b_param_is_array", reqBodyParamIsArray);
        dynamicReqBodyParam.set("req_b_param_required", reqBodyParamRequired);
        dynamicReqBodyParam.set("req_b_param_type", reqBodyParamType);
        // 设置示例值
        dynamicReqBodyParam.set("req_b_param_example", field.getExampleValue());
        if (field.getProperties() != null && !field.getProperties().isEmpty()) {
            for (SwaggerField subField : field.getProperties()) {
                // The child's pid is read back from the id just set on the parent row, so the id
                // must be assigned before this recursion. For example, a field "user" with
                // properties "name" and "age" yields three rows, and both children carry user's id
                // as their pid.
                initRequestBodyParam(subField, dynamicRequestBody, field.getRequiredProperties(),
                        dynamicReqBodyParam.getLong("id"), seq++);
            }
        }
    }

    public static DynamicObjectCollection initResponseBody(List<SwaggerField> responseBodyFields, DynamicObject obj) {
        DynamicObjectCollection dynamicResponseBody = obj.getDynamicObjectCollection("web_resp_body");
        dynamicResponseBody.clear();
        int seq = 1;
        for (SwaggerField responseBodyField : responseBodyFields) {
            // Response rows follow the same depth-first order and pid linking as request rows,
            // starting from pid 0.
            initResponseBodyParam(responseBodyField, dynamicResponseBody, 0L, seq++);
        }
        return dynamicResponseBody;
    }

    private static void initResponseBodyParam(SwaggerField field, DynamicObjectCollection dynamicResponseBody,
                                              Long parentId, int seq) {
        DynamicObject dynamicRespBodyParam = dynamicResponseBody.addNew();
        String respBodyParamName = field.getName();
        String respBodyParamValue = field.getDefaultValue() != null ? field.getDefaultValue().toString() : "";
        String respBodyParamDesc = field.getDescription();
        boolean respBodyParamIsArray = field.isArray();
        // Unlike the request body, required here comes only from the field's own flag; no parent
        // required-property list is consulted.
        boolean respBodyParamRequired = field.isRequired();
        // A null example becomes an empty string, so this column never holds null.
        String respBodyParamExample = field.getExampleValue() != null ? field.getExampleValue().toString() : "";
        String respBodyParamType = mapType(field.getType()).getTypeName();
        dynamicRespBodyParam.set("id", IDService.get().genLongId());
        dynamicRespBodyParam.set("seq", seq);
        dynamicRespBodyParam.set("pid", parentId);
        dynamicRespBodyParam.set("resp_b_param_name", respBodyParamName);
        dynamicRespBodyParam.set("resp_b_param_value", respBodyParamValue);
        dynamicRespBodyParam.set("resp_b_param_desc", respBodyParamDesc);
        dynamicRespBodyParam.set("resp_b_param_is_array", respBodyParamIsArray);
        dynamicRespBodyParam.set("resp_b_param_required", respBodyParamRequired);
        dynamicRespBodyParam.set("resp_b_param_example", respBodyParamExample);
        dynamicRespBodyParam.set("resp_b_param_type", respBodyParamType);
        if (field.getProperties() != null && !field.getProperties().isEmpty()) {
            for (SwaggerField subField : field.getProperties()) {
                // Each child row's pid is the id just generated for this row.
                initResponseBodyParam(subField, dynamicResponseBody, dynamicRespBodyParam.getLong("id"), seq++);
            }
        }
    }

    private static IscFieldType mapType(String swaggerType) {
        // A missing type maps to UNKNOWN instead of failing on toLowerCase.
        if (swaggerType == null) {
            return IscFieldType.UNKNOWN;
        }
        // Base (primitive) types mapping
        switch (swaggerType.toLowerCase(Locale.ENGLISH)) {
            case "string":
                return IscFieldType.STRING;
            case "integer":
            case "int":
                return IscFieldType.INT;
            case "number":
            case "decimal":
                return IscFieldType.DECIMAL;
            case "long":
                return IscFieldType.LONG;
            case "boolean":
                return IscFieldType.BOOLEAN;
            case "double":
                return IscFieldType.DOUBLE;
            case "datetime":
            case "date-time":
                return IscFieldType.DATETIME;
            // Any other name, such as "array" or "object", maps to UNKNOWN.
            default:
                return IscFieldType.UNKNOWN;
        }
    }
}
