// Stand-in for the host (kd.bos): a custom front-end control. What the form sends it is printed.
// As the script editor it also does the front end's part: it keeps what the user typed (runner
// action `type editor.FIELD VALUE`: script, pwd, links, source) and answers the form's requests
// for the script with a custom event, texts encoded as the editor sends them (Base64 of UTF-8);
// in a service-flow script node (env sf_script_node) the editor sends the script text alone.
// Told that a debugging run is due (debug_running), it hands the script back as a request of its
// own (Host.request), which may stop at breakpoints while the user goes on.
package kd.bos.ext.form.control;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {
	private final Map<String, Object> input = new HashMap<>();

	@SuppressWarnings("unchecked")
	public void setData(Object data) {
		Host.print("data " + getKey() + ": " + JSON.toJSONString(data instanceof Map ? new TreeMap<>((Map<String, Object>) data) : data));
		if (!(data instanceof Map)) {
			return;
		}
		Map<String, Object> d = (Map<String, Object>) data;
		String cmd = String.valueOf(d.get("cmd"));
		if ("init".equals(cmd) || "set_script_data".equals(cmd)) {
			input.put("script", d.get("script"));
			input.putIfAbsent("env", d.get("env"));
		} else if ("return_select_link".equals(cmd)) {
			Map<String, Object> info = (Map<String, Object>) d.get("info");
			Map<String, Object> link = new HashMap<>(info);
			link.put("alias", info.get("number"));
			((List<Object>) input.computeIfAbsent("links", k -> new ArrayList<>())).add(link);
		} else if (cmd.startsWith("get_script_data") && "sf_script_node".equals(input.get("env"))) {
			send("return_script_data", (String) input.get("script"));
		} else if (cmd.startsWith("get_script_data") || "debug_running".equals(cmd)) {
			Map<String, Object> reply = new HashMap<>();
			reply.put("script", encode(input.get("script")));
			reply.put("pwd", encode(input.get("pwd")));
			reply.put("links", input.get("links"));
			reply.put("source", input.get("source"));
			reply.put("download", cmd.endsWith("_dl"));
			String args = JSON.toJSONString(reply);
			if ("debug_running".equals(cmd)) {
				Host.request(() -> send("return_script_data", args));
			} else {
				send("return_script_data", args);
			}
		} else if ("only_get_script_data".equals(cmd)) {
			send("only_return_script_data", encode(input.get("script")));
		}
	}

	/** What the user typed into the control; a password is checked with the form at once. */
	public void input(String field, String value) {
		input.put(field, "links".equals(field) || "source".equals(field) ? JSON.parse(value) : value);
		if ("pwd".equals(field)) {
			send("validate_pwd", encode(value));
		}
	}

	private void send(String event, String args) {
		CustomEventArgs e = new CustomEventArgs(this, getKey(), event, args);
		((FormView) getView()).fire(plugin -> plugin.customEvent(e));
	}

	private static String encode(Object text) {
		return text == null ? null : Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8));
	}
}
