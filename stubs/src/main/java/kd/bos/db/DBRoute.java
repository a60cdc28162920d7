// Stand-in for the host (kd.bos): a database route; every route leads to the stand-in's one store.
package kd.bos.db;

public class DBRoute {
	public static DBRoute of(String name) {
		return new DBRoute();
	}
}
