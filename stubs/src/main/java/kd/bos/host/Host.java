// Stand-in for the host (kd.bos): the host's runtime: settings, metadata, store, the open forms, and what they show.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;

public final class Host {
	private static final String[] CONTROL_PACKAGES = { "kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.list.", "kd.bos.filter.", "kd.bos.ext.form.control." };
	private static final List<String> OUT = new ArrayList<>();
	private static final Deque<FormView> FORMS = new ArrayDeque<>();
	private static Properties settings;
	private static Meta meta;
	private static Store store;
	private static int databases;
	private static Object[] pendingConfirm;
	private static FormView mainPage;
	private static final List<Thread> REQUESTS = new CopyOnWriteArrayList<>();
	private static final Map<String, Trigger> TRIGGERS = new ConcurrentHashMap<>();
	/** Where printed lines are echoed as they come; null keeps them in the output only. */
	public static PrintStream echo = System.out;

	private Host() {
	}

	public static synchronized Meta meta() {
		if (meta == null) {
			meta = new Meta();
		}
		return meta;
	}

	/** The store; a new one holds the preset records of every metadata/preset.json on the classpath. */
	public static synchronized Store store() {
		if (store == null) {
			store = new Store(meta(), "jdbc:h2:mem:host" + databases + ";DB_CLOSE_DELAY=-1");
			seed(Meta.read("metadata/preset.json"));
			if (meta().hasEntity("bos_objecttype")) {
				// the host's register of entity types: one record an entity, its key as pk and number
				for (MainEntityType t : meta().entities()) {
					DynamicObject o = new DynamicObject(meta().entity("bos_objecttype"));
					o.set("id", t.getName());
					o.set("number", t.getName());
					o.set("name", t.getDisplayName().getLocaleValue());
					store.save(o);
				}
			}
		}
		return store;
	}

	/** A new empty store, no open forms, no output: a fresh start. */
	public static synchronized void reset() {
		store = null;
		databases++;
		OUT.clear();
		FORMS.clear();
		TRIGGERS.clear();
		pendingConfirm = null;
		mainPage = null;
	}

	/** What a trigger registered on the host hears: an operation that succeeded on a record (a deleted one as it was before). */
	public interface Trigger {
		void fired(String entity, String operation, DynamicObject record);
	}

	/** Registers a trigger (the platform's entity-event triggers on this host), or replaces the one under the key. */
	public static void addTrigger(String key, Trigger trigger) {
		TRIGGERS.put(key, trigger);
	}

	public static void removeTrigger(String key) {
		TRIGGERS.remove(key);
	}

