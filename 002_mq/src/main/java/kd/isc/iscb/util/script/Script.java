package kd.isc.iscb.util.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 集成脚本：JavaScript 语法（脚本体可直接 return），由 Rhino 解释执行；可设超时与断点。
 */
public class Script {
	private static final ContextFactory FACTORY = new ContextFactory() {
		@Override
		protected boolean hasFeature(Context cx, int feature) {
			return feature == Context.FEATURE_ENABLE_JAVA_MAP_ACCESS || super.hasFeature(cx, feature);
		}

		// a script sees what its context gives it and no Java class of its own choosing: no Packages
		// (safe standard objects), and no class reached from a given object (getClass())
		@Override
		protected Context makeContext() {
			Context cx = super.makeContext();
			cx.setClassShutter(name -> !"java.lang.Class".equals(name));
			return cx;
		}

		@Override
		protected void observeInstructionCount(Context cx, int count) {
			((Program) cx.getThreadLocal(Program.class)).checkTimeout();
		}
	};
	private static final Map<String, Object> GLOBALS = new ConcurrentHashMap<>();

	static {
		// the platform's functions (String.parseXml, http_request, …) are there for every script
		kd.isc.iscb.platform.core.fn.ext.Functions.init();
	}

	private final Program program;
	private final org.mozilla.javascript.Script compiled;
	private long timeout;

	private Script(String source, boolean expression) {
		program = new Program(source);
		Context cx = enter();
		Object[] outer = outer(cx);
		try {
			String text = expression ? "(function(){return (" + source + "\n);})" : "(function(){" + source + "\n})";
			compiled = cx.compileString(text, "script", 1, null);
		} catch (RhinoException e) {
			throw new ScriptException(e.details() + " (line " + e.lineNumber() + ")", e);
		} finally {
			exit(cx, outer);
		}
	}

	/** The settings of a script running on this thread already (a script run from a script), to restore after. */
	private Object[] outer(Context cx) {
		Object[] saved = { cx.getThreadLocal(Program.class) == program ? null : cx.getThreadLocal(Program.class), cx.getDebugger(), cx.getInstructionObserverThreshold() };
		cx.setDebugger(program, null);
		cx.putThreadLocal(Program.class, program);
		return saved;
	}

	private static void exit(Context cx, Object[] outer) {
		if (outer[0] != null) {
			cx.putThreadLocal(Program.class, outer[0]);
			cx.setDebugger((Program) outer[1], null);
			cx.setInstructionObserverThreshold((Integer) outer[2]);
		}
		Context.exit();
	}

	private Context enter() {
		Context cx = FACTORY.enterContext();
		cx.setInterpretedMode(true);
		cx.setGeneratingDebug(true);
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		return cx;
	}

	/** Compiles a script whose body may end with "return value;". Throws ScriptException on a syntax error. */
	public static Script compile(String source) {
		return new Script(source == null ? "" : source, false);
	}

	/** Compiles one expression; eval gives its value. */
	public static Script compileSimpleScript(String expression) {
		return new Script(expression, true);
	}

	/** A JSON text as maps and lists. */
	public static Object parseJson(String json) {
		return json == null ? null : JSON.parse(json);
	}

	/** A function or object every script sees under name ("String.parseXml" adds to the String object). */
	public static void register(String name, Object value) {
		GLOBALS.put(name, value);
	}

	public void setTimeout(long millis) {
		timeout = millis;
	}

	public Program getProgram() {
		return program;
	}

	public Object eval() {
		return eval(Collections.emptyMap());
	}

	/** Runs the script with the names of ctx bound; the result as plain Java values (maps, lists, numbers, text). */
	public Object eval(Map<String, Object> ctx) {
		Context cx = enter();
		Object[] outer = outer(cx);
		cx.setInstructionObserverThreshold(10000);
		program.start(timeout);
		try {
			ScriptableObject scope = cx.initSafeStandardObjects();
			for (Map.Entry<String, Object> e : GLOBALS.entrySet()) {
				bind(scope, e.getKey(), e.getValue());
			}
			for (Map.Entry<String, Object> e : ctx.entrySet()) {
				bind(scope, e.getKey(), e.getValue());
			}
			Function main = (Function) compiled.exec(cx, scope);
			return toJava(main.call(cx, scope, scope, new Object[0]));
		} catch (RhinoException e) {
			throw new ScriptException(e.details() + " (line " + e.lineNumber() + ")", e);
		} finally {
			program.stop();
			exit(cx, outer);
		}
	}

	private static void bind(ScriptableObject scope, String name, Object value) {
		Scriptable owner = scope;
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			owner = (Scriptable) scope.get(name.substring(0, dot), scope);
			name = name.substring(dot + 1);
		}
		ScriptableObject.putProperty(owner, name, toJs(value, scope));
	}

	private static Object toJs(Object value, Scriptable scope) {
		if (value instanceof NativeFunction) {
			NativeFunction fn = (NativeFunction) value;
			return new BaseFunction(scope, ScriptableObject.getFunctionPrototype(scope)) {
				private static final long serialVersionUID = 1L;

				@Override
				public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
					Object[] javaArgs = new Object[args.length];
					for (int i = 0; i < args.length; i++) {
						javaArgs[i] = toJava(args[i]);
					}
					return toJs(fn.call(javaArgs), s);
				}
			};
		}
		return Context.javaToJS(value, scope);
	}

	/** A script value as a Java one: objects as maps, arrays as lists, whole numbers as Integer/Long. */
	public static Object toJava(Object v) {
		if (v instanceof Wrapper) {
			v = ((Wrapper) v).unwrap();
		}
		if (v == null || v instanceof Undefined || v == Scriptable.NOT_FOUND) {
			return null;
		}
		if (v instanceof NativeArray) {
			List<Object> list = new ArrayList<>();
			for (Object o : (NativeArray) v) {
				list.add(toJava(o));
			}
			return list;
		}
		if (v instanceof Scriptable && !(v instanceof Function) && "Object".equals(((Scriptable) v).getClassName())) {
			Map<String, Object> map = new LinkedHashMap<>();
			Scriptable s = (Scriptable) v;
			for (Object id : s.getIds()) {
				map.put(id.toString(), toJava(id instanceof Integer ? s.get((Integer) id, s) : s.get(id.toString(), s)));
			}
			return map;
		}
		if (v instanceof CharSequence) {
			return v.toString();
		}
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d)) {
				return d == (int) d ? Integer.valueOf((int) d) : d == (long) d ? (Object) Long.valueOf((long) d) : v;
			}
		}
		if (v instanceof Scriptable) {
			return Context.toString(v);
		}
		return v;
	}
}
