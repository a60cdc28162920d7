// Stand-in for the host (kd.bos): a form as its plug-ins see it.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	<T> T getControl(String key);

	IDataModel getModel();

	FormShowParameter getFormShowParameter();

	String getEntityId();

	String getPageId();

	IPageCache getPageCache();

	IFormView getParentView();

	void showForm(FormShowParameter parameter);

	void showMessage(String msg);

	void showMessage(String msg, String errorDetail, MessageTypes type);

	void showTipNotification(String msg);

	void showTipNotification(String msg, Integer duration);

	void showErrorNotification(String msg);

	void showSuccessNotification(String msg);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void setStatus(OperationStatus status);

	void updateView();

	void updateView(String key);

	void openUrl(String url);

	OperationResult invokeOperation(String operateKey);

	void returnDataToParent(Object data);

	void close();

	void createControlIndex(List<Control> controls);

	void cacheFormShowParameter();

	void sendFormAction(IFormView view);

	void updateControlMetadata(String key, Map<String, Object> config);

	default void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
		showConfirm(msg, null, options, type, listener, null, null);
	}
}
