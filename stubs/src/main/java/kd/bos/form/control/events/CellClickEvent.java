// Stand-in for the host (kd.bos): a click on a cell of an entry grid.
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String fieldKey;
	private final int row;

	public CellClickEvent(Object source, String fieldKey, int row) {
		super(source);
		this.fieldKey = fieldKey;
		this.row = row;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public int getRow() {
		return row;
	}
}
