// Stand-in for the host's AI app (cloud "ai", app "gai"): its prompt service, which runs a prompt record
// (gai_prompt) on the large language model it names. No model can be had here and none is computed: the
// answer echoes what the model would be given (the prompt with its variables filled, the turn, the earlier
// turns kept for the session up to the prompt's remembercount, the user's input) in the reply shape of the
// service {errCode: "0", errMsg, data: {llmValue}}. A prompt that is missing or not enabled is an error
// (errCode 404), and so is every call while the setting ai.gai.error holds a message (errCode 500).
// Not a server: the host's service dispatcher calls it in this process (host.properties names it).
package replacement.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class GaiPromptService {
	private static final Map<String, List<String>> SESSIONS = new HashMap<>();

	public Map<String, Object> syncCall(long promptId, String input, Map<String, String> vars) {
		return call(promptId, input, vars, new ArrayList<>());
	}

	/** The same in a chat: the session's earlier turns go with the input, and a turn answered is kept. */
	public Map<String, Object> syncCallUseHistoryMsg(String sessionId, long promptId, String input, Map<String, String> vars) {
		synchronized (SESSIONS) {
			return call(promptId, input, vars, SESSIONS.computeIfAbsent(sessionId, k -> new ArrayList<>()));
		}
	}

	private static Map<String, Object> call(long promptId, String input, Map<String, String> vars, List<String> history) {
		Map<String, Object> reply = new HashMap<>();
		DynamicObject prompt = Host.store().loadSingle("gai_prompt", promptId);
		String error = Host.setting("ai.gai.error", null);
		if (error != null || prompt == null || !"1".equals(prompt.getString("enable"))) {
			reply.put("errCode", error != null ? "500" : "404");
			reply.put("errMsg", error != null ? error : "提示词不存在或未启用：" + promptId);
			return reply;
		}
		String text = prompt.getString("prompt");
		for (DynamicObject v : prompt.getDynamicObjectCollection("var_configs")) {
			text = text.replace("${" + v.getString("var") + "}", String.valueOf(vars.get(v.getString("var"))));
		}
		List<String> earlier = history.subList(Math.max(0, history.size() - prompt.getInt("remembercount")), history.size());
		String answer = "[" + prompt.getString("number") + " · " + prompt.getString("language_model") + " · 第" + (history.size() + 1) + "轮"
				+ (earlier.isEmpty() ? "" : "，上文：" + String.join("；", earlier)) + "] " + input + "\n" + text;
		history.add(input);
		reply.put("errCode", "0");
		reply.put("errMsg", "");
		reply.put("data", Map.of("llmValue", answer));
		return reply;
	}
}
