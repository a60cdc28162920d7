package kd.isc.iscb.formplugin.sf;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 服务流程的表单插件（此处只有资源别名的生成）。
 */
public class ServiceFlowFormPlugin extends AbstractFormPlugin {
	/** A random variable name: a letter, then letters and digits. */
	public static String getRandVarName() {
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder("v_");
		for (int i = 0; i < 8; i++) {
			sb.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
		}
		return sb.toString();
	}
}
