// Stand-in for the host (kd.bos): lets a form's plug-in hand its own data provider to a list of the form.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
	void createListDataProvider(BeforeCreateListDataProviderArgs e);
}
