/*
 * Drives the solution-center record form: before binding it clears the stored "new" flag, shows a
 * free badge, and loads the current user's like state and like count from the cloud. After a
 * toolbar operation it branches on the operation key. The branches deploy the whole solution or
 * selected main resources, compare resources with local records, refresh details from the cloud,
 * open the resource or feedback forms, toggle a like, or download resources. One selected row
 * downloads at once and several run as a background job. Confirm and closed callbacks carry on a
 * deployment after the taken-down warning, and handle feedback, import and export results. All
 * steps read the same model fields (id, number, status, ispreset) and the main_resources grid
 * selection.
 */
package kd.isc.iscb.formplugin.solution;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.util.DynamicUpdateMetadataUtil;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.imp.SolutionSyncCloudUtil;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.platform.core.solution.SolutionResourceUtil;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.platform.core.solution.resources.DeployResourceFromSolution;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.platform.core.util.IscExportUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.SystemContext;

public class SolutionCenterFormPlugin extends AbstractFormPlugin {
	private static final String RICHTEXT_DETAIL = "richtext_detail";
	private static final String KEY_WORDS = "key_words";
	private static final String SOURCE = "source";

	private static final String BRIEF_PANEL = "brief_panel";
	private static final String HTML_DETAIL = "html_detail";
	private static final String LABEL_NEW = "label_new";
	private static final String LABEL_NAME = "label_name";
	private static final String LABEL_KEY_WORDS = "label_key_words";
	/**
	 * Keyword text that marks a free solution; it is matched as a substring of the joined keyword
	 * string, so any keyword containing it turns on the badge.
	 */
	private static final String FREEMARK_TEXT = "免费";

	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);

		long id = D.l(this.getModel().getValue("id")); // 主键
		// The guard skips records whose key reads as zero. Only the database row is updated, and
		// the model still holds the loaded isnew value. So showBriefIntroduction still shows the
		// "new" label on this opening, and later openings do not.
		if (id != 0 && D.x(this.getModel().getValue("isnew"))) {
			DB.execute(DBRoute.of("ISCB"), "UPDATE T_ISC_SOLUTION_CENTER SET FISNEW = '0' WHERE FID = ?", new Object[]{id});
		}

		// 免费方案显示免费标识
		String keyWords = D.s(getKeyWords());
		if (keyWords != null && keyWords.contains(FREEMARK_TEXT)) {
			// The loopback host name is swapped for the server's local address so the badge image
			// URL names a reachable host.
			String url = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress())
					+ "/kingdee/isc/solution_images/";
			this.getModel().setValue("freemark", url + "freemark.png");
			this.getView().setVisible(true, "flex_freemark");
			// The two flex containers are alternatives: flex_freemark holds the badge, and both
			// are hidden for non-free solutions.
			this.getView().setVisible(false,"flex_freemark1");
		} else {
			this.getView().setVisible(false, "flex_freemark", "flex_freemark1");
		}

		// Like color, like count and the feedback title are set only for stored records, because
		// each needs the record id; the first two call the cloud.
		if (id != 0) {
			setEnjoyColor(id);
			DynamicUpdateMetadataUtil.updateMetadata(this.getView(), "title",
					ResManager.loadKDString("意见反馈", "SolutionCenterFormPlugin_0", "isc-iscb-platform-formplugin"),
					"feedback");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		args.getSource();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		try {
			if ("deploy".equals(operateKey)) {
				// 采用单据标准部署动作
				List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
				if (pkIds.isEmpty()) {
					return;
				}

				// 非预置方案且处于正式环境时，提示不可部署
				if (this.notPresetAndProcEnv()) {
					return;
				}

				Object status = this.getModel().getValue("status");
				if ("Z".equals(status)) {
					// 方案下架
					this.warnDownSolution();
					return;
				}
				DeployUtil.deploy(getView(), this, D.l(this.getModel().getValue("id")));
			} else if ("show_main_diff".equals(operateKey)) {
				this.showMainDiff();
			} else if ("show_ref_diff".equals(operateKey)) {
				this.showRefDiff();
			} else if ("update_solution_detail".equals(operateKey)) {
				this.updateSolutionDetail();
			} else if ("view_resources".equals(operateKey)) {
				// Opens the resource center in a new main tab, filtered by this solution's number
				// and captioned with its name.
				FormShowParameter param = new FormShowParameter();
				param.setCaption(String
						.format(ResManager.loadKDString("解决方案(%s)-资源明细", "SolutionCenterFormPlugin_23", "isc-iscb-platform-formplugin"), this.getModel().getValue("name")));
				param.setFormId("isc_resouce_center");
				param.setCustomParam("solution_number", this.getModel().getValue("number"));
				param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(param);
			} else if ("enjoy".equals(operateKey)) {
				// Liking goes ahead only when the cloud interface check passes; otherwise nothing
				// more happens here.
				if (PublicResourceUtil.checkAppInfo()) { // 先校验集成云接口是否可用
					uploadEnjoy(operateKey);
				}
			} else if ("feedback".equals(operateKey)) {
				long id = D.l(this.getModel().getValue("id")); // 主键
				// Feedback needs both the app-info check and the cloud API check for this id. The
				// form opens with action id solution_feedback, which closedCallBack uses to show
				// the result.
				if (PublicResourceUtil.checkAppInfo() && SolutionSyncCloudUtil.checkCloudApi(id)) {
					Map<String, Object> param = new HashMap<>();
					param.put("id", id);
					FormOpener.showForm(this, "isc_solution_feedback", "", param, "solution_feedback");
				}
			} else if ("deploy_by_select".equals(operateKey)) {
				// The selection is read here only to enforce the limits. For example, 21 selected
				// rows give a tip and no deployment. deployBySelect reads the selection again
				// itself, so it also works when called from confirmCallBack.
				int[] selectRows = getSelectRows();
				if (selectRows == null)
					return;
				if (selectRows.length > 20) {
					getView().showTipNotification(ResManager.loadKDString("最多只能选择20条主资源进行部署", "SolutionCenterFormPlugin_27", "isc-iscb-platform-formplugin"),
							1500);
					return;
				}
				if (this.notPresetAndProcEnv()) {
					return;
				}
				//选择部署
				Object status = this.getModel().getValue("status");
				// Same taken-down check as whole deployment, but with its own callback id so
				// confirmCallBack routes Yes to deployBySelect.
				if ("Z".equals(status)) {
					// 方案下架
					ConfirmCallBackListener cbListener = new ConfirmCallBackListener("warnDownSolutionBySelect",
							this);
					getView().showConfirm(
							ResManager.loadKDString("当前方案在云端管理平台已下架，是否继续部署？", "SolutionCenterFormPlugin_2", "isc-iscb-platform-formplugin"),
							MessageBoxOptions.YesNo, cbListener);
					return;
				}
				deployBySelect();
			} else if ("download_by_select".equals(operateKey)) {
				// One row downloads synchronously through downloadDts; two or more rows go to a
				// background job through dispatch; zero rows already got a tip and return null.
				int[] selectRows = getSelectDownloadRows();
				if (selectRows != null) {
					if (selectRows.length == 1) {
						// 单选，直接下载主资源及其依赖
						downloadDts(selectRows);
					} else if (selectRows.length > 1) {
						// 多选，异步下载
						dispatch(selectRows);
					}
				} else {
					return;
				}
			}

		} catch (Exception e) {
			CloudApplyInfoTipsUtil.replaceCloudMessagePrompt(StringUtil.getCascadeMessage(e));
			getView().showTipNotification(StringUtil.getCascadeMessage(e));
		}
	}

	/**
	 * Builds a .dts file for the first selected main resource and its dependencies in memory. The
	 * file goes into the temp file cache for 1800 seconds, gets download permission for this
	 * form's entity and app, and opens in the browser. Any failure is rethrown as IscBizException
	 * carrying the cause message, which afterDoOperation's catch shows as a tip.
	 */
	private void downloadDts(int[] selectRows) {
		String solutionNumber = D.s(getModel().getValue("number"));
		DeployResourceFromSolution deploys = new DeployResourceFromSolution(solutionNumber);
		DynamicObject entry = this.getModel().getEntryRowEntity("main_resources", selectRows[0]);
		long entryId = D.l(entry.getPkValue());
		// Dependencies and the main record are both looked up by the entry's primary key through a
		// loader bound to the solution number.
		List<DynamicObject> refEntry = deploys.loadDependencies(entryId); 
		DynamicObject mainEntry = deploys.loadMain(entryId);
		// The file name comes from the loaded main record plus the .dts extension.
		String fileName = IscExportUtil.generateFileName(mainEntry) + ".dts";
		try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			IscExportUtil.writeContent(output, refEntry, mainEntry);
			byte[] bytes = output.toByteArray();
			try (InputStream input = new ByteArrayInputStream(bytes)) {
				String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, input, 1800);
				IFormView view = getView();

				// The temp-file URL is registered with the form's entity id and service app id
				// before openUrl is called.
				FileUtil.addDownloadPermission(view.getEntityId(), url,
						view.getFormShowParameter().getServiceAppId());

				view.openUrl(url);
			}
		} catch (Exception e) {
			throw new IscBizException(String.format(ResManager.loadKDString("下载主资源失败，原因：%s", "SolutionCenterFormPlugin_36", "isc-iscb-platform-formplugin"), e.getMessage()), e);
		}
	}
	
	/**
	 * Returns null after a tip when no row is selected; every caller stops on null. The tip text
	 * refers to deployment.
	 */
	private int[] getSelectRows() {
		EntryGrid entryGrid = this.getControl("main_resources");
		int[] selectRows = entryGrid.getSelectRows();

		if (selectRows.length < 1) {
			getView().showTipNotification(ResManager.loadKDString("请至少选择一个主资源进行部署。", "SolutionCenterFormPlugin_35", "isc-iscb-platform-formplugin"), 1500);
			return null;
		}
		return selectRows;
	}
	
	/**
	 * Same as getSelectRows, but the tip text refers to downloading.
	 */
	private int[] getSelectDownloadRows() {
		EntryGrid entryGrid = this.getControl("main_resources");
		int[] selectRows = entryGrid.getSelectRows();

		if (selectRows.length < 1) {
			getView().showTipNotification(ResManager.loadKDString("请至少选择一个主资源进行下载。", "SolutionCenterFormPlugin_39", "isc-iscb-platform-formplugin"), 1500);
			return null;
		}
		return selectRows;
	}

	private void warnDownSolution() {
		ConfirmCallBackListener cbListener = new ConfirmCallBackListener("warnDownSolution", this);
		getView().showConfirm(
				ResManager.loadKDString("当前方案在云端管理平台已下架，是否继续部署？", "SolutionCenterFormPlugin_2", "isc-iscb-platform-formplugin"),
				MessageBoxOptions.YesNo, cbListener);
	}

	/**
	 * Returns true, after showing an error, when the record is not preset and SystemContext
	 * reports a production environment. Preset records, or any record outside production, return
	 * false and deployment continues.
	 */
	private boolean notPresetAndProcEnv() {
		// 非预置方案在正式环境不可部署，需先在测试环境验证后导入
		if (!D.x(this.getModel().getValue("ispreset")) && SystemContext.isProcEnv()) {
			this.getView().showErrorNotification(ResManager.loadKDString("该方案不是预置方案，正式环境不可部署，请先将该方案于测试环境验证通过后，导入至正式环境使用",
					"SolutionCenterFormPlugin_1", "isc-iscb-platform-formplugin"));
			return true;
		}
		return false;
	}

	/**
	 * Collects the loaded main records in selection order and merges their dependencies before
	 * handing both lists to DeployUtil. For example, main A with dependencies X and Y, and main B
	 * with Y and Z, give mains [A, B] and dependencies [X, Y, Z]. Y is kept once only if the two
	 * loaded Y objects are equal by equals and hashCode.
	 */
	private void deployBySelect() {
		int[] selectRows = getSelectRows();
		if (selectRows == null)
			return;
		// 当前解决方案编号
		String solutionNumber = D.s(this.getModel().getValue("number"));
		Set<DynamicObject> deployRefEntryList = new LinkedHashSet<>();
		// 30 is only an initial capacity; the afterDoOperation path allows at most 20 rows.
		List<DynamicObject> deployMainEntryList = new ArrayList<>(30);
		DeployResourceFromSolution deploys = new DeployResourceFromSolution(solutionNumber);
		// 不同主资源的依赖可能重复，用有序集合去重
		for (int row : selectRows) {
			DynamicObject entry = this.getModel().getEntryRowEntity("main_resources", row);
			long entryId = D.l(entry.getPkValue());
			List<DynamicObject> dependentEntry = deploys.loadDependencies(entryId);
			deployRefEntryList.addAll(dependentEntry);
			deployMainEntryList.add(deploys.loadMain(entryId));
		}
		// toArray fills a correctly sized array, and Arrays.asList wraps it as a fixed-size list
		// in first-seen order.
		DynamicObject[] refArray = new DynamicObject[deployRefEntryList.size()];
		List<DynamicObject> reflist = Arrays.asList(deployRefEntryList.toArray(refArray));
		DeployUtil.deployBySelect(getView(), this, D.l(this.getModel().getValue("id")), deployMainEntryList,reflist);
	}

	/**
	 * Toggles the current user's like. It reads the current state from the cloud, sends the
	 * opposite value under the operation key along with the user id and name, and shows the
	 * returned "data" value as the new count. For example, an existing like sends enjoy=false and
	 * turns the icon grey (#999). A new like sends true and turns it red.
	 */
	public void uploadEnjoy(String operateKey) {
		Map<String, Object> params = new HashMap<>();
		Map<String, Object> colorMap = new HashMap<>();
		long solutionId = D.l(getModel().getValue("id"));
		try {
			boolean alreadyEnjoyed = getCurrentUserEnjoy(solutionId);
			colorMap.put("fc", alreadyEnjoyed ? "#999" : "red");
			params.put(operateKey, !alreadyEnjoyed);
			params.put("enjoyId", RequestContext.get().getCurrUserId());
			params.put("enjoyName", RequestContext.get().getUserName());
			Map enjoyCount = SolutionSyncCloudUtil.uploadSolutionEnjoy(solutionId, params);
			updateEnjoyCount("enjoy_num", enjoyCount.get("data"));
			// is_enjoy is set only after the cloud call succeeds.
			getView().getModel().setValue("is_enjoy", !alreadyEnjoyed);
		} catch (Throwable t) {
			// 云端方案已下架或不存在时给出专门提示
			if (String.valueOf(t.getMessage()).contains("解决方案在云端已下架") || String.valueOf(t.getMessage()).contains("解决方案在云端不存在")) {
				getView().showTipNotification(
						ResManager.loadKDString("当前方案云端不存在或已下架，无法点赞。", "SolutionCenterFormPlugin_7", "isc-iscb-platform-formplugin"));
			} else {
				CloudApplyInfoTipsUtil.replaceCloudMessagePrompt(StringUtil.getCascadeMessage(t));
				getView().showTipNotification(StringUtil.getCascadeMessage(t));
			}

			return;
		}

		// The icon color changes only on success, because every failure path returns first.
		getView().updateControlMetadata(operateKey, colorMap);
	}

	/**
	 * Paints the enjoy control red when the user has liked the solution and grey otherwise, then
	 * loads the count. Errors become tips and do not stop form binding. When the app-info check
	 * fails, getCurrentUserEnjoy returns false, so the icon stays grey.
	 */
	private void setEnjoyColor(long solutionId) {
		try {
			boolean alreadyEnjoyed = getCurrentUserEnjoy(solutionId);
			if (alreadyEnjoyed) {
				DynamicUpdateMetadataUtil.updateMetadata(this.getView(), "fc", "red", "enjoy");
			} else {
				DynamicUpdateMetadataUtil.updateMetadata(this.getView(), "fc", "#999", "enjoy");
			}
			setEnjoyCount(solutionId);
		} catch (Throwable t) {
			if (String.valueOf(t.getMessage()).contains("解决方案在云端已下架") || String.valueOf(t.getMessage()).contains("解决方案在云端不存在")) {
				getView().showTipNotification(ResManager.loadKDString(
						"当前方案云端不存在或已下架，无法获取方案总点赞量以及进行反馈等操作。", "SolutionCenterFormPlugin_8", "isc-iscb-platform-formplugin"));
			} else {
				String message = StringUtil.getCascadeMessage(t);
				CloudApplyInfoTipsUtil.replaceCloudMessagePrompt(message);
				getView().showTipNotification(message);
			}
		}
	}

	/**
	 * Repeats the app-info check on its own; a failure shows the raw cascade message without the
	 * taken-down handling.
	 */
	private void setEnjoyCount(long solutionId) {
		try {
			if (PublicResourceUtil.checkAppInfo()) {
				Map enjoyCount = SolutionSyncCloudUtil.getEnjoyCount(solutionId);
				updateEnjoyCount("enjoy_num", enjoyCount.get("data"));
			}
		} catch (Throwable t) {
			getView().showTipNotification(StringUtil.getCascadeMessage(t));
		}
	}

	/**
	 * Puts the given value as text on the label control with the given key.
	 */
	private void updateEnjoyCount(String labelKey, Object data) {
		Label label = getControl(labelKey);
		label.setText(D.s(data));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		Object returnData = evt.getReturnData();
		if ("solution_feedback".equals(evt.getActionId()) && returnData instanceof Map) {
			if (D.x(((Map<String, Object>) returnData).get("submitSuccess"))) {
				getView().showSuccessNotification(ResManager.loadKDString("提交成功，感谢您对集成云产品的支持", "SolutionCenterFormPlugin_9",
						"isc-iscb-platform-formplugin"));
			}
		}
		if ("importschema".equals(evt.getActionId()) && returnData instanceof Map) {
			Map<String, Object> params = (Map<String, Object>) returnData;
			// 只有导入部署真正执行时才保存部署历史
			if (D.x(params.get("progress"))) {
				SolutionUtil.saveDeployHistory(BusinessDataServiceHelper.loadSingle(D.s(params.get("id")), "isc_solution_center"));
			}
		}
		if (StringUtils.equals(evt.getActionId(), "iscExportTaskCloseCallBack")) {
			ExportUtil.iscExportTaskCallBack(this, evt.getReturnData());
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		if (evt.getResult() == MessageBoxResult.Yes && "warnDownSolution".equals(evt.getCallBackId())) {
			// 继续部署
			DeployUtil.deploy(getView(), this, D.l(this.getModel().getValue("id")));
		} else if (evt.getResult() == MessageBoxResult.Yes && "warnDownSolutionBySelect".equals(evt.getCallBackId())) {
			// 继续部署
			deployBySelect();
		}
	}

	/**
	 * Fetches this solution from the cloud endpoint by record id and needs exactly one result;
	 * zero or several results throw with the query parameters in the message. The result is
	 * stripped of extra fields and mapped to an isc_solution_center_m object. An empty
	 * main_resources list gives a tip and saves nothing; otherwise the object is saved and the
	 * form refreshed.
	 */
	private void updateSolutionDetail() {
		Map<String, Object> params = prepareParams();
		String requestUrl = "kapi/v2/kdec/iscb/isc_solution_center/load_solution";
		List<Map<String, Object>> list = PublicResourceUtil.queryListByGet(requestUrl, params);
		if (CollectionUtils.isEmpty(list)) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("根据条件%s未能获取解决方案详情，无法下载资源列表。", "SolutionCenterFormPlugin_24", "isc-iscb-platform-formplugin"),
							params));
		}

		if (list.size() > 1) {
			throw new KDBizException(String
					.format(ResManager.loadKDString("根据条件%s获取到多个解决方案详情，请检查过滤条件是否正确。", "SolutionCenterFormPlugin_25", "isc-iscb-platform-formplugin"), params));
		}

		Map<String, Object> solution = list.get(0);
		SolutionResourceUtil.removeUnnecessaryFields(solution);
		DynamicObject object = DynamicObjectUtil.map2Object("isc_solution_center_m", solution);
		if (object.getDynamicObjectCollection("main_resources").isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("该方案云端资源列表为空不支持下载，请查阅详细信息并咨询对应项目组获取支持。", "SolutionCenterFormPlugin_13", "isc-iscb-platform-formplugin"));
			return;
		}
		ConnectorUtil.save(object);
		this.getView().invokeOperation("refresh");
		this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "SolutionCenterFormPlugin_14", "isc-iscb-platform-formplugin"));
	}

	/**
	 * Single-entry map holding only the record id; it is both the query parameter and the text
	 * shown in the error messages.
	 */
	private Map<String, Object> prepareParams() {
		Map<String, Object> params = new LinkedHashMap<>(2);
		params.put("id", this.getModel().getValue("id"));
		return params;
	}

	/**
	 * Needs exactly one selected main-resource row. The stored resource JSON is parsed, and the
	 * type's key gives the entity name. The local record is loaded only if it exists, converted to
	 * a map, and tagged with $id, $entityname and $isref=false. The diff then shows local content
	 * beside resource content.
	 */
	private void showMainDiff() {
		int row = getSelectedRow("main_resources");
		if (row == -1) {
			getView().showTipNotification(ResManager.loadKDString("请选择一行主资源与其历史版本比较。", "SolutionCenterFormPlugin_15", "isc-iscb-platform-formplugin"),
					1500);
			return;
		}

		DynamicObject entry = this.getModel().getEntryRowEntity("main_resources", row);
		String content = D.s(entry.get("main_res_content_tag"));
		Map<String, Object> res = (Map<String, Object>) Json.toObject(content);

		DynamicObject type = entry.getDynamicObject("main_res_type");
		String entity = D.s(type.getPkValue());
		String pk = (String) entry.get("main_res_pk");
		// The existence check keeps loadSingle from running on a primary key with no local record.
		if (QueryServiceHelper.exists(entity, pk)) {
			DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, entity);
			Map<String, Object> local = DynamicObjectUtil.object2Map(object);

			local.put("$id", pk);
			local.put("$entityname", entity);
			local.put("$isref", Boolean.FALSE);
			FormOpener.showDiffComp(this, entity, local, ResManager.loadKDString("本地内容", "SolutionCenterFormPlugin_16", "isc-iscb-platform-formplugin"), res,
					ResManager.loadKDString("资源内容", "SolutionCenterFormPlugin_17", "isc-iscb-platform-formplugin"));
		} else {
			getView().showTipNotification(ResManager.loadKDString("本地资源不存在，不支持比较。", "SolutionCenterFormPlugin_18", "isc-iscb-platform-formplugin"));
		}

	}

	/**
	 * Same as showMainDiff, but for ref_resources and their own field names, with $isref set to
	 * true.
	 */
	private void showRefDiff() {
		int row = getSelectedRow("ref_resources");
		if (row == -1) {
			getView().showTipNotification(ResManager.loadKDString("请选择一行引用资源与其历史版本比较。", "SolutionCenterFormPlugin_19", "isc-iscb-platform-formplugin"),
					1500);
			return;
		}

		DynamicObject entry = this.getModel().getEntryRowEntity("ref_resources", row);
		String content = D.s(entry.get("ref_res_content_tag"));
		Map<String, Object> res = (Map<String, Object>) Json.toObject(content);

		DynamicObject type = entry.getDynamicObject("ref_res_type");
		String entity = D.s(type.getPkValue());
		String pk = (String) entry.get("ref_res_pk");
		if (QueryServiceHelper.exists(entity, pk)) {
			DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, entity);
			Map<String, Object> local = DynamicObjectUtil.object2Map(object);

			local.put("$id", pk);
			local.put("$entityname", entity);
			local.put("$isref", Boolean.TRUE);
			FormOpener.showDiffComp(this, entity, local, ResManager.loadKDString("本地内容", "SolutionCenterFormPlugin_16", "isc-iscb-platform-formplugin"), res,
					ResManager.loadKDString("资源内容", "SolutionCenterFormPlugin_17", "isc-iscb-platform-formplugin"));
		} else {
			getView().showTipNotification(ResManager.loadKDString("本地资源不存在，不支持比较。", "SolutionCenterFormPlugin_18", "isc-iscb-platform-formplugin"));
		}

	}

	/**
	 * Returns the single selected row index, or -1 when none or several rows are selected; for
	 * example, rows [2, 5] give -1.
	 */
	private int getSelectedRow(String entry) {
		EntryGrid entryGrid = this.getControl(entry);
		int[] rows = entryGrid.getSelectRows();
		if (rows.length != 1) {
			return -1;
		}
		return rows[0];
	}

	@Override
	public void afterBindData(EventObject event) {
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (status == OperationStatus.EDIT || status == OperationStatus.ADDNEW) {
			this.getView().setVisible(false, BRIEF_PANEL, HTML_DETAIL);
			this.getView().setVisible(true, RICHTEXT_DETAIL);

			RichTextEditor editor = this.getControl(RICHTEXT_DETAIL);
			editor.setText(D.s(this.getModel().getValue("detail_tag")));
		} else if (status == OperationStatus.VIEW) { // 浏览状态
			showBriefIntroduction();
			this.getView().setVisible(false, RICHTEXT_DETAIL);
			this.getView().setVisible(true, BRIEF_PANEL, HTML_DETAIL);
		}

	}

	/**
	 * 浏览状态下，显示简洁的方案介绍
	 */
	private void showBriefIntroduction() {
		Html html = this.getControl(HTML_DETAIL);
		String detail = D.s(this.getModel().getValue("detail_tag"));
		if (detail == null) {
			detail = D.s(this.getModel().getValue("detail"));
		}
		html.setConent(detail);

		this.getView().updateView(HTML_DETAIL); // html控件没有真正的展示至HTML，需要手动调用updateView刷新
		Label nameLabel = this.getControl(LABEL_NAME);
		nameLabel.setText(D.s(this.getModel().getValue("name")));

		// isnew here is the model value loaded before beforeBindData's database update, so the
		// label reflects the flag as it was at load.
		if (D.x(this.getModel().getValue("isnew"))) {
			Label newLabel = this.getControl(LABEL_NEW);
			newLabel.setText(ResManager.loadKDString("新", "SolutionCenterFormPlugin_20", "isc-iscb-platform-formplugin"));
			this.getView().setVisible(true, LABEL_NEW);
		} else {
			this.getView().setVisible(false, LABEL_NEW);
		}

		// 显示关键字
		Label keywordsLabel = this.getControl(LABEL_KEY_WORDS);
		// Shows keywords joined by getKeyWords; a null keyword field shows an empty list.
		keywordsLabel.setText(String.format(ResManager.loadKDString("关键字：%s", "SolutionCenterFormPlugin_26", "isc-iscb-platform-formplugin"), getKeyWords()));
	}

	/**
	 * Splits the keyword field on commas, skips parts for which D.s gives null, and joins the rest
	 * with '、'. For example, "CRM,ERP" becomes "CRM、ERP". A null field returns "".
	 */
	private Object getKeyWords() {
		String key_words = D.s(this.getModel().getValue(KEY_WORDS));
		if (key_words == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : StringUtil.split(key_words, ',')) {
			if (D.s(s) == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('、');
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * 获取当前用户是否点过赞
	 */
	private boolean getCurrentUserEnjoy(long solutionId) {
		if (PublicResourceUtil.checkAppInfo()) {
			return SolutionSyncCloudUtil.getCurrentUserEnjoy(solutionId);
		}
		return false;
	}

	/**
	 * 下载多个主资源，以后台任务异步执行
	 */
	private void dispatch(int[] selectRows) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("iscb");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(String.format(ResManager.loadKDString("主资源下载", "SolutionCenterFormPlugin_37", "isc-iscb-platform-formplugin")));
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname("kd.isc.iscb.platform.core.dts.task.IscExportTask");
		Map<String, Object> params = prepareParams(selectRows);
		jobInfo.setParams(params);
		// 后台任务关闭回调处理
		CloseCallBack closeCallBack = new CloseCallBack(this, "iscExportTaskCloseCallBack");
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setCaption(String.format(ResManager.loadKDString("资源下载中...", "SolutionCenterFormPlugin_38", "isc-iscb-platform-formplugin")));
		jobFormInfo.setCloseCallBack(closeCallBack); // 关闭回调事件
		jobFormInfo.setCanBackground(true); // 可后台执行
		jobFormInfo.setCanStop(true); // 可取消任务
		jobFormInfo.setClickClassName("kd.isc.iscb.platform.core.dts.task.IscExportTaskClick");
		JobForm.dispatch(jobFormInfo, getView()); // 下发任务到后台执行
	}

	/**
	 * Collects the primary keys of the selected main-resource rows in selection order; for
	 * example, rows [0, 3] give two entry ids. It adds the export operation key, the solution's
	 * number, name and version, and the entity name for the export task.
	 */
	private Map<String, Object> prepareParams(int[] selectRows) {
		int total = selectRows.length;
		List<Long> entryIds = new ArrayList<Long>(total);
		for (int row : selectRows) {
			DynamicObject entry = this.getModel().getEntryRowEntity("main_resources", row);
			long entryId = D.l(entry.getPkValue());
			entryIds.add(entryId);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("operationKey", "exportSolutionResources");
		params.put("solutionNumber", D.s(this.getModel().getValue("number"))); // 解决方案编码
		params.put("solutionName", D.s(this.getModel().getValue("name"))); // 解决方案名称
		params.put("version", D.s(this.getModel().getValue("version"))); // 解决方案版本
		params.put("entity", "isc_solution_center");
		params.put("entryIds", entryIds);

		return params;
	}
}
