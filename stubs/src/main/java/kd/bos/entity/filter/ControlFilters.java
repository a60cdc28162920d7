// Stand-in for the host (kd.bos): what a user gave in a list's filter panel, by field: typed-in (fast) values and chosen (common filter) values.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
	private final Map<String, List<Object>> fastFilters = new LinkedHashMap<>();
	private final Map<String, List<Object>> filters = new LinkedHashMap<>();

	public List<Object> getFastFilter(String field) {
		return fastFilters.get(field);
	}

	public List<Object> getFilter(String field) {
		return filters.get(field);
	}

	public Map<String, List<Object>> getFastFilters() {
		return fastFilters;
	}

	public Map<String, List<Object>> getFilters() {
		return filters;
	}
}
