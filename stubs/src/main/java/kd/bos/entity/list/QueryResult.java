// Stand-in for the host (kd.bos): what a list's data provider found: the rows of the page and the counts the pager shows.
// The stand-in's list shows the rows that getData returns and has no pager, so it keeps none of these.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
	public void setDataCount(long dataCount) {
	}

	public void setBillDataCount(long billDataCount) {
	}

	public void setCollection(DynamicObjectCollection collection) {
	}
}
