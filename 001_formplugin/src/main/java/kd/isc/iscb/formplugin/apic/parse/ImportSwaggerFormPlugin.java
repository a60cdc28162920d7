/*
 * Loads Swagger text into an API definition form: an uploaded file is downloaded into the code
 * editor, and the "parse" operation parses the editor text into one or more models. A single model
 * opens a new web API form under the parent view, while any other count opens an operation picker
 * keyed by url and method. Any failure during parsing is shown in an error dialog with the stack
 * trace.
 */
package kd.isc.iscb.formplugin.apic.parse;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.api.DownLoadUtil;
import kd.isc.iscb.platform.core.api.parsers.SwaggerApiParser;
import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerModel;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ImportSwaggerFormPlugin extends AbstractFormPlugin implements UploadListener {

	/**
	 * Operation key that afterDoOperation reacts to; other operations are passed to the base class
	 * only.
	 */
	private static final String PARSE = "parse";
	private static final String FORMAT_TYPE = "format_type";
	private static final String API_ENTITY = "api_entity";
	private static final String API_MODEL_STRING = "apiModelString";
	private static final String CLOSE_CURRENT_WIN = "close_current_win";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering here is what makes afterUpload run for files added to this attachment panel.
		AttachmentPanel attachmentPanel = getView().getControl("attachmentpanelap");
		attachmentPanel.addUploadListener(this);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		if (PARSE.equals(args.getOperateKey())) {
			try {
				CodeEdit codeEdit = getView().getControl("codeeditap");
				String text = codeEdit.getText();
				if (D.s(text) != null) {
					SwaggerApiParser parser = new SwaggerApiParser();
					List<Model> models = parser.parseMulti(text);
					// Exactly one model goes straight to the web API form; zero or several models
					// both take the picker branch.
					if(models.size() == 1) {
						SwaggerModel model = (SwaggerModel) models.get(0);
						Map<String, Object> params = new HashMap<>(1);
						// The model is passed to the new form as a JSON string under the
						// "SwaggerString" key.
						params.put("SwaggerString", JSON.toJSONString(model));
						IFormView parentView = getView().getParentView();
						FormOpener.addNewByParent(this, "isc_apic_webapi", params, parentView);
					} else {
						// several operations: let the user pick them, keyed by url/method
						Map<String, Object> params = new HashMap<>();
						Map<String, Object> swagger = new HashMap<>(models.size());
						for(Model mod:models) {
							SwaggerModel model = (SwaggerModel) mod;
							// For example, url "/pets" with method "get" gives the key
							// "/pets/get"; two models with the same url and method share a key, so
							// the later one replaces the earlier.
							swagger.put(model.getUrl() + "/" + model.getMethod(), JSON.toJSONString(model));
						}
						params.put("swagger", swagger);
						FormOpener.showForm(this, "isc_swagger_oper_select", "", params, "isc_swagger_oper_select");
					}
				} else {
					getView().showTipNotification(ResManager.loadKDString("请输入或选择文件", "ImportContentFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
				}
			} catch (Throwable e) {
				String msg = ResManager.loadKDString("导入的文件无法正确解析成Swagger，请检查是否错误的传入了非3.0版本的Swagger文件", "ImportContentFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]);
				FormOpener.showErrorMessage(getView(), msg, ShowStackTraceUtil.getErrorMsg(e));
			}
		}
	}
	
	@Override
	public void afterUpload(UploadEvent evt) {
		Object[] urls = evt.getUrls();
		// Only the first uploaded file is read; an empty upload leaves the editor unchanged.
		if(urls.length > 0) {
			String url = (String) ((Map<String, Object>)urls[0]).get("url");
			try {
				String data = DownLoadUtil.getData(url);
				CodeEdit codeEdit = getView().getControl("codeeditap");
				codeEdit.setText(data);
			} catch (Throwable e) {
				// A download or editor failure is rethrown as a business exception that names the
				// first upload entry.
				throw new IscBizException(String.format(ResManager.loadKDString("从redis缓存%s中获取api模型内容失败：", "ImportContentFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), urls[0]), e);
			}
		}
	}
	
}
