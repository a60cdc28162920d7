/*
 * Lists resource backups kept in a Git repository and lets the user pull them back into the
 * system. A single-select tree of entity folders comes from the data-center catalog, and the bill
 * list's pages are read from the repository through GitlabNetUtil rather than from the database.
 * afterCreateNewData builds the tree and focuses the first folder, then query points the list at
 * the focused entity and installs the custom data provider; tree clicks, pager clicks and refresh
 * run query again. Pull and pull-all collect entity/pk pairs, save an import bill head and run a
 * PullJob owned by that bill id, and a successful job opens the recovery workbench on that bill.
 */
package kd.isc.iscb.formplugin.resource.backup;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.resource.backup.GitlabNetUtil;
import kd.isc.iscb.platform.core.resource.backup.PullJob;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 拉取资源备份
 */
public class ResourceBackupFormPlugin extends AbstractFormPlugin implements CreateListDataProviderListener, TreeNodeClickListener, PagerClickListener {

    private static Log logger = LogFactory.getLog(ResourceBackupFormPlugin.class);

    /**
     * Id of the synthetic root node: every child node uses it as its parent id, and initTree
     * expands and focuses through it.
     */
    private static final String ROOT_ID = "ROOT";

    /**
     * Hooks tree node clicks and pager clicks so that each one re-runs query; the data-provider
     * listener is added in query, not here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);

        BillList list = this.getView().getControl("billlistap");
        list.addPagerClickListener(this);
    }

    /**
     * 查询
     */
    private void query() {
        // The focused tree node id is an entity id, and it is stored as the list's bill form id;
        // queryData later reads it back to choose which repository catalog to list.
        BillList list = this.getView().getControl("billlistap");
        list.setBillFormId(this.getFocusNodeId());
        list.addCreateListDataProviderListener(this);
    }

