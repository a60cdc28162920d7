// Stand-in for the host (kd.bos): the page cache of any open page, found by its page id (a page
// that is not open has an empty one).
package kd.bos.form;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

public class PageCache implements IPageCache {
	private final IPageCache cache;

	public PageCache(String pageId) {
		FormView view = Host.view(pageId);
		cache = view == null ? new FormView(new FormShowParameter(), null, null).getPageCache() : view.getPageCache();
	}

	@Override
	public String get(String key) {
		return cache.get(key);
	}

	@Override
	public void put(String key, String value) {
		cache.put(key, value);
	}

	@Override
	public void remove(String key) {
		cache.remove(key);
	}

	@Override
	public String getPageId() {
		return cache.getPageId();
	}
}