	/** host.properties on the classpath, read once. */
	private static synchronized Properties fileSettings() {
		if (settings == null) {
			settings = new Properties();
			try (InputStream in = Host.class.getClassLoader().getResourceAsStream("host.properties")) {
				if (in != null) {
					settings.load(in);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return settings;
	}

	/** A setting: a system property, else host.properties on the classpath, else the default. */
	public static String setting(String key, String def) {
		return System.getProperty(key, fileSettings().getProperty(key, def));
	}

	/** The settings whose keys start with the prefix (host.properties, then system properties), keyed without it. */
	public static Map<String, String> settings(String prefix) {
		Map<String, String> found = new TreeMap<>();
		for (Properties source : new Properties[] { fileSettings(), System.getProperties() }) {
			for (String key : source.stringPropertyNames()) {
				if (key.startsWith(prefix)) {
					found.put(key.substring(prefix.length()), source.getProperty(key));
				}
			}
		}
		return found;
	}

	/** A pk as the store keeps it (a Long; text that is not a number, as entity keys, stays text), or null for none. */
	public static Object toPk(Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v == null || v.toString().trim().isEmpty()) {
			return null;
		}
		if (!(v instanceof Number) && !v.toString().trim().matches("-?\\d+")) {
			return v.toString().trim();
		}
		long pk = v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
		return pk == 0 ? null : pk;
	}

	public static synchronized void print(String line) {
		OUT.add(line);
		if (echo != null) {
			echo.println(line);
		}
	}

	public static synchronized List<String> output() {
		return new ArrayList<>(OUT);
	}

	/** Serves a request of the front end on a thread of its own, as the host serves each request; the user goes on meanwhile. */
	public static void request(Runnable request) {
		Thread t = new Thread(() -> {
			try {
				request.run();
			} catch (RuntimeException e) {
				print("exception: " + e);
			}
		}, "request");
		t.setDaemon(true);
		REQUESTS.add(t);
		t.start();
	}

	/**
	 * Waits (up to 10 s) until each request in progress has ended or has waited for 300 ms (a run held at a breakpoint);
	 * a run that was just told to go on may still wait until it is scheduled.
	 */
	public static void settle() {
		long end = System.currentTimeMillis() + 10000;
		for (Thread t : REQUESTS) {
			long busy = System.currentTimeMillis();
			while (t.isAlive() && System.currentTimeMillis() - busy < 300 && System.currentTimeMillis() < end) {
				if (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED) {
					busy = System.currentTimeMillis();
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			if (!t.isAlive()) {
				REQUESTS.remove(t);
			}
		}
	}

	/** An action's request has ended: the host builds a form's controls anew at the next, so the filter listeners plug-ins added to lists are gone. */
	public static void endRequest() {
		for (FormView v : FORMS) {
			v.getControls().values().forEach(c -> c.getListeners().removeIf(l -> l instanceof SetFilterListener));
		}
	}

	/** The form the user acts on: the last one opened and not closed. */
	public static FormView top() {
		return FORMS.peek();
	}

	/** The open form with the page id, else null. */
	public static FormView view(String pageId) {
		return FORMS.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
	}

	/** Loads seed records: {"entity": [{"field": value, "entry": [{...}]}]}. */
	public static void seed(JSONObject data) {
		for (String entity : data.keySet()) {
			JSONArray rows = data.getJSONArray(entity);
			for (int i = 0; i < rows.size(); i++) {
				store().save(record(meta().entity(entity), new DynamicObject(meta().entity(entity)), rows.getJSONObject(i)));
			}
		}
	}

	private static DynamicObject record(MainEntityType type, DynamicObject o, JSONObject values) {
		for (Map.Entry<String, Object> v : values.entrySet()) {
			if (type.getProperty(v.getKey()) instanceof EntryProp) {
				DynamicObjectCollection rows = o.getDynamicObjectCollection(v.getKey());
				for (Object r : (JSONArray) v.getValue()) {
					DynamicObject row = rows.addNew();
					((JSONObject) r).forEach(row::set);
				}
			} else {
				o.set(v.getKey(), v.getValue());
			}
		}
		return o;
	}

	/** Opens a form for real: its plug-ins run, and it becomes the form the user acts on. */
	public static FormView open(FormShowParameter p, FormView parent) {
		// a list page of no entity (a lookup page with its own plug-ins) is a form holding its list
		boolean list = p instanceof ListShowParameter && (((ListShowParameter) p).getBillFormId() != null || meta().hasEntity(p.getFormId()));
		if (list && ((ListShowParameter) p).getBillFormId() == null) {
			((ListShowParameter) p).setBillFormId(p.getFormId());
		}
		p.setPageId(UUID.randomUUID().toString());
		Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
		ShowType showType = p.getOpenStyle().getShowType();
		print("open " + p.getFormId() + (list ? " list" : "") + (pk == null ? "" : " pk=" + pk) + " " + showType + (p.getCaption() == null ? "" : " \"" + p.getCaption() + "\"") + " " + new TreeMap<>(p.getCustomParams()));
		if (showType == ShowType.InCurrentForm && parent != null) {
			FORMS.remove(parent);
			parent = (FormView) parent.getParentView();
		}
		if (parent == null) {
			parent = mainPage();
		}
		p.setParentPageId(parent.getPageId());
		String entity = list ? ((ListShowParameter) p).getBillFormId() : meta().form(p.getFormId()).getString("entity");
		if (!list && entity == null && meta().hasEntity(p.getFormId())) {
			entity = p.getFormId();
		}
		FormView view = list ? new ListView((ListShowParameter) p, parent) : new FormView(p, parent, entity);
		JSONArray names = list ? meta().form(entity).getJSONArray("list") : meta().form(p.getFormId()).getJSONArray("plugins");
		for (Object name : names == null ? new JSONArray() : names) {
			try {
				AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
				plugin.setView(view);
				view.getPlugins().add(plugin);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("plug-in " + name, e);
			}
		}
		FORMS.push(view);
		PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
		view.fire(plugin -> plugin.preOpenForm(pre));
		if (pre.isCancel()) {
			FORMS.remove(view);
			print("cancelled: open " + p.getFormId());
			return null;
		}
		view.fire(AbstractFormPlugin::initialize);
		EventObject e = new EventObject(view);
		if (list) {
			view.fire(plugin -> plugin.registerListener(e));
			view.fire(plugin -> {
				if (plugin instanceof AbstractTreeListPlugin) {
					((AbstractTreeListPlugin) plugin).initTreeToolbar(e);
				}
			});
			initFilter((ListView) view);
			view.fire(plugin -> plugin.afterCreateNewData(e));
			view.fire(plugin -> plugin.beforeBindData(e));
			refresh((ListView) view);
			view.fire(plugin -> plugin.afterBindData(e));
			return view;
		}
		MainEntityType type = meta().formType(p.getFormId(), entity);
		LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(p);
		view.fire(plugin -> plugin.loadCustomControlMetas(metas));
		if (!metas.getItems().isEmpty()) {
			print("custom controls: " + JSONArray.toJSONString(metas.getItems()));
		}
		GetEntityTypeEventArgs types = new GetEntityTypeEventArgs(type);
		view.fire(plugin -> plugin.getEntityType(types));
		DynamicObject data = pk == null || entity == null ? null : store().loadSingle(entity, pk);
		if (data != null && p.getStatus() == OperationStatus.ADDNEW) {
			p.setStatus(OperationStatus.EDIT);
		}
		if (data != null) {
			print("  " + data);
		}
		// the record keeps the stored entity's type; a type a plug-in gave is the model's
		view.setModel(new DataModel(view, types.getNewEntityType() == null ? type : types.getNewEntityType(), data == null ? new DynamicObject(type) : data));
		view.fire(plugin -> plugin.registerListener(e));
		if (data == null) {
			view.fire(plugin -> plugin.afterCreateNewData(e));
		}
		((DataModel) view.getModel()).binding = true;
		view.fire(plugin -> plugin.beforeBindData(e));
		((DataModel) view.getModel()).binding = false;
		view.fire(plugin -> plugin.afterBindData(e));
		// a list of the form whose plug-in gives its data provider shows its rows on binding
		for (Control c : new ArrayList<>(view.getControls().values())) {
			if (c instanceof BillList && ((BillList) c).hasDataProvider() && ((BillList) c).getBillFormId() != null) {
				((BillList) c).refresh();
			}
		}
		return view;
	}

	/** The main page that a form opened at the top opens in, as every form in the host has a parent. */
	private static synchronized FormView mainPage() {
		if (mainPage == null) {
			FormShowParameter p = new FormShowParameter();
			p.setFormId("main");
			p.setPageId(UUID.randomUUID().toString());
			mainPage = new FormView(p, null, null);
		}
		return mainPage;
	}

	private static void initFilter(ListView view) {
		FilterContainer filter = view.getControl("filtercontainerap");
		FilterContainerInitEvent e = new FilterContainerInitEvent(filter);
		JSONArray fields = meta().form(view.getEntityId()).getJSONArray("filters");
		for (Object f : fields == null ? new JSONArray() : fields) {
			e.getCommonFilterColumns().add(new FilterColumn(f.toString()));
		}
		FilterContainerInitArgs args = new FilterContainerInitArgs(e);
		view.fire(plugin -> ((AbstractListPlugin) plugin).filterContainerInit(args));
		for (Object l : filter.getListeners()) {
			((FilterContainerInitListener) l).filterContainerInit(e);
		}
		if (fields != null) {
			print("filter fields: " + String.join(",", e.getCommonFilterColumns().stream().map(FilterColumn::getFieldName).toList()));
		}
	}

	/** Shows the list's rows: its own conditions and those its plug-ins set, through their data provider. */
	public static void refresh(ListView view) {
		SetFilterEvent e = new SetFilterEvent();
		view.fire(plugin -> ((AbstractListPlugin) plugin).setFilter(e));
		List<QFilter> filters = new ArrayList<>(((ListShowParameter) view.getFormShowParameter()).getFilters());
		filters.addAll(e.getCustomQFilters());
		view.getControlFilters().getFastFilters().forEach((field, values) -> {
			QFilter any = new QFilter(field, "like", "%" + values.get(0) + "%");
			values.stream().skip(1).forEach(v -> any.or(field, "like", "%" + v + "%"));
			filters.add(any);
		});
		view.getControlFilters().getFilters().forEach((field, values) -> filters.add(new QFilter(field, "in", values)));
		BeforeCreateListDataProviderArgs a = new BeforeCreateListDataProviderArgs(view);
		view.fire(plugin -> ((AbstractListPlugin) plugin).beforeCreateListDataProvider(a));
		view.setRows(show(view.getBillList(), view.getEntityId(), filters, a.getListDataProvider()));
	}

	/** Shows the entity's rows in the list: those that meet the filters and the conditions its set-filter listeners add. */
	public static List<DynamicObject> show(BillList list, String entity, List<QFilter> filters, ListDataProvider provider) {
		SetFilterEvent e = new SetFilterEvent();
		for (Object l : new ArrayList<>(list.getListeners())) {
			if (l instanceof SetFilterListener) {
				((SetFilterListener) l).setFilter(e);
			}
		}
		filters.addAll(e.getQFilters());
		if (!filters.isEmpty()) {
			print("filter: " + String.join(" and ", filters.stream().map(QFilter::toString).toList()));
		}
		provider = provider == null ? new ListDataProvider() : provider;
		provider.setQuery(entity, filters);
		List<DynamicObject> rows = provider.getData(0, 10000);
		print("rows: " + rows.size());
		for (DynamicObject row : rows) {
			print("  " + row);
		}
		return rows;
	}

	/**
	 * A search in the list's filter panel: values of the fields the form lists under "filters" are
	 * chosen ones, the others typed into the fast filter; the plug-ins hear it, then the list shows
	 * the rows that meet them.
	 */
	public static void search(ListView view, Map<String, List<Object>> values) {
		ControlFilters panel = new ControlFilters();
		JSONArray common = meta().form(view.getEntityId()).getJSONArray("filters");
		values.forEach((field, v) -> (common != null && common.contains(field) ? panel.getFilters() : panel.getFastFilters()).put(field, v));
		view.setControlFilters(panel);
		FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs();
		view.fire(plugin -> ((AbstractListPlugin) plugin).filterContainerSearchClick(args));
		refresh(view);
	}

	/** A control of the form: declared in its registry entry, the list's own, or an entry's grid. */
	public static Control newControl(FormView view, String key) {
		JSONObject declared = meta().form(view.getFormShowParameter().getFormId()).getJSONObject("controls");
		String type = declared == null ? null : declared.getString(key);
		Control c = null;
		if (type != null) {
			for (String pkg : CONTROL_PACKAGES) {
				try {
					c = (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
					break;
				} catch (ReflectiveOperationException e) {
					// next package
				}
			}
		} else if (view instanceof ListView && "billlistap".equals(key)) {
			BillList list = new BillList();
			list.setEntityId(view.getEntityId());
			c = list;
		} else if (view instanceof ListView && "filtercontainerap".equals(key)) {
			c = new FilterContainer();
		} else if (view.getModel() != null && view.getModel().getProperty(key) instanceof EntryProp) {
			c = new EntryGrid();
		} else {
			OnGetControlArgs args = new OnGetControlArgs(view, key);
			view.fire(plugin -> plugin.onGetControl(args));
			c = args.getControl();
		}
		if (c != null) {
			c.setKey(key);
			c.setView(view);
		}
		return c;
	}

	/** The control, or a plain one for a key the form does not declare. */
	public static Control control(IFormView view, String key) {
		Control c = view.getControl(key);
		if (c == null) {
			c = new Control();
			c.setKey(key);
			c.setView(view);
			((FormView) view).getControls().put(key, c);
		}
		return c;
	}

	/** Runs an operation as the host does: beforeDoOperation, the host's own work, afterDoOperation. */
	public static OperationResult operate(FormView view, String key) {
		// an operation's type is its key, or the one the form's registry entry gives it ("ops")
		JSONObject ops = meta().form(view.getFormShowParameter().getFormId()).getJSONObject("ops");
		String kind = ops == null || ops.getString(key) == null ? key : ops.getString(key);
		AbstractOperate op = "save".equals(kind) ? new Save() : "modify".equals(kind) ? new Modify() : new Donothing();
		op.setOperateKey(key);
		op.setEntityId(view.getEntityId());
		ListSelectedRowCollection selected = new ListSelectedRowCollection();
		if (view instanceof ListView) {
			BillList list = ((ListView) view).getBillList();
			selected.addAll(list.getSelectedRows());
			if (op instanceof Modify) {
				((Modify) op).setListFocusRow(list.getCurrentSelectedRowInfo());
			}
		}
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
		view.fire(plugin -> plugin.beforeDoOperation(before));
		OperationResult r = new OperationResult();
		if (before.isCancel()) {
			r.setSuccess(false);
			print("op " + key + ": cancelled");
			return r;
		}
		boolean fires = !TRIGGERS.isEmpty() && view.getEntityId() != null && meta().hasEntity(view.getEntityId());
		// a delete's triggers hear the records as they were before it
		Map<String, DynamicObject> deleted = new HashMap<>();
		if (fires && "delete".equals(kind)) {
			pks(view, selected).forEach(pk -> deleted.put(String.valueOf(pk), store().loadSingle(view.getEntityId(), pk)));
		}
		try {
			run(view, kind, selected, r);
		} catch (RuntimeException ex) {
			r.setSuccess(false);
			r.setMessage(String.valueOf(ex.getMessage()));
		}
		print("op " + key + ": " + (r.isSuccess() ? "ok " + r.getSuccessPkIds() : "failed: " + r.getMessage()));
		for (Object pk : fires && r.isSuccess() ? r.getSuccessPkIds() : List.of()) {
			DynamicObject record = deleted.containsKey(String.valueOf(pk)) ? deleted.get(String.valueOf(pk)) : store().loadSingle(view.getEntityId(), pk);
			if (record == null) {
				record = new DynamicObject(meta().entity(view.getEntityId()));
				record.set("id", pk);
			}
			for (Trigger t : TRIGGERS.values()) {
				t.fired(view.getEntityId(), key, record);
			}
		}
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, r);
		view.fire(plugin -> plugin.afterDoOperation(after));
		return r;
	}

	private static void run(FormView view, String key, ListSelectedRowCollection selected, OperationResult r) {
		boolean list = view instanceof ListView;
		List<Object> pks = pks(view, selected);
		String entity = view.getEntityId();
		switch (key) {
		case "save":
			if (!list && entity != null) {
				DynamicObject data = view.getModel().getDataEntity();
				// as the host's save does: the modify time of an entity that has the field
				if (data.getDataEntityType().getProperty("modifytime") != null) {
					data.set("modifytime", new Date());
				}
				store().save(data);
				for (Control c : view.getControls().values()) {
					if (c instanceof AttachmentPanel) {
						AttachmentServiceHelper.attach(view.getFormShowParameter().getFormId(), data.getPkValue(), c.getKey(), ((AttachmentPanel) c).getAttachmentData());
					}
				}
				pks.clear();
				pks.add(data.getPkValue());
				if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
					view.getFormShowParameter().setStatus(OperationStatus.EDIT);
				}
			}
			break;
		case "delete":
			need(pks);
			store().delete(entity, pks);
			break;
		case "enable":
		case "disable":
		case "submit":
		case "audit":
			need(pks);
			String field = key.endsWith("able") ? "enable" : "billstatus";
			String value = "enable".equals(key) ? "1" : "disable".equals(key) ? "0" : "submit".equals(key) ? "B" : "C";
			for (Object pk : pks) {
				DynamicObject o = list ? store().loadSingle(entity, pk) : view.getModel().getDataEntity();
				o.set(field, value);
				store().save(o);
			}
			break;
		case "refresh":
			if (!list && !pks.isEmpty()) {
				((DataModel) view.getModel()).setDataEntity(store().loadSingle(entity, pks.get(0)));
			}
			break;
		case "close":
			close(view);
			break;
		case "returndata":
			if (list && ((ListShowParameter) view.getFormShowParameter()).isLookUp()) {
				need(pks);
				ListSelectedRowCollection rows = new ListSelectedRowCollection();
				for (Object pk : pks) {
					DynamicObject o = store().loadSingle(entity, pk);
					rows.add(new ListSelectedRow(o.getPkValue(), o.containsProperty("number") ? o.getString("number") : null, o.containsProperty("name") ? o.getString("name") : null));
				}
				view.returnDataToParent(rows);
				close(view);
				r.getSuccessPkIds().addAll(pks);
				return;
			}
			break;
		case "new":
			if (list) {
				openBill(view, entity, null, OperationStatus.ADDNEW);
			} else {
				((DataModel) view.getModel()).setDataEntity(new DynamicObject(view.getModel().getDataEntityType()));
				view.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
			}
			break;
		case "modify":
			if (list) {
				ListSelectedRow focus = ((ListView) view).getBillList().getCurrentSelectedRowInfo();
				need(focus == null ? List.of() : List.of(focus));
				pks.retainAll(List.of(focus.getPrimaryKeyValue()));
				openBill(view, entity, focus.getPrimaryKeyValue(), OperationStatus.EDIT);
			} else {
				view.setStatus(OperationStatus.EDIT);
			}
			break;
		default:
			break;
		}
		r.getSuccessPkIds().addAll(pks);
		if (list && !"close".equals(key)) {
			refresh((ListView) view);
		}
	}

	/** The records an operation runs on: a list's selected rows, or the form's record once it has a pk. */
	private static List<Object> pks(FormView view, ListSelectedRowCollection selected) {
		List<Object> pks = new ArrayList<>();
		if (view instanceof ListView) {
			pks.addAll(List.of(selected.getPrimaryKeyValues()));
		} else if (view.getModel() != null && toPk(view.getModel().getDataEntity().getPkValue()) != null) {
			pks.add(view.getModel().getDataEntity().getPkValue());
		}
		return pks;
	}

	private static void need(List<?> rows) {
		if (rows.isEmpty()) {
			throw new IllegalStateException("请选择要执行的数据。");
		}
	}

	/** Opens the bill form of the entity, for a record or a new one, in a tab. */
	public static FormView openBill(FormView parent, String entity, Object pk, OperationStatus status) {
		BillShowParameter p = new BillShowParameter();
		p.setFormId(entity);
		p.setPkId(pk);
		p.setStatus(status);
		return open(p, parent);
	}

	/** Closes the form; the parent's plug-in named in its close callback gets the returned data. */
	public static void close(FormView view) {
		BeforeClosedEvent before = new BeforeClosedEvent(view);
		view.fire(plugin -> plugin.beforeClosed(before));
		if (before.isCancel() || !FORMS.remove(view)) {
			return;
		}
		print("close " + view.getFormShowParameter().getFormId());
		CloseCallBack back = view.getFormShowParameter().getCloseCallBack();
		if (back != null && back.getPlugin() != null) {
			((AbstractFormPlugin) back.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, back.getActionId(), view.getReturnData()));
		}
	}

	/** Shows a confirm; the user's answer goes to its listener's plug-in, or to all the form's plug-ins. */
	public static void confirm(FormView view, String msg, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
		print("confirm: " + msg);
		pendingConfirm = new Object[] { view, options, listener, customValue };
	}

	public static void answer(boolean yes) {
		Object[] c = pendingConfirm;
		if (c == null) {
			throw new IllegalStateException("no confirm is showing");
		}
		pendingConfirm = null;
		boolean ok = c[1] == MessageBoxOptions.OK || c[1] == MessageBoxOptions.OKCancel;
		MessageBoxResult result = yes ? ok ? MessageBoxResult.OK : MessageBoxResult.Yes : ok ? MessageBoxResult.Cancel : MessageBoxResult.No;
		ConfirmCallBackListener l = (ConfirmCallBackListener) c[2];
		if (l == null) {
			return;
		}
		MessageBoxClosedEvent e = new MessageBoxClosedEvent(c[0], l.getCallBackId(), result, (String) c[3]);
		if (l.getPlugin() != null) {
			((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
		} else {
			((FormView) c[0]).fire(plugin -> plugin.confirmCallBack(e));
		}
	}

	/** A click on a list's hyperlink; unless a plug-in cancels, the row's bill opens. */
	public static void link(ListView view, String field, Object pk) {
		select(view, pk);
		int row = view.getRows().stream().map(DynamicObject::getPkValue).toList().indexOf(toPk(pk));
		HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(view.getBillList(), field, row));
		view.fire(plugin -> ((AbstractListPlugin) plugin).billListHyperLinkClick(args));
		if (!args.isCancel()) {
			openBill(view, view.getEntityId(), toPk(pk), OperationStatus.EDIT);
		}
	}

	/**
	 * Selects list rows by pk; the first is the focused row. In a form's
	 * list (a lookup page) the rows ticked before, under other entities too, stay selected.
	 */
	public static void select(FormView view, Object... pks) {
		BillList list = view.getControl("billlistap");
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		if (!(view instanceof ListView)) {
			rows.addAll(list.getSelectedRows());
		}
		for (Object pk : pks) {
			Object id = toPk(pk);
			if (rows.stream().noneMatch(r -> id.equals(r.getPrimaryKeyValue()))) {
				ListSelectedRow r = new ListSelectedRow(id);
				if (view instanceof ListView) {
					// a list's row carries its bill status
					((ListView) view).getRows().stream().filter(o -> o.getPkValue().equals(id) && o.containsProperty("billstatus")).findFirst().ifPresent(o -> r.setBillStatus(o.getString("billstatus")));
				}
				rows.add(r);
			}
		}
		list.selectRows(rows);
	}
}