    @Override
    public void createListDataProvider(final BeforeCreateListDataProviderArgs e) {
        // 自定义分页
        ListDataProvider provider = new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // 清空数据
                rows.clear();
                // 当前页，从1开始
                int page = (start / limit) + 1;

                ResourceBackupFormPlugin.this.queryData(page, limit, rows, getQueryResult());
                return rows;
            }
        };

        e.setListDataProvider(provider);
    }

    /**
     * 分页查询数据
     *
     * @param page        页数
     * @param limit       每页数据数量
     * @param rows        需要填充的数据容器
     * @param queryResult 查询结果
     */
    private void queryData(int page, int limit, DynamicObjectCollection rows, QueryResult queryResult) {
        // The entity comes from the bill form id that query set from the focused tree node.
        BillList billList = this.getControl("billlistap");
        String entity = billList.getBillFormId();
        // Asks for just one page of the entity's catalog; the result map carries the page's file
        // entries under "data" and the overall count under "total".
        Map<String, Object> queryData = GitlabNetUtil.queryRepositoryTree(GitlabNetUtil.createResourceCatalogPath(entity), page, limit);
        List<Map<String, Object>> files = (List<Map<String, Object>>) queryData.get("data");

        int i = 0;
        for (Map<String, Object> item : files) {
            String fullpath = D.s(item.get("path"));
            String filename = D.s(item.get("name"));
            // Each row costs two further remote calls, one for the file head to get its last
            // commit id and one for that commit, so page size directly scales the number of
            // requests.
            Map<String, String> fileHead = GitlabNetUtil.queryFileHead(fullpath);
            // 从最后一次提交的备注信息里解析资源的编码和名称
            Map<String, Object> commitMap = GitlabNetUtil.querySingleCommit(fileHead.get("lastCommitId"));
            String title = D.s(commitMap.get("title"));
            Map<String, String> resInfo = null;
            try {
                // The commit title is expected to be JSON that carries the resource's number and
                // name; if parsing throws, both are shown as "-" and the row is still listed.
                resInfo = (Map<String, String>) Json.toObject(title);
            }
            // 解析json如果失败
            catch (Exception e) {
                logger.warn("git备份的资源[" + fullpath + "]的提交备注信息解析json失败了，无法获取名称和编码。");
                resInfo = new HashMap<>(2);
                resInfo.put("number", "-");
                resInfo.put("name", "-");
            }
            // created_at is parsed as an ISO offset date-time and the offset is dropped, so a
            // value ending T10:15:00+08:00 is shown as 10:15.
            String createdAt = commitMap.get("created_at").toString();
            DateTimeFormatter formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
            LocalDateTime localDateTime = OffsetDateTime.parse(createdAt, formatter).toLocalDateTime();

            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("number", resInfo.get("number")); // 编码
            row.set("name", resInfo.get("name")); // 名称
            // 文件名要用作primarykey
            row.set("id", filename.split("\\.")[0]); // id
            row.set("createtime", D.t(localDateTime)); // 创建时间
            rows.add(i++, row);
        }

        // The pager's total comes from the repository count, not from the number of rows on this
        // page.
        queryResult.setDataCount(D.i(queryData.get("total")));
        queryResult.setCollection(rows);
        // 数据来自gitlab库，不是数据库
        queryResult.setBillDataCount(0);
        // Selection is cleared because the rows of the previous page are no longer shown.
        billList.clearSelection();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Any failure while building the tree or the list, such as an unreachable repository, is
        // shown as an error message instead of breaking the form's opening.
        try {
            // 构造树，并设置选择第一个节点
            this.initTree();
            // 自定义设置单据查询条件及字段
            this.query();
        } catch (Throwable t) {
            FormOpener.showErrorMessage(this.getView(), t);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 再次查询单据列表
        this.query();
        this.getView().updateView("billlistap");
    }

    /**
     * 初始化树
     */
    private void initTree() {
        TreeView treeView = this.getView().getControl("treeviewap");
        // Existing nodes are removed first so that rebuilding the tree does not add a second root.
        treeView.deleteAllNodes();

        // 设置单选
        treeView.setMulti(false);
        // 构建根节点
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "ResourceBackupFormPlugin_0", "isc-iscb-platform-formplugin"));
        root.setExpend(true);
        // 构建孩子节点
        List<TreeNode> nodes = this.getChildrenNodes();
        // 查询不到节点，说明没有备份过资源，此时提示并不添加节点
        if (nodes.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有查询到备份数据", "ResourceBackupFormPlugin_1", "isc-iscb-platform-formplugin"));
            return;
        }

        root.setChildren(nodes);
        // The root is disabled so that only entity folders can be focused, which keeps
        // getFocusNodeId returning a real entity id.
        root.setDisabled(true); // 设置根节点不可选
        treeView.addNode(root);
        // 强制显示根节点
        treeView.setRootVisible(true);
        // 展开根节点
        treeView.expand(ROOT_ID);
        // 设置第一个节点选中
        treeView.focusNode(new TreeNode(ROOT_ID, nodes.get(0).getId(), this.getEntityName(nodes.get(0).getId())));
    }

    /**
     * 查询树的孩子节点
     *
     * @return 节点列表
     */
    private List<TreeNode> getChildrenNodes() {
        // Page 1 with a limit of Integer.MAX_VALUE fetches the whole data-center listing in a
        // single request.
        Map<String, Object> queryData = GitlabNetUtil.queryRepositoryTree(GitlabNetUtil.createDataCenterCatalogPath(), 1, Integer.MAX_VALUE);
        List<Map<String, Object>> list = (List<Map<String, Object>>) queryData.get("data");
        List<TreeNode> nodes = new ArrayList<>();
        for (Map<String, Object> item : list) {
            String entity = D.s(item.get("name"));
            String type = D.s(item.get("type"));
            // 只需要下一级文件夹
            if ("tree".equals(type)) {
                nodes.add(new TreeNode(ROOT_ID, entity, this.getEntityName(entity)));
            }
        }
        return nodes;
    }

    /**
     * 获取实体名称
     *
     * @param entity 实体标识，比如isc_res_backup_task
     * @return 实体名称，比如资源备份记录
     */
    private String getEntityName(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
    }

    /**
     * 获得当前树中选中的节点id
     *
     * @return id
     */
    private String getFocusNodeId() {
        TreeView treeView = this.getView().getControl("treeviewap");
        return treeView.getTreeState().getFocusNodeId();
    }

    @Override
    public void pagerClick(PagerClickEvent evt) {
        this.query();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate oper = (AbstractOperate) args.getSource();
        String key = oper.getOperateKey();
        // Pull is cancelled when no row is selected, so download never runs on an empty selection;
        // pull_all needs no selection.
        if ("pull".equals(key)) {
            BillList list = this.getView().getControl("billlistap");
            ListSelectedRowCollection collection = list.getSelectedRows();
            if (collection.size() == 0) {
                String tips = ResManager.loadKDString("请选择数据", "ResourceBackupFormPlugin_5", "isc-iscb-platform-formplugin");
                this.getView().showTipNotification(tips);
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        try {
            if ("refresh".equals(key)) {
                this.query();
                this.getView().updateView("billlistap");
            }
            else if ("pull".equals(key)) {
                this.download();
            }
            else if ("pull_all".equals(key)) {
                // pull_all only asks for confirmation here; the actual work runs in
                // confirmCallBack under the callback id "pull_all". Nothing happens when no tree
                // node is focused.
                String focusNodeId = this.getFocusNodeId();
                if (!StringUtil.isEmpty(focusNodeId)) {
                    String tips = String.format(ResManager.loadKDString("确定拉取%s的全量备份数据吗？", "ResourceBackupFormPlugin_2",
                            "isc-iscb-platform-formplugin"), this.getEntityName(focusNodeId));
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("pull_all", this);
                    this.getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
                }
            }
            else if ("log".equals(key)) {
                this.showLog();
            }
        } catch (Throwable t) {
            FormOpener.showErrorMessage(this.getView(), t);
        }
    }

    private void showLog() {
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        // Exactly one row is required, because the log form shows the commit history of a single
        // file.
        if (rows.size() != 1) {
            String tips = String.format(ResManager.loadKDString("请选择一条数据查看日志", "ResourceBackupFormPlugin_6",
                    "isc-iscb-platform-formplugin"));
            this.getView().showTipNotification(tips);
            return;
        }

        ListSelectedRow row = rows.get(0);
        String pk = D.s(row.getPrimaryKeyValue());
        String entity = this.getFocusNodeId();

        Util.showLog(this.getView(), entity, pk);
    }

    /**
     * 拉取
     */
    private void download() {
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        List<Map<String, String>> pullData = new ArrayList<>(rows.size());
        // Every selected row shares the focused entity; each one is checked against the
        // repository, and the first missing file throws, so no job starts and afterDoOperation
        // shows the error.
        for (ListSelectedRow row : rows) {
            String pk = D.s(row.getPrimaryKeyValue());
            String entity = this.getFocusNodeId();
            // 查询文件是否存在
            boolean exists = GitlabNetUtil.exists(entity, pk);
            if (exists) {
                Map<String, String> item = new HashMap<>(2);
                // 备份的资源类型
                item.put("entity", entity);
                // 资源主键
                item.put("pk", pk);
                pullData.add(item);
            } else {
                String tips = ResManager.loadKDString("没有查询到ID为[%s]的资源备份记录", "ResourceBackupFormPlugin_3", "isc-iscb-platform-formplugin");
                throw new IscBizException(String.format(tips, pk));
            }
        }
        this.startJob(pullData);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("pull_all".equals(evt.getCallBackId())) {
            // Only a Yes answer starts the full pull; any other answer does nothing.
            if ((evt.getResult() == MessageBoxResult.Yes)) {
                this.downloadAll();
            }
        }
    }

    /**
     * 全量拉取
     */
    private void downloadAll() {
        String entity = this.getFocusNodeId();
        // Lists every file in the entity's catalog in one page; no existence check is made,
        // because the names come straight from the listing.
        Map<String, Object> map = GitlabNetUtil.queryRepositoryTree(GitlabNetUtil.createResourceCatalogPath(entity), 1, Integer.MAX_VALUE);
        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("data");
        List<Map<String, String>> pullData = new ArrayList<>(list.size());
        // 遍历备份的文件，这里将文件名当做资源的id
        for (Map<String, Object> item : list) {
            String filename = D.s(item.get("name"));
            String pk = filename.split("\\.")[0];
            Map<String, String> params = new HashMap<>(2);
            // 备份的资源类型
            params.put("entity", entity);
            // 资源主键
            params.put("pk", pk);
            pullData.add(params);
        }
        this.startJob(pullData);
    }

    /**
     * 启动拉取数据的作业
     *
     * @param pullData 拉取的数据
     */
    private void startJob(List<Map<String, String>> pullData) {
        // A fresh import bill head is saved on each call, and its id becomes the owner id of the
        // job. closedCallBack expects the data returned from the job page to carry that id under
        // "billId".
        Map<String, Object> param = new HashMap<>(2);
        // 保存dts导入单据头，获取单据id
        long billId = this.saveImportBillHead();
        // 把单据id放到参数map中
        param.put("billId", billId);
        // 拉取的数据
        param.put("pullData", pullData);
        // 这里用dts导入单据头id来判断，是否已经启动过作业了
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(billId);
        // If a job already exists for this owner id, the first one is reopened; otherwise a new
        // PullJob is started, with the parameters serialised to JSON.
        if (jobs.isEmpty()) { // 如果没有启动过作业
            String title = ResManager.loadKDString("拉取文件", "ResourceBackupFormPlugin_4", "isc-iscb-platform-formplugin");
            Job job = new PullJob(title, Json.toString(param));
            // 调用作业信息框架的执行作业，并打开作业信息显示页面
            FormOpener.startJob(this, job, "pulljob", param);
        } else {
            JobInfo jobInfo = jobs.get(0);
            // 调用作业信息框架的执行作业，并打开作业信息显示页面
            FormOpener.reopenJob(this, jobInfo.getId(), jobInfo.getTitle(), "pulljob", param);
        }
    }

    /**
     * 保存dts导入单据头。
     *
     * @return id
     */
    private long saveImportBillHead() {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("isc_dts_imp");
        // The bill number is Hash.mur32 of the newly generated id, so it follows from the id
        // rather than from a separate sequence.
        long billId = IDService.get().genLongId();
        String billno = Hash.mur32(billId);

        object.set("id", billId);
        // The head is created with status 'A', progress PARSED and state READY, and its resource
        // type is titled after the isc_res_backup_task entity; it is saved before the job starts
        // so that the job and the recovery workbench can refer to it by id.
        object.set("billstatus", 'A');
        object.set("creator", RequestContext.get().getUserId());
        object.set("billno", billno);
        object.set("res_type", FileResourceUtil.getEntityTitle("isc_res_backup_task"));
        object.set("progress", "PARSED");
        object.set("state", "READY");
        object.set("modifytime", D.t(System.currentTimeMillis()));
        object.set("modifier", RequestContext.get().getUserId());
        SaveServiceHelper.save(new DynamicObject[]{ object});
        return billId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        if ("pulljob".equals(action)) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            // The recovery workbench opens only when no job for this bill is still running and the
            // first job recorded for it has not ended in FAILED.
            long billId = D.l(returnData.get("billId")); // 这里拿到的是dts导入单据头id
            // 是否作业执行完成
            boolean jobComplete = !JobEngine.existsRunningJobWithOwnerId(billId);
            List<JobInfo> jobs = JobEngine.getAllJobsWithOwnerId(billId);
            // 是否作业执行失败
            boolean failed = jobs.get(0).getState() == JobState.FAILED;
            // 如果作业执行完成并且未失败，则打开资源恢复工作台
            if (jobComplete && !failed) {
                BillShowParameter billShowParameter = new BillShowParameter(); // 单据显示参数
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 主页面新标签页
                billShowParameter.setFormId("isc_dts_backup_recover"); // dts资源恢复工作台标识
                // The workbench opens on the import bill head as its record, in a new tab of the
                // main page.
                billShowParameter.setPkId(billId);
                this.getView().showForm(billShowParameter); // 打开页面
            }
        }
    }

}
