/*
 * Drives a list of content-search records that shows only the current user's rows, and turns a
 * keyword typed in the filter panel into a background search job. A search click runs innerSearch
 * and then startSearchJob, which shows a "do_search" confirm. On Yes, handleSearchCallback either
 * starts a job or, if the user already owns a running one, asks through a "start_job" confirm
 * whether to cancel it. Keyword and job id pass between the dialogs in the confirm's custom value.
 * When the job form closes with "job_callback", callback refreshes the list only if no job of the
 * user is still running.
 */
package kd.isc.iscb.formplugin.hub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.content.DataFlowResourceUtil;
import kd.isc.iscb.platform.core.content.ResourceType;
import kd.isc.iscb.platform.core.content.SearchUtil;
import kd.isc.iscb.platform.core.content.job.ContentSearchJobFactory;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class ContentSearchListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only successful primary keys of mark_done are passed to SearchUtil.markDataHandled. A
        // null result or an empty success list leaves the list untouched and skips the refresh.
        if ("mark_done".equals(args.getOperateKey())) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult != null) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (!CollectionUtils.isEmpty(successPkIds)) {
                    SearchUtil.markDataHandled(successPkIds);
                    getView().invokeOperation("refresh");
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        long currUserId = RequestContext.get().getCurrUserId();
        // Every query is limited to rows whose creator is the current user, so each user sees only
        // their own search records.
        e.addCustomQFilter(new QFilter("creator", "=", currUserId));
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        ControlFilters controlFilters = getControlFilters();
        if (controlFilters != null) {
            // Any failure while checking the keyword or opening the confirm is shown to the user
            // as an error message instead of propagating.
            try {
                innerSearch(controlFilters);
            } catch (Throwable e) {
                FormOpener.showErrorMessage(getView(), e);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        // do_search acts only on Yes. start_job is handled for every result because its handler
        // itself tells OK/Yes from Cancel.
        if ("do_search".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            handleSearchCallback(evt);
        }

        if ("start_job".equals(evt.getCallBackId())) {
            handleStartJobCallback(evt);
        }
    }

    private void handleSearchCallback(MessageBoxClosedEvent evt) {
        String keyword = evt.getCustomVaule();

        //查看当前用户是否有执行中的任务
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(getUserId());
        // Only the first job returned for this user is offered for cancellation. The keyword and
        // that job's id are packed as keyword#_!jobId, for example "order#_!1024", for
        // handleStartJobCallback to split.
        if (!jobs.isEmpty()) {
            long jobId = jobs.get(0).getId();
            String tips = ResManager.loadKDString("检测到有正在执行中的任务，是否需要停掉执行中的任务执行新的搜索任务？点击“确定”按钮停掉执行中的任务，点击“取消”继续执行执行中的任务。", "ContentSearchListPlugin_6", "isc-iscb-platform-formplugin");
            getView().showConfirm(tips, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("start_job"), null, keyword + "#_!" + jobId);
        } else {
            startNewSearchJob(keyword);
        }
    }

    private void handleStartJobCallback(MessageBoxClosedEvent evt) {
        String customValue = evt.getCustomVaule();
        // For "order#_!1024", split[0] gives the keyword "order" and split[1] converts to job id
        // 1024.
        String[] split = customValue.split("#_!");
        String keyword = split[0];
        long jobId = D.l(split[1]);

        MessageBoxResult result = evt.getResult();
        // On OK or Yes, the running job is cancelled and its isc_job_inst record deleted before
        // the new search starts. On Cancel, the running job's form is reopened with the same
        // "job_callback" action, so closing it still runs callback. Any other result does nothing.
        if (result == MessageBoxResult.Yes || result == MessageBoxResult.OK) {
            //取消执行中的任务，再开启新的搜索任务
            JobEngine.cancel(jobId);
            QFilter qFilter = new QFilter("id", "=", jobId);
            DeleteServiceHelper.delete("isc_job_inst", new QFilter[]{qFilter});
            startNewSearchJob(keyword);
        } else if (result == MessageBoxResult.Cancel) {
            String title = ResManager.loadKDString("集成内容检索", "ContentSearchListPlugin_2", "isc-iscb-platform-formplugin");
            FormOpener.reopenJob(this, jobId, title, "job_callback");
        }
    }


    private void startNewSearchJob(String keyword) {
        // getControlFilters is used here without a null check, unlike the other callers. The
        // resource type is the first selected resource_type value, or null when none is chosen.
        ControlFilters controlFilters = getControlFilters();
        String resourceType = getResourceType(controlFilters.getFilter("resource_type"));
        String pageId = getPageCache().getPageId();
        String title = ResManager.loadKDString("集成内容检索", "ContentSearchListPlugin_2", "isc-iscb-platform-formplugin");
        Job job = ContentSearchJobFactory.createJob(getUserId(), title, pageId, resourceType, keyword);
        // Registering "job_callback" makes closedCallBack react when the job form closes.
        FormOpener.startJob(this, job, "job_callback");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        if ("job_callback".equals(actionId)) {
            ControlFilters controlFilters = getControlFilters();
            if (controlFilters != null) {
                callback(controlFilters);
            }
        }
    }

    private void callback(ControlFilters controlFilters) {
        // Nothing happens unless a keyword fast filter is set. If the user still owns a running
        // job, a tip tells them to query again later instead of refreshing partial results.
        List<Object> keywords = controlFilters.getFastFilter("keyword");
        if (!CollectionUtils.isEmpty(keywords)) {
            //查看当前用户是否有执行中的任务
            long jobOwnerId = getUserId();
            List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(jobOwnerId);
            if (jobs.isEmpty()) {
                getView().invokeOperation("refresh");
            } else {
                String tips = ResManager.loadKDString("检索任务未结束，可再次查询查看任务进度。", "ContentSearchListPlugin_3", "isc-iscb-platform-formplugin");
                getView().showTipNotification(tips);
            }
        }
    }

    private void innerSearch(ControlFilters controlFilters) {
        List<Object> keywords = controlFilters.getFastFilter("keyword");
        if (!CollectionUtils.isEmpty(keywords)) {
            // Exactly one keyword is accepted. More than one only shows a tip and no job starts.
            if (keywords.size() > 1) {
                String msg = ResManager.loadKDString("关键词快速过滤只允许输入单个值", "ContentSearchListPlugin_1", "isc-iscb-platform-formplugin");
                getView().showTipNotification(msg);
            } else if (keywords.size() == 1) {
                startSearchJob(keywords);
            }
        }
    }

    private void startSearchJob(List<Object> keywords) {
        String keyword = D.s(keywords.get(0));
        if (keyword != null) {
            // Keywords longer than 30 characters are rejected. Otherwise the user must confirm
            // that searching clears the current records, and the keyword rides along as the
            // confirm's custom value for handleSearchCallback.
            if (keyword.length() > 30) {
                String msg = ResManager.loadKDString("关键词长度需小于等于30个字符", "ContentSearchListPlugin_4", "isc-iscb-platform-formplugin");
                getView().showTipNotification(msg);
            } else {
                String tips = ResManager.loadKDString("搜索会清空当前列表的检索记录，请确定是否继续。", "ContentSearchListPlugin_5", "isc-iscb-platform-formplugin");
                getView().showConfirm(tips, null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("do_search"), null, keyword);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("resource_number".equals(fieldName)) {
            // A click on resource_number cancels the default link handling and opens the
            // referenced resource instead. A focused row id that converts to 0 is skipped.
            args.setCancel(true);
            long id = D.l(getFocusRowPkId());
            if (id != 0) {
                openDetail(id);
            }
        }
    }

    private long getUserId() {
        RequestContext ctx = RequestContext.get();
        return ctx.getCurrUserId();
    }

    private String getResourceType(List<Object> typeFilters) {
        if (!CollectionUtils.isEmpty(typeFilters)) {
            // Only the first selected type is used. An unset filter yields null.
            return D.s(typeFilters.get(0));
        } else {
            return null;
        }
    }

    private void openDetail(long id) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_content_search");
        String resourceType = obj.getString("resource_type");

        // Routes on the record's resource_type. Service flows open in the flow diagram editor, and
        // iscx_resource opens through DataFlowResourceUtil. Value conversion rules open via
        // showView, and every other type opens in a tab via showTabView, each by the record's
        // resource_id.
        if (ResourceType.isc_service_flow.name().equals(resourceType)) {
            openServiceFlowDiagram(obj, resourceType);
        } else if (ResourceType.iscx_resource.name().equals(resourceType)) {
            DataFlowResourceUtil.openResourceEditor(obj.getLong("resource_id"), this);
        } else if (ResourceType.isc_value_conver_rule.name().equals(resourceType)) {
            long resourceId = obj.getLong("resource_id");
            FormOpener.showView(this, resourceType, resourceId);
        } else {
            long resourceId = obj.getLong("resource_id");
            FormOpener.showTabView(this, resourceType, resourceId);
        }
    }

    private void openServiceFlowDiagram(DynamicObject obj, String resourceType) {
        Map<String, Object> params = new HashMap<>();
        // The flow editor receives the flow id, the entity name and an editable flag. It also
        // receives $tag, holding the comma-joined ids of the locations stored in location_tag.
        params.put("flow", obj.getLong("resource_id"));
        params.put("ENTITY", resourceType);
        params.put("editable", Boolean.TRUE);
        params.put("$tag", getDiagramMetaIds(obj.getString("location_tag")));
        FormOpener.showTabForm(this,
                "isc_service_flow_editor",
                ResManager.loadKDString("流程图", "ServiceFlowListPlugin_16", "isc-iscb-platform-formplugin"),
                params, null);
    }

    private String getDiagramMetaIds(String locationTag) {
        // location_tag is parsed as a JSON array of objects, and each object's "id" is appended
        // with commas between. For example, [{"id":"a"},{"id":"b"}] gives "a,b", and an empty
        // array gives "".
        List<Map<String, Object>> locations = (List) Json.toObject(locationTag);
        StringBuilder metaIds = new StringBuilder();
        for (int i = 0; i < locations.size(); i++) {
            if (i > 0) {
                metaIds.append(',');
            }
            Map<String, Object> location = locations.get(i);
            metaIds.append(location.get("id"));
        }
        return metaIds.toString();
    }

}
