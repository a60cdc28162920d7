// Stand-in for the host (kd.bos): opens a bill form, for one record when a pk is set.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
	private Object pkId;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	/** The bill's status, as the form's status. */
	public BillOperationStatus getBillStatus() {
		return BillOperationStatus.valueOf(getStatus().name());
	}
}
