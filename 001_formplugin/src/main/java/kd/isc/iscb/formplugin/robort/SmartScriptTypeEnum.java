/*
 * Maps each script type to a prompt number and lazily looks up the id of the gai_prompt record
 * with that number, caching it on the enum constant.
 */
package kd.isc.iscb.formplugin.robort;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public enum SmartScriptTypeEnum {
	DataCopyTransScriptEX("ISCB_DataCopyTransScriptEX");//数据迁移脚本
	
	private String number;
	private Long id;
	private SmartScriptTypeEnum(String number) {
		this.number = number;
		// Long.MIN_VALUE marks the prompt id as not loaded yet
		this.id = Long.MIN_VALUE;
	}
	
	public String getNumber() {
		return number;
	}
	
	public long getGaiPromptId() {
		// If no record matches, id stays Long.MIN_VALUE, so the query repeats on the next call and
		// that sentinel is returned.
		if(id == Long.MIN_VALUE) {
			QFilter qFilter = new QFilter("number","=", number);
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("gai_prompt", "id", new QFilter[] {qFilter});
			if(obj != null) {
				id = obj.getLong("id");
			}
		}
		return id;
	}
	
	
}
