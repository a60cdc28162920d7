// Stand-in for the host (kd.bos): what a list's data provider found: the rows of the page and the counts the pager shows.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
	private long dataCount;
	private long billDataCount;
	private DynamicObjectCollection collection;

	public long getDataCount() {
		return dataCount;
	}

	public void setDataCount(long dataCount) {
		this.dataCount = dataCount;
	}

	public void setBillDataCount(long billDataCount) {
		this.billDataCount = billDataCount;
	}

	public DynamicObjectCollection getCollection() {
		return collection;
	}

	public void setCollection(DynamicObjectCollection collection) {
		this.collection = collection;
	}
}
