/*
 * Static helpers for the backup forms. showLog turns the commit history of one backed-up file into
 * rows for a modal log form. getMainResMap picks the main resource out of multi-line DTS text.
 * showCompareLocalAndGit loads the repository copy and the local copy of a resource, reduces both
 * to their main resource, and opens a diff view.
 */
package kd.isc.iscb.formplugin.resource.backup;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.resource.backup.GitlabNetUtil;
import kd.isc.iscb.platform.core.resource.packages.ExportUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class Util {

    private static Log logger = LogFactory.getLog(Util.class);

    /**
     * 显示单选资源的所有备份日志。
     *
     * @param view   视图
     * @param entity 实体id
     * @param pk     主键
     */
    public static void showLog(IFormView view, String entity, String pk) {
        // The commits are listed for the single file that is derived from the entity and the pk,
        // and they are handed on in the order returned.
        List<Map<String, String>> commits = GitlabNetUtil.queryFileCommits(GitlabNetUtil.createResourceFilePath(entity, pk));
        List<Map<String, String>> param = new ArrayList<>(commits.size());
        for (Map<String, String> commit : commits) {
            Map<String, String> item = new HashMap<>();
            String createdAt = commit.get("created_at");
            DateTimeFormatter formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
            // The offset is dropped in the same way as in the backup list, so a time ending
            // T10:15:00+08:00 is shown as 10:15.
            LocalDateTime localDateTime = OffsetDateTime.parse(createdAt, formatter).toLocalDateTime();
            item.put("created_at", D.t(localDateTime).toString());
            String title = D.s(commit.get("title"));
            Map<String, String> resInfo = null;
            try {
                // Besides number and name, the title JSON may carry author and remark. When
                // parsing fails, the fallback holds only number and name set to "-", so author and
                // remark end up null.
                resInfo = (Map<String, String>) Json.toObject(title);
            }
            // 解析json如果失败
            catch (Exception e) {
                logger.warn("git备份的资源[" + GitlabNetUtil.createResourceFilePath(entity, pk) + "]的提交备注信息解析json失败了，无法获取名称和编码。");
                resInfo = new HashMap<>(2);
                resInfo.put("number", "-");
                resInfo.put("name", "-");
            }
            item.put("name", resInfo.get("name"));
            item.put("number", resInfo.get("number"));
            item.put("pk", pk);
            item.put("author", resInfo.get("author"));
            item.put("remark", resInfo.get("remark"));
            // Each entry keeps its commit id, which can be passed as the version to the
            // four-argument showCompareLocalAndGit.
            item.put("commit_id", commit.get("id"));
            param.add(item);
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("isc_res_backup_log");
        p.setCustomParam("data", param);
        p.setCustomParam("entity", entity);
        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
    }

    /**
     * 从dts字符串中，拿出主资源的dts字符串。
     *
     * @param content 里面可能包含多个json
     * @return 已经转为Map的dts字符串，不包含子资源
     */
    public static Map<String, Object> getMainResMap(String content) {
        // The text holds one JSON object per line. The first parsed line whose $isref flag is
        // false is returned, lines that parse to null are skipped, and null is returned if every
        // line is a reference. For example, lines [child ref, main] return the main line.
        String[] jsons = content.split("\\n");
        for (String json : jsons) {
            Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
            if (data != null) {
                boolean isRef = D.x(data.get("$isref"));
                if (!isRef) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * 显示对比本地和Git仓库的资源。
     *
     * @param form   表单
     * @param entity 实体id
     * @param pk     主键
     */
    public static void showCompareLocalAndGit(AbstractFormPlugin form, String entity, String pk) {
        // Passes a null commit id to the four-argument overload.
        showCompareLocalAndGit(form, entity, pk, null);
    }

    /**
     * 显示对比本地和Git仓库的资源。
     *
     * @param form     表单
     * @param entity   实体id
     * @param pk       主键
     * @param commitId 版本id
     */
    public static void showCompareLocalAndGit(AbstractFormPlugin form, String entity, String pk, String commitId) {
        // 查询git仓库里面是否备份了此资源。
        if (GitlabNetUtil.exists(entity, pk)) {
            // The repository copy is fetched before the local check, so a locally deleted resource
            // still costs one remote read.
            String content = GitlabNetUtil.queryFileContent(entity, pk, commitId);
            Map<String, Object> cloudResMap = getMainResMap(content);
            // 本地的此资源不存在
            if (!QueryServiceHelper.exists(entity, pk)) {
                String tips = ResManager.loadKDString("此资源在本地已不存在", "BackupUtil_1", "isc-iscb-platform-formplugin");
                form.getView().showTipNotification(tips);
                return;
            }
            // 从数据库加载资源
            DynamicObject localRes = BusinessDataServiceHelper.loadSingle(pk, entity);
            // 导出为dts
            String dts = ExportUtil.exportDynamicObjectToDts(localRes);
            // 获取主资源的数据
            Map<String, Object> localResMap = getMainResMap(dts);
            String cloudLabel = ResManager.loadKDString("云端", "BackupUtil_2", "isc-iscb-platform-formplugin");
            String localLabel = ResManager.loadKDString("本地", "BackupUtil_3", "isc-iscb-platform-formplugin");
            FormOpener.showDiffComp(form, entity, localResMap, localLabel, cloudResMap, cloudLabel);
        } else {
            String tips = ResManager.loadKDString("云端还没有备份此资源", "BackupUtil_0", "isc-iscb-platform-formplugin");
            form.getView().showTipNotification(tips);
        }
    }

}
