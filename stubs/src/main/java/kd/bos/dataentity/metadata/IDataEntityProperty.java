// Stand-in for the host (kd.bos): a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();
}
