/*
 * Script function that queries an entity's fields through QueryServiceHelper with filters built by
 * filters, then passes the result through FlatObjectToMapOrList.flat.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * bizQuery(entity, "f1,f2", {field: value} 或 [[field, op, value], ...])：查询业务对象，结果为行的列表。
 */
public class BizQueryFunction implements NativeFunction {
	@Override
	public Object call(Object... args) {
		return FlatObjectToMapOrList.flat(QueryServiceHelper.query((String) args[0], (String) args[1], filters(args.length > 2 ? args[2] : null)));
	}

	/**
	 * A map gives one equality filter per entry, so {status: "C"} gives status = C. A list gives
	 * one filter per [field, op, value] triple. Anything else, including null, gives no filters.
	 */
	public static QFilter[] filters(Object spec) {
		List<QFilter> filters = new ArrayList<>();
		if (spec instanceof Map) {
			((Map<?, ?>) spec).forEach((k, v) -> filters.add(new QFilter(k.toString(), "=", v)));
		} else if (spec instanceof List) {
			for (Object f : (List<?>) spec) {
				List<?> condition = (List<?>) f;
				// Each triple needs at least three items; otherwise get throws
				// IndexOutOfBoundsException.
				filters.add(new QFilter(condition.get(0).toString(), condition.get(1).toString(), condition.get(2)));
			}
		}
		return filters.toArray(new QFilter[0]);
	}
}
