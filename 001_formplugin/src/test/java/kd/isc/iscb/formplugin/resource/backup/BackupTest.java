/*
 * Exercises the resource backup forms against a local Git server that is built from git-data.json
 * on a free port before each test and stopped after it. The run helper seeds the backup example,
 * adds a Git config pointing at that port and task 1701 holding functions 1601 and 1602, then
 * plays the given actions; later Runner.run calls continue that session. Tests check output lines,
 * the host store and, through GitlabNetUtil, the server's tree, commits and file contents. PUSH
 * selects task 1701, pushes it with a remark and closes. RENAME changes function 1601's local name
 * so that later pushes and compares see a difference.
 */
package kd.isc.iscb.formplugin.resource.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.isc.iscb.formplugin.Runs;
import kd.isc.iscb.platform.core.resource.backup.GitlabNetUtil;
import kd.isc.iscb.platform.core.resource.backup.GitlabParam;
import kd.isc.iscb.util.misc.Hash;
import replacement.git.GitServer;

/** Resource backup (resource/backup/*) against the Git server replacement (examples/git-data.json), a fresh one a test. */
class BackupTest {
	/**
	 * The token seeded into config 1 and passed to direct GitlabNetUtil calls. The settings test
	 * shows that any other token, such as nope, gets HTTP 401.
	 */
	private static final String TOKEN = "glpat-iscb-backup-0001";
	/**
	 * Repository path of function 1601's backup: the local/1 folder, then resource type, then id
	 * with the .dts suffix.
	 */
	private static final String FILE = "local/1/isc_custom_function/1601.dts";
	private static final String[] PUSH = { "list isc_res_backup_task", "select 1701", "op push", "set remark 首次", "op push", "close" };
	private static final String[] RENAME = { "open isc_custom_function pk=1601", "set name 新名称", "op save", "close" };
	/**
	 * Reassigned before each test, so no test sees another's repository.
	 */
	private GitServer git;

	@BeforeEach
	void startGit() throws IOException {
		// Port 0 lets the server take a free port, and getPort then supplies it to every URL the
		// tests build.
		git = GitServer.start(0, JSON.parseObject(Files.readString(Path.of("../examples/git-data.json"))));
	}

	@AfterEach
	void stopGit() {
		git.stop();
		// Clears the role property that the settings test sets, so the other tests run without it.
		System.clearProperty("role.ISC_Role_002");
	}

	/** The runner on the backup example, its Git settings pointing at the server, a task 1701 of both functions. */
	private List<String> run(String... actions) {
		// The example is seeded first and Host.seed adds to it, so config 1 and task 1701 exist
		// before any action runs.
		Runs.runWith("../examples/backup-seed.json");
		Host.seed(JSON.parseObject("{isc_res_backup_git_cfg: [{id: 1, domain: 'http://127.0.0.1:" + git.getPort() + "', project_id: '7', private_token: '" + TOKEN
				+ "', branch: 'main'}], isc_res_backup_task: [{id: 1701, billno: 'T1', name: 'T', entryentity: [{res_type: 'isc_custom_function', res_pk: '1601', res_number: 'FN-201'}, "
				+ "{res_type: 'isc_custom_function', res_pk: '1602', res_number: 'FN-202'}]}]}"));
		return Runner.run(actions);
	}

