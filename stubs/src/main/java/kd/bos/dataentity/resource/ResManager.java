// Stand-in for the host (kd.bos): localized texts; the stand-in returns the given text, formatted when args are given.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
