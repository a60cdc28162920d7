// Stand-in for the host (kd.bos): a page's cache: each open form's own (FormView.getPageCache), and
// that of any open page, found by its page id (a page that is not open has an empty one).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

public class PageCache implements IPageCache {
	private final String pageId;
	private final Map<String, String> values;

	public PageCache(String pageId) {
		FormView view = Host.view(pageId);
		this.pageId = pageId;
		values = view == null ? new HashMap<>() : ((PageCache) view.getPageCache()).values;
	}

	/** The cache of the page over the values its view keeps. */
	public PageCache(String pageId, Map<String, String> values) {
		this.pageId = pageId;
		this.values = values;
	}

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, String value) {
		values.put(key, value);
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}

	@Override
	public String getPageId() {
		return pageId;
	}
}
