/*
 * A Builder gathers one QFilter per put, in call order. build copies them into a new array, so the
 * builder can still be used afterwards.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 查询条件的构造：put 的各条件同时成立。
 */
public class QFilterUtil {
	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final List<QFilter> filters = new ArrayList<QFilter>();

		public Builder put(String field, String cp, Object value) {
			filters.add(new QFilter(field, cp, value));
			return this;
		}

		public QFilter[] build() {
			return filters.toArray(new QFilter[0]);
		}
	}
}