	@Test
	void settingsFillTheBranchesFromTheServerAndSaveWritesTheReadme() {
		// Set before the settings are opened; only this test sets it.
		System.setProperty("role.ISC_Role_002", "1");
		// The first token, nope, is refused with HTTP 401. The valid token then fills the branch
		// combo from the server, with main marked as default. project_id is given as a path, and
		// the saved config keeps iscb-backup as project_name.
		List<String> out = Runs.runWith("../examples/backup-seed.json", "list isc_res_backup_task", "set domain http://127.0.0.1:" + git.getPort(),
				"set project_id isc/iscb-backup", "set private_token nope", "set private_token " + TOKEN, "op save2", "confirm yes", "close", "op git_config", "dump");
		assertTrue(out.contains("open isc_res_backup_git_cfg Modal {}"), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("message: Git 服务器请求失败：") && l.contains("HTTP 401 401 Unauthorized")), out::toString);
		assertTrue(out.contains("combo branch: main=main(默认), release=release"), out::toString);
		assertTrue(out.contains("success: 保存成功。"), out::toString);
		DynamicObject cfg = Host.store().load("isc_res_backup_git_cfg").get(0);
		assertEquals("main", cfg.getString("branch"));
		assertEquals("iscb-backup", cfg.getString("project_name"));
		assertTrue(out.get(out.size() - 1).startsWith("model: {id=" + cfg.getPkValue() + ", "), out::toString);
		// Saving the settings must also commit Readme.md into the repository's local/1 folder.
		assertTrue(GitlabNetUtil.queryRepositoryTree("local/1/", 1, 20).toString().contains("\"path\":\"local/1/Readme.md\""));
	}

	@Test
	void aTaskKeepsEachResourceOnceIsNumberedByItsNameAndIsNotSavedEmpty() {
		// The first save of an empty task is cancelled with the choose-resources tip. Choosing
		// 1601 and 1602, then 1601 again, leaves two entry rows, not three.
		List<String> out = run("list isc_res_backup_task", "op new", "set name 函数备份", "op save", "op choose_res", "node treeviewap isc_custom_function",
				"select 1601 1602", "click btnok", "op choose_res", "node treeviewap isc_custom_function", "select 1601", "click btnok", "op save", "op log");
		assertTrue(out.contains("tip: 请选择资源") && out.contains("op save: cancelled"), out::toString);
		// get(1) expects the new task to be listed after the seeded 1701.
		DynamicObject task = Host.store().load("isc_res_backup_task").get(1);
		// billno is Hash.mur32 of the task name, and the new task stays in status A.
		assertEquals(Hash.mur32("函数备份"), task.getString("billno"));
		assertEquals("A", task.getString("billstatus"));
		assertEquals(2, task.getDynamicObjectCollection("entryentity").size());
		// Only the first 19 characters are compared, so the zone and year that follow in the
		// printed time do not matter.
		assertEquals("Sat Jun 01 09:00:00", String.valueOf(task.getDynamicObjectCollection("entryentity").get(0).get("res_time")).substring(0, 19));
		// op log with no row selected gives only a tip.
		assertTrue(out.contains("tip: 请选择一条数据查看日志"), out::toString);
	}

	@Test
	void pushCommitsEachResourceAndACompareAfterwardsShowsCoverAndTheLocalChange() {
		List<String> out = run(PUSH);
		// Both rows turn green after the push, and the task moves to status B.
		assertTrue(out.contains("styles entryentity: [0.mode=green, 1.mode=green]"), out::toString);
		assertTrue(out.contains("success: 解析资源并备份：SUCCESS 100% 推送 2 个资源。"), out::toString);
		assertEquals("B", Host.store().loadSingle("isc_res_backup_task", 1701).getString("billstatus"));
		// The newest commit of 1601's file has a JSON title holding the number, name, author and
		// the remark given in PUSH.
		Map<String, String> commit = GitlabNetUtil.queryFileCommits(FILE).get(0);
		assertEquals(Map.of("number", "FN-201", "name", "税额计算", "author", "admin", "remark", "首次"), JSON.parseObject(commit.get("title")));
		assertTrue(GitlabNetUtil.queryFileContent("isc_custom_function", "1601", null).contains("\"name\":\"税额计算\""));
		Runner.run(RENAME);
		// After the local rename, both rows turn red and the push button is hidden. Comparing row
		// 0 opens a diff with the local content as A and the cloud content as B.
		out = Runner.run("select 1701", "op refresh", "op push", "cell entryentity compare_column 0");
		assertTrue(out.contains("visible false: push"), out::toString);
		assertTrue(out.contains("styles entryentity: [0.mode=red, 1.mode=red]"), out::toString);
		String diff = out.get(out.size() - 1);
		assertTrue(diff.startsWith("open isc_diff_comp Modal {A={") && diff.contains("\"name\":\"新名称\"") && diff.contains("A_caption=本地") && diff.contains("B_caption=云端"), diff);
	}

	@Test
	void theBrowserListsTheBackupsAndPullsThemIntoImportBills() {
		run(PUSH);
		Runner.run(RENAME);
		// Pulling the unknown id 9999 gives a not-found message. Pulling 1601 and importing it
		// puts the pushed name back over the local rename, and pull_all adds a second import bill.
		List<String> out = Runner.run("op pull", "select 9999", "op pull", "op refresh", "select 1601", "op pull", "close", "op import", "close", "op pull_all", "confirm yes", "close");
		assertTrue(out.contains("tree treeviewap: 全部 [isc_custom_function 自定义函数]"), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("  {id=1601, number=FN-201, name=税额计算, createtime=")), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("message: 没有查询到ID为[9999]的资源备份记录")), out::toString);
		assertTrue(out.contains("success: 导入成功，共 1 个资源。"), out::toString);
		assertEquals("税额计算", Host.store().loadSingle("isc_custom_function", 1601).getString("name"));
		List<DynamicObject> bills = Host.store().load("isc_dts_imp");
		assertEquals(2, bills.size());
		// The second bill comes from pull_all: its type is the backup task, and it holds both
		// functions as main resources.
		assertEquals("资源备份记录(isc_res_backup_task)", bills.get(1).getString("res_type"));
		assertEquals(2, bills.get(1).getDynamicObjectCollection("main_resources").size());
		assertEquals(2, out.stream().filter(l -> l.startsWith("open isc_dts_backup_recover pk=")).count(), out::toString);
	}

	@Test
	void theLogComparesOneCommitWithLocalAndTwoWithEachOther() {
		run(PUSH);
		Runner.run(RENAME);
		// A second push with a different remark gives 1601's file two commits for the log to list.
		Runner.run("list isc_res_backup_task", "select 1701", "op push", "set remark 改名", "op push", "close");
		// Selecting three log rows gets the one-or-two tip. Two rows compare one commit with the
		// other, and a single row compares that commit with the local resource.
		List<String> out = Runner.run("open isc_res_backup_task pk=1701", "cell entryentity res_number 0", "op log", "select entryentity 0 1 2", "op compare",
				"select entryentity 0 1", "op compare", "close", "select entryentity 1", "op compare");
		String log = out.stream().filter(l -> l.startsWith("open isc_res_backup_log")).findFirst().orElseThrow();
		assertTrue(log.contains("name=新名称") && log.contains("remark=改名") && log.contains("remark=首次"), log);
		assertTrue(out.contains("tip: 请选择一条或者两条数据再对比"), out::toString);
		List<String> diffs = out.stream().filter(l -> l.startsWith("open isc_diff_comp")).toList();
		// The two-commit diff holds both names and no local caption.
		assertTrue(diffs.get(0).contains("\"name\":\"新名称\"") && diffs.get(0).contains("\"name\":\"税额计算\"") && !diffs.get(0).contains("本地"), diffs::toString);
		assertTrue(diffs.get(1).contains("A_caption=本地") && diffs.get(1).contains("\"name\":\"税额计算\""), diffs::toString);
	}

	@Test
	void listingsArePagedAsTheServerPagesThem() {
		run();
		GitlabParam param = new GitlabParam("http://127.0.0.1:" + git.getPort(), "7", TOKEN, "main");
		// Posts 105 files to one folder, more than two pages of 40.
		for (int i = 0; i < 105; i++) {
			GitlabNetUtil.postFile(String.format("local/1/many/%03d.dts", i), "{}", param, "file " + i);
		}
		// Page 1 with Integer.MAX_VALUE per page must still return all 105 entries.
		Map<String, Object> all = GitlabNetUtil.queryRepositoryTree("local/1/many", 1, Integer.MAX_VALUE);
		assertEquals(105, ((List<?>) all.get("data")).size());
		// Page 2 of size 40 covers entries 40 to 79, so it starts at 040.dts and holds 40 entries,
		// while total still reports 105.
		Map<String, Object> second = GitlabNetUtil.queryRepositoryTree("local/1/many", 2, 40);
		assertEquals(105, second.get("total"));
		assertEquals("040.dts", ((Map<?, ?>) ((List<?>) second.get("data")).get(0)).get("name"));
		assertEquals(40, ((List<?>) second.get("data")).size());
		// Each posted file made one commit, so the folder's commit history counts 105.
		assertEquals(105, GitlabNetUtil.queryFileCommits("local/1/many").size());
	}

	@Test
	void anUnreachableServerStopsThePullWithItsError() {
		// The port is read before the stop so the expected error URL can name it.
		int port = git.getPort();
		git.stop();
		List<String> out = run("list isc_res_backup_task", "op pull");
		// A pull first queries the tree of local%2F1 with one entry per page. The failure message
		// must carry that URL, and the cloud browser form must never open.
		assertTrue(out.stream().anyMatch(l -> l.startsWith("message: ") && l.contains("Git 服务器请求失败：http://127.0.0.1:" + port + "/api/v4/projects/7/repository/tree?path=local%2F1&ref=main&page=1&per_page=1")), out::toString);
		assertFalse(out.stream().anyMatch(l -> l.startsWith("open isc_res_backup_res_cloud")), out::toString);
	}
}
