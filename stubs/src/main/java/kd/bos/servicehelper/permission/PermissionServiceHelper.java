// Stand-in for the host (kd.bos): roles and their users: the users of a role are the setting role.<number> (user ids, a comma list).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Host;

public class PermissionServiceHelper {
	public static List<Long> getUsersByRoleNum(String roleNumber) {
		List<Long> users = new ArrayList<>();
		for (String id : Host.setting("role." + roleNumber, "").split(",")) {
			if (!id.trim().isEmpty()) {
				users.add(Long.valueOf(id.trim()));
			}
		}
		return users;
	}
}
