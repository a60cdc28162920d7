// Stand-in for the host (kd.bos): the runner that does the host's part: loads seed records, then applies a user's actions, one a line, printing what the forms show.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * java kd.bos.host.Runner [--data seed.json] [actions.txt]   (actions on stdin without a file)
 *
 * open FORM [pk=ID] [status=VIEW|EDIT|ADDNEW] [parent=top] [k=v ...]   (parent=top: inside the current form)   list ENTITY [k=v ...]
 * set FIELD VALUE   entry ENTRY ROW FIELD VALUE   cache KEY VALUE   (into the current form's page cache, as a form not in this code keeps it)
 * select PK ...   (on a form: select ENTRY ROW ..., the entry grid's rows from 0)   op KEY   click KEY   link FIELD PK   cell GRID FIELD ROW [double]   node TREE ID [check]
 * confirm yes|no   event NAME [ARGS]   close [JSON]   show ENTITY   dump
 * search FIELD=VALUE[,VALUE ...] ...   (a list's filter panel: the values given, then the search)
 * (a PK in select and link may be "#N": the pk of the list's N-th row shown)
 * type CONTROL[.FIELD] TEXT   (what the user types into an editor control or a search box; \n is a line break)
 * upload CONTROL FILE   (a file, a url or a local path, uploaded to an attachment panel; $url: the last url a view opened)
 * call CLASS.METHOD [ARG ...]   (a public static method, as the platform parts not in this project call it)
 */
public final class Runner {
	private Runner() {
	}

	public static void main(String[] args) throws IOException {
		List<String> rest = new ArrayList<>(Arrays.asList(args));
		if (rest.size() > 1 && "--data".equals(rest.get(0))) {
			Host.seed(JSON.parseObject(Files.readString(Path.of(rest.get(1)))));
			rest = rest.subList(2, rest.size());
		}
		List<String> lines = rest.isEmpty() ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().toList() : Files.readAllLines(Path.of(rest.get(0)));
		run(lines.toArray(new String[0]));
		System.exit(0);
	}

	/** Applies the actions in turn; an action that throws prints the exception and the rest go on. */
	public static List<String> run(String... actions) {
		for (String line : actions) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.contains("$url")) {
				List<String> urls = Host.output().stream().filter(l -> l.startsWith("url: ")).toList();
				line = line.replace("$url", urls.isEmpty() ? "" : urls.get(urls.size() - 1).substring(5));
			}
			Host.print("> " + line);
			try {
				act(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
			} catch (RuntimeException e) {
				Host.print("exception: " + e);
			}
			Host.settle();
			Host.endRequest();
		}
		return Host.output();
	}

	private static void act(String verb, String rest) {
		String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
		FormView top = Host.top();
		switch (verb) {
		case "open":
		case "list":
			Map<String, Object> params = new LinkedHashMap<>();
			for (int i = 1; i < a.length; i++) {
				params.put(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
			}
			FormShowParameter p = "list".equals(verb) ? new ListShowParameter() : params.containsKey("pk") ? new BillShowParameter() : new FormShowParameter();
			if (p instanceof BillShowParameter) {
				((BillShowParameter) p).setPkId(Host.toPk(params.remove("pk")));
			}
			p.setFormId(a[0]);
			if (params.containsKey("status")) {
				p.setStatus(OperationStatus.valueOf((String) params.remove("status")));
			}
			FormView parent = "top".equals(params.remove("parent")) ? top : null;
			p.getCustomParams().putAll(params);
			Host.open(p, parent);
			break;
		case "cache":
			String[] cv = rest.split("\\s+", 2);
			top.getPageCache().put(cv[0], cv.length > 1 ? cv[1] : null);
			break;
		case "set":
			String[] kv = rest.split("\\s+", 2);
			top.getModel().setValue(kv[0], kv.length > 1 ? kv[1] : null);
			break;
		case "entry":
			String[] e = rest.split("\\s+", 4);
			int row = Integer.parseInt(e[1]);
			while (top.getModel().getEntryRowCount(e[0]) <= row) {
				top.getModel().createNewEntryRow(e[0]);
			}
			top.getModel().setValue(e[2], e.length > 3 ? e[3] : null, row);
			break;
		case "select":
			if (!(top instanceof ListView) && top.getControl(a[0]) instanceof EntryGrid) {
				((EntryGrid) top.getControl(a[0])).selectRows(Arrays.stream(a, 1, a.length).mapToInt(Integer::parseInt).toArray());
			} else {
				Host.select(top, top instanceof ListView ? Arrays.stream(a).map(pk -> row((ListView) top, pk)).toArray() : a);
			}
			break;
		case "search":
			Map<String, List<Object>> values = new LinkedHashMap<>();
			for (String fv : a) {
				values.put(fv.substring(0, fv.indexOf('=')), new ArrayList<>(Arrays.asList((Object[]) fv.substring(fv.indexOf('=') + 1).split(","))));
			}
			Host.search((ListView) top, values);
			break;
		case "op":
			Host.operate(top, a[0]);
			break;
		case "click":
			Control c = Host.control(top, a[0]);
			if (c instanceof BasedataEdit) {
				((BasedataEdit) c).showLookup();
			}
			for (Object l : new ArrayList<>(c.getListeners())) {
				if (l instanceof ClickListener) {
					((ClickListener) l).click(new EventObject(c));
				}
			}
			break;
		case "link":
			Host.link((ListView) top, a[0], row((ListView) top, a[1]));
			break;
		case "cell":
			Control grid = Host.control(top, a[0]);
			CellClickEvent ce = new CellClickEvent(grid, a[1], Integer.parseInt(a[2]));
			((DataModel) top.getModel()).setEntryCurrentRowIndex(a[0], ce.getRow());
			if (grid instanceof EntryGrid) {
				((EntryGrid) grid).selectRows(ce.getRow());
			}
			for (Object l : new LinkedHashSet<>(grid.getListeners())) {
				if (l instanceof CellClickListener && a.length > 3) {
					((CellClickListener) l).cellDoubleClick(ce);
				} else if (l instanceof CellClickListener) {
					((CellClickListener) l).cellClick(ce);
				}
				if (l instanceof RowClickEventListener) {
					((RowClickEventListener) l).entryRowClick(new RowClickEvent(grid, ce.getRow()));
				}
			}
			break;
		case "node":
			Control tree = Host.control(top, a[0]);
			if (a.length > 2) {
				((TreeView) tree).check(a[1]);
				break;
			}
			if (tree instanceof TreeView) {
				((TreeView) tree).focusNode(new TreeNode(null, a[1], null));
			}
			for (Object l : tree.getListeners()) {
				((TreeNodeClickListener) l).treeNodeClick(new TreeNodeEvent(tree, null, a[1]));
			}
			break;
		case "confirm":
			Host.answer("yes".equals(a[0]) || "ok".equals(a[0]));
			break;
		case "event":
			String[] ev = rest.split("\\s+", 2);
			CustomEventArgs args = new CustomEventArgs(top, null, ev[0], ev.length > 1 ? ev[1] : null);
			top.fire(plugin -> plugin.customEvent(args));
			break;
		case "close":
			if (!rest.isEmpty()) {
				top.returnDataToParent(JSON.parse(rest));
			}
			Host.close(top);
			break;
		case "type":
			String[] t = rest.split("\\s+", 2);
			String text = t.length > 1 ? t[1].replace("\\n", "\n") : null;
			Control typed = Host.control(top, t[0].split("\\.")[0]);
			if (typed instanceof Search) {
				((Search) typed).enter(text);
			} else if (typed instanceof CustomControl) {
				((CustomControl) typed).input(t[0].substring(t[0].indexOf('.') + 1), text);
			} else {
				((CodeEdit) typed).setText(text);
			}
			break;
		case "upload":
			((AttachmentPanel) Host.control(top, a[0])).upload(a[1]);
			break;
		case "show":
			List<?> rows = Host.store().load(a[0]);
			Host.print("rows: " + rows.size());
			rows.forEach(r -> Host.print("  " + r));
			break;
		case "dump":
			Host.print("model: " + top.getModel().getDataEntity());
			break;
		case "call":
			call(a[0].substring(0, a[0].lastIndexOf('.')), a[0].substring(a[0].lastIndexOf('.') + 1), Arrays.copyOfRange(a, 1, a.length));
			break;
		default:
			throw new IllegalArgumentException("unknown action " + verb);
		}
	}

	/** A pk, or for "#N" the pk of the list's N-th row shown. */
	private static Object row(ListView list, String pk) {
		return pk.startsWith("#") ? list.getRows().get(Integer.parseInt(pk.substring(1)) - 1).getPkValue() : pk;
	}

	/** Calls the static method whose parameters (text, bytes of the text, long, int, boolean) take the args. */
	private static void call(String type, String name, String[] args) {
		try {
			for (Method m : Class.forName(type).getMethods()) {
				Class<?>[] p = m.getParameterTypes();
				if (m.getName().equals(name) && p.length == args.length && Modifier.isStatic(m.getModifiers())) {
					Object[] values = new Object[p.length];
					for (int i = 0; i < p.length; i++) {
						values[i] = p[i] == byte[].class ? args[i].getBytes(StandardCharsets.UTF_8) : p[i] == long.class ? Long.valueOf(args[i]) : p[i] == int.class ? Integer.valueOf(args[i]) : p[i] == boolean.class ? Boolean.valueOf(args[i]) : args[i];
					}
					Object r = m.invoke(null, values);
					Host.print("called " + name + (m.getReturnType() == void.class ? "" : ": " + r));
					return;
				}
			}
			throw new IllegalArgumentException("no method " + type + "." + name + " for " + args.length + " args");
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
