package kd.isc.iscb.platform.core.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A solution's resources as a .dts file: the contents of the rows (each a .dts line), the references
 * first, then the main resource.
 */
public class IscExportUtil {
	/** The file name (without extension) of a main resource row: its entity and number. */
	public static String generateFileName(DynamicObject mainEntry) {
		return mainEntry.get("main_res_type_id") + "_" + mainEntry.getString("main_res_number");
	}

	public static void writeContent(OutputStream out, List<DynamicObject> refEntries, DynamicObject mainEntry) throws IOException {
		for (DynamicObject ref : refEntries) {
			line(out, ref.getString("ref_res_content_tag"));
		}
		line(out, mainEntry.getString("main_res_content_tag"));
	}

	private static void line(OutputStream out, String content) throws IOException {
		out.write((content.trim() + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
