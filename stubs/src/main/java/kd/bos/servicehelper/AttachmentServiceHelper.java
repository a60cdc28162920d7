// Stand-in for the host (kd.bos): the attachment service: the files of a record's attachment panels.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentServiceHelper {
	private static final Map<String, List<Map<String, Object>>> FILES = new ConcurrentHashMap<>();

	/** The files kept for the panel of the record: {url, name}. */
	public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
		return FILES.getOrDefault(formId + "/" + pkId + "/" + attachKey, List.of());
	}

	/** Keeps the panel's files with the record (the host does this when the record is saved). */
	public static void attach(String formId, Object pkId, String attachKey, List<Map<String, Object>> files) {
		FILES.put(formId + "/" + pkId + "/" + attachKey, new ArrayList<>(files));
	}
}
