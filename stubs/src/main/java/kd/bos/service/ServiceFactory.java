// Stand-in for the host (kd.bos): the host's services by interface.
package kd.bos.service;

import kd.bos.service.metadata.MetadataService;

public class ServiceFactory {
	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		if (type == MetadataService.class) {
			return (T) new MetadataService() {
			};
		}
		throw new IllegalArgumentException("no service " + type.getName());
	}
}
