// Stand-in for the host (kd.bos): a form's page cache.
package kd.bos.form;

public interface IPageCache {
	String get(String key);

	void put(String key, String value);

	void remove(String key);

	String getPageId();
}
