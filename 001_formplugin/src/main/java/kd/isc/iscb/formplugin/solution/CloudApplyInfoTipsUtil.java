package kd.isc.iscb.formplugin.solution;

import kd.bos.dataentity.resource.ResManager;

/**
 * 集成云访问失败时给用户的提示。
 */
public class CloudApplyInfoTipsUtil {
	/**
	 * The message as the user reads it: a request the cloud refused for want of this data centre's app
	 * info (HTTP 401 or 403) becomes the prompt to apply for it; any other message stays.
	 */
	public static String replaceCloudMessagePrompt(String message) {
		if (message != null && (message.contains("HTTP 401") || message.contains("HTTP 403"))) {
			return ResManager.loadKDString("集成云拒绝了请求：当前数据中心未申请集成云应用信息或已失效，请先申请。", "CloudApplyInfoTipsUtil_0", "isc-iscb-platform-formplugin");
		}
		return message;
	}
}
