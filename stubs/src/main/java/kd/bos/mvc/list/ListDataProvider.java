// Stand-in for the host (kd.bos): gives a list its rows: the entity's records that meet the list's conditions.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
	private String entityId;
	private List<QFilter> filters = List.of();
	private final QueryResult queryResult = new QueryResult();

	/** Set by the host before it asks for rows. */
	public void setQuery(String entityId, List<QFilter> filters) {
		this.entityId = entityId;
		this.filters = filters;
	}

	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection rows = new DynamicObjectCollection(Host.meta().entity(entityId));
		List<DynamicObject> all = Host.store().load(entityId, filters.toArray(new QFilter[0]));
		rows.addAll(all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
		return rows;
	}

	/** The page's rows and counts, as a provider that overrides getData sets them. */
	public QueryResult getQueryResult() {
		return queryResult;
	}
}
