// Stand-in for the host (kd.bos): the base of form plug-ins: the host calls its event methods.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.host.Host;

public class AbstractFormPlugin implements IFormPlugin, ClickListener {
	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		return (T) view.getControl(key);
	}

	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Host.control(view, key).getListeners().add(this);
		}
	}

	public void initialize() {
	}

	public void preOpenForm(PreOpenFormEventArgs e) {
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	@Override
	public void click(EventObject evt) {
	}

	public void beforePropertyChanged(PropertyChangedArgs e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
	}

	public void beforeClosed(BeforeClosedEvent e) {
	}

	public void customEvent(CustomEventArgs e) {
	}

	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
	}

	public void getEntityType(GetEntityTypeEventArgs e) {
	}

	public void onGetControl(OnGetControlArgs e) {
	}
}
