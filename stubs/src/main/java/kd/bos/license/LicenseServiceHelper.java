// Stand-in for the host (kd.bos): the licence service. It is not to be had here, so it grants nothing:
// no tenant holds a licence, and every check against it finds none.
package kd.bos.license;

import java.util.Date;

public class LicenseServiceHelper {
	/** The end of the tenant's licence for the product; null: none granted. */
	public static Date getValidTo(String tenantId, String productNo) {
		return null;
	}
}
