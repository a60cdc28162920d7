// Stand-in for the host (kd.bos): a form the host shows: its model, plug-ins and controls; what it shows is printed.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataModel;
import kd.bos.host.Host;
import kd.bos.list.BillList;

/**
 * Messages, tips, visibility, enable and status calls here only hand a line of text to Host.print,
 * unlike the platform's FormView, which sends them to the client to show.
 */
public class FormView implements IFormView {
	private final FormShowParameter parameter;
	private final FormView parent;
	private final String entityId;
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<String, String> cache = new HashMap<>();
	private DataModel model;
	private Object returnData;

	public FormView(FormShowParameter parameter, FormView parent, String entityId) {
		this.parameter = parameter;
		this.parent = parent;
		this.entityId = entityId;
	}

	public List<AbstractFormPlugin> getPlugins() {
		return plugins;
	}

	/** Calls an event method on each plug-in of the form, in order. */
	public void fire(Consumer<AbstractFormPlugin> event) {
		for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
			event.accept(p);
		}
	}

	public Map<String, Control> getControls() {
		return controls;
	}

	public void setModel(DataModel model) {
		this.model = model;
	}

	public Object getReturnData() {
		return returnData;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getControl(String key) {
		Control c = controls.get(key);
		if (c == null) {
			c = Host.newControl(this, key);
			if (c != null) {
				controls.put(key, c);
			}
		}
		return (T) c;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	public String getEntityId() {
		return entityId;
	}

	@Override
	public String getPageId() {
		return parameter.getPageId();
	}

	@Override
	public IPageCache getPageCache() {
		return new PageCache(parameter.getPageId(), cache);
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public void showForm(FormShowParameter p) {
		Host.open(p, this);
	}

	@Override
	public void showMessage(String msg) {
		Host.print("message: " + msg);
	}

	@Override
	public void showMessage(String msg, String errorDetail, MessageTypes type) {
		Host.print("message: " + msg + (errorDetail == null ? "" : " | " + errorDetail.split("\n", 2)[0].trim()));
	}

	@Override
	public void showTipNotification(String msg) {
		Host.print("tip: " + msg);
	}

	@Override
	public void showTipNotification(String msg, Integer duration) {
		showTipNotification(msg);
	}

	@Override
	public void showErrorNotification(String msg) {
		Host.print("error: " + msg);
	}

	@Override
	public void showSuccessNotification(String msg) {
		Host.print("success: " + msg);
	}

	@Override
	public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
		Host.confirm(this, msg, options, listener, null);
	}

	@Override
	public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
		Host.confirm(this, msg, options, listener, customValue);
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		Host.print("visible " + visible + ": " + String.join(",", keys));
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		Host.print("enable " + enable + ": " + String.join(",", keys));
	}

	@Override
	public void setStatus(OperationStatus status) {
		parameter.setStatus(status);
		Host.print("status: " + status);
	}

	/**
	 * This has an empty body in this stub, unlike the platform, where updateView() refreshes all
	 * of the form's fields on the client.
	 */
	@Override
	public void updateView() {
	}

	@Override
	public void updateView(String key) {
		// a list in the form shows its rows anew, an HTML control its content
		if (controls.get(key) instanceof BillList) {
			((BillList) controls.get(key)).refresh();
		} else if (controls.get(key) instanceof Html) {
			((Html) controls.get(key)).show();
		}
	}

	@Override
	public void openUrl(String url) {
		Host.print(CacheFactory.getCommonCacheFactory().getTempFileCache().canDownload(url) ? "url: " + url : "error: no download permission: " + url);
	}

	@Override
	public OperationResult invokeOperation(String operateKey) {
		return Host.operate(this, operateKey);
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
		Host.print("return: " + data);
	}

	@Override
	public void close() {
		Host.close(this);
	}

	/** The stand-in keeps the show parameter with the view, so there is nothing to cache. */
	@Override
	public void cacheFormShowParameter() {
	}

	/** The stand-in has no client to send the view's pending actions to. */
	@Override
	public void sendFormAction(IFormView view) {
	}

	@Override
	public void createControlIndex(List<Control> list) {
		for (Control c : list) {
			c.setView(this);
			controls.put(c.getKey(), c);
		}
	}

	@Override
	public void updateControlMetadata(String key, Map<String, Object> config) {
		Host.print("metadata " + key + ": " + config);
	}
}
