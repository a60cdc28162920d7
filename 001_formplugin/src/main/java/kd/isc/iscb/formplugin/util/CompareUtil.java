/*
 * comp starts a background job that runs the comparison and records its outcome. The job queries
 * the source side, reports 50% progress, queries the target side, compares the two, and saves one
 * execution record whatever happens. query keys each side's rows by the joined key-column values.
 * compare walks the source keys, then the keys only the target has, producing text lines that the
 * record stores, trimmed.
 */
package kd.isc.iscb.formplugin.util;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据比对。比对方案 isc_data_comp 的两边是两个连接上的查询（源 source_link + source_sql，目标 target_link +
 * target_sql），两边的行按主键列 key_field（逗号分隔可多列）对应，同名列的值逐一比对。比对在后台作业里执行，
 * 结果记为执行记录 isc_data_comp_exe（data_comp 为方案）：状态 SAME、DIFFERENT 或 FAILED，两边行数，差异数与差异明细。
 */
public class CompareUtil {
	/**
	 * Limit passed to StringUtil.trim for the stored detail. diff_count is taken from the list
	 * before trimming, so it counts all differences.
	 */
	private static final int MAX_DETAIL = 2000;

	public static void comp(AbstractFormPlugin plugin, DynamicObject compSetting) {
		String title = ResManager.loadKDString("数据比对：%s", "CompareUtil_0", "isc-iscb-platform-formplugin", compSetting.getString("name"));
		FormOpener.startJob(plugin, new CompareJob(title, RequestContext.get().getCurrUserId(), compSetting));
	}

	/** The differences of the two sides' rows, by key: rows one side lacks, then columns of both that differ. */
	static List<String> compare(Map<String, Map<String, Object>> source, Map<String, Map<String, Object>> target) {
		List<String> diffs = new ArrayList<>();
		for (Map.Entry<String, Map<String, Object>> sourceRow : source.entrySet()) {
			Map<String, Object> targetRow = target.get(sourceRow.getKey());
			if (targetRow == null) {
				diffs.add(ResManager.loadKDString("%s：目标没有", "CompareUtil_1", "isc-iscb-platform-formplugin", sourceRow.getKey()));
				continue;
			}
			for (Map.Entry<String, Object> column : sourceRow.getValue().entrySet()) {
				// Columns present on only one side are not compared. For example, source {id,
				// name, memo} against target {id, name} checks only id and name.
				if (targetRow.containsKey(column.getKey())) {
					String sourceValue = text(column.getValue());
					String targetValue = text(targetRow.get(column.getKey()));
					// Both values go through text, so 1.50 matches 1.5 and null matches an empty
					// string.
					if (!sourceValue.equals(targetValue)) {
						diffs.add(ResManager.loadKDString("%s：%s 不同（%s / %s）", "CompareUtil_2", "isc-iscb-platform-formplugin", sourceRow.getKey(), column.getKey(), sourceValue, targetValue));
					}
				}
			}
		}
		// Keys only the target has are listed after all the source-side findings.
		for (String key : target.keySet()) {
			if (!source.containsKey(key)) {
				diffs.add(ResManager.loadKDString("%s：源没有", "CompareUtil_3", "isc-iscb-platform-formplugin", key));
			}
		}
		return diffs;
	}

	/** A value as compared: numbers by value (1.50 is 1.5), null as empty. */
	private static String text(Object v) {
		if (v instanceof Number) {
			// Going through BigDecimal, 100 stays "100" and 2.500 becomes "2.5", both in plain
			// notation.
			return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
		}
		return v == null ? "" : v.toString();
	}

	/** The rows of the side's query on its link, by the values of the key columns. */
	static Map<String, Map<String, Object>> query(DynamicObject scheme, String side) throws Exception {
		// Key column names are lower-cased and split on commas with any surrounding spaces, so
		// "ID, Code" gives id and code. The containsKey check below then matches only row columns
		// named in lower case.
		String[] keys = D.s(scheme.get("key_field")).toLowerCase().split("\\s*,\\s*");
		Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
		try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(scheme.get(side + "_link")));
				PreparedStatement ps = cn.getJdbcConnection().prepareStatement(scheme.getString(side + "_sql"));
				ResultSet rs = ps.executeQuery()) {
			// All rows are read into memory. A later row with the same key replaces the earlier
			// one, so duplicate keys collapse to one row.
			for (Map<String, Object> row : DbUtil.rows(rs, Long.MAX_VALUE)) {
				StringBuilder key = new StringBuilder();
				for (String k : keys) {
					if (!row.containsKey(k)) {
						throw new IllegalArgumentException(ResManager.loadKDString("查询结果没有主键列 %s：%s", "CompareUtil_4", "isc-iscb-platform-formplugin", k, side));
					}
					// Key parts are joined with |, so id 1 and code A give 1|A, with numbers
					// normalized as in text.
					key.append(key.length() == 0 ? "" : "|").append(text(row.get(k)));
				}
				rows.put(key.toString(), row);
			}
		}
		return rows;
	}

	private static class CompareJob extends Job {
		private final DynamicObject scheme;

		CompareJob(String title, long ownerId, DynamicObject scheme) {
			super(title, ownerId);
			this.scheme = scheme;
		}

		@Override
		protected String run() throws Exception {
			DynamicObject exe = BusinessDataServiceHelper.newDynamicObject("isc_data_comp_exe");
			exe.set("data_comp", scheme.getPkValue());
			exe.set("exec_time", new Date());
			try {
				Map<String, Map<String, Object>> source = query(scheme, "source");
				progress(50, "源数据已读取");
				Map<String, Map<String, Object>> target = query(scheme, "target");
				List<String> diffs = compare(source, target);
				exe.set("state", diffs.isEmpty() ? "SAME" : "DIFFERENT");
				exe.set("source_count", source.size());
				exe.set("target_count", target.size());
				exe.set("diff_count", diffs.size());
				exe.set("detail", StringUtil.trim(String.join("\n", diffs), MAX_DETAIL));
				return ResManager.loadKDString("源 %s 行，目标 %s 行，差异 %s 处。", "CompareUtil_5", "isc-iscb-platform-formplugin", source.size(), target.size(), diffs.size());
			} catch (Exception e) {
				// Counts are set only on success. A failure leaves them unset and stores the
				// message as the detail instead.
				exe.set("state", "FAILED");
				exe.set("detail", StringUtil.trim(StringUtil.getMessage(e), MAX_DETAIL));
				// Rethrown so the failure reaches the job's caller, while the finally block still
				// saves the FAILED record.
				throw e;
			} finally {
				// Saving in finally writes one execution record per run on both the success and
				// the failure path, after state and detail are set.
				SaveServiceHelper.save(new DynamicObject[] { exe });
			}
		}
	}
}
