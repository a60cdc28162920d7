// Stand-in for the host (kd.bos): entity metadata, read from the metadata/entities.json files on the classpath.
package kd.bos.entity;

import kd.bos.host.Host;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entityName) {
		return Host.meta().entity(entityName);
	}
}
