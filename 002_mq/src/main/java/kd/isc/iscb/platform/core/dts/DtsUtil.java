package kd.isc.iscb.platform.core.dts;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The .dts resource file: UTF-8 text, one JSON object per line. A line is a record as
 * DynamicObjectUtil.object2Map gives it plus "$id" (its pk as text), "$entityname" and "$isref":
 * false for the resources exported, true for the records they refer to through basedata fields,
 * each written once, ahead of the resources. A zip export holds one .dts file per resource.
 */
public class DtsUtil {

	public static byte[] write(DynamicObject... objs) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> line : lines(objs)) {
			sb.append(text(line)).append('\n');
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The lines of the records' file, as maps: the records they refer to first, then the records. */
	public static List<Map<String, Object>> lines(DynamicObject... objs) {
		Map<String, DynamicObject> refs = new LinkedHashMap<>();
		for (DynamicObject o : objs) {
			collectRefs(o, refs);
		}
		for (DynamicObject o : objs) {
			refs.remove(key(o));
		}
		List<Map<String, Object>> lines = new ArrayList<>();
		for (DynamicObject ref : refs.values()) {
			lines.add(line(ref, true));
		}
		for (DynamicObject o : objs) {
			lines.add(line(o, false));
		}
		return lines;
	}

	/** A line's text in the file. */
	public static String text(Map<String, Object> line) {
		return JSON.toJSONString(line, SerializerFeature.WriteDateUseDateFormat);
	}

	public static byte[] zip(DynamicObject... objs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
			for (DynamicObject o : objs) {
				zip.putNextEntry(new ZipEntry(key(o).replace('#', '_') + ".dts"));
				zip.write(write(o));
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** Keeps the records' .dts file (or zip) in the temp-file store; its url. */
	public static String save(DynamicObject[] objs, boolean zip) {
		String name = objs[0].getDataEntityType().getName() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (zip ? ".zip" : ".dts");
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(zip ? zip(objs) : write(objs)), 1800);
	}

	public static List<Map<String, Object>> read(InputStream in) {
		List<Map<String, Object>> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (!line.trim().isEmpty()) {
					lines.add(JSON.parseObject(line));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return lines;
	}

	/**
	 * Saves the lines' records under their own pks: each resource, and each referenced record
	 * missing here (a referenced record already here is kept). Every resource must be of the
	 * entity. Returns the count of resources.
	 */
	public static int load(List<Map<String, Object>> lines, String entity) {
		for (Map<String, Object> line : lines) {
			if (!D.x(line.get("$isref")) && !entity.equals(line.get("$entityname"))) {
				throw new IllegalArgumentException(ResManager.loadKDString("文件中的资源不是%s：%s", "DtsUtil_0", "isc-iscb-platform-core", entity, line.get("$entityname")));
			}
		}
		int count = 0;
		for (Map<String, Object> line : lines) {
			String name = D.s(line.get("$entityname"));
			boolean ref = D.x(line.get("$isref"));
			if (ref && BusinessDataServiceHelper.loadSingle(line.get("$id"), name) != null) {
				continue;
			}
			SaveServiceHelper.save(new DynamicObject[] { DynamicObjectUtil.map2Object(name, line) });
			count += ref ? 0 : 1;
		}
		return count;
	}

	private static void collectRefs(DynamicObject o, Map<String, DynamicObject> refs) {
		for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
			Object v = o.get(p.getName());
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					collectRefs(row, refs);
				}
			} else if (v instanceof DynamicObject && refs.putIfAbsent(key((DynamicObject) v), (DynamicObject) v) == null) {
				collectRefs((DynamicObject) v, refs);
			}
		}
	}

	private static String key(DynamicObject o) {
		return o.getDataEntityType().getName() + "#" + o.getPkValue();
	}

	private static Map<String, Object> line(DynamicObject o, boolean ref) {
		Map<String, Object> line = new LinkedHashMap<>();
		line.put("$id", String.valueOf(o.getPkValue()));
		line.put("$entityname", o.getDataEntityType().getName());
		line.put("$isref", ref);
		line.putAll(DynamicObjectUtil.object2Map(o));
		return line;
	}
}
