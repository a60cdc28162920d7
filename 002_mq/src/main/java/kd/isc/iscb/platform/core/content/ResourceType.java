/*
 * Lists integration entity codes as enum constants. ContentSearchJobFactory walks values() in
 * declaration order and loads name() as the entity, so each constant must match an entity code
 * exactly.
 */
package kd.isc.iscb.platform.core.content;

/**
 * 集成平台的资源类型，名称即资源的实体编码。内容检索在其中元数据里有的实体上进行。
 */
public enum ResourceType {
	isc_data_copy, isc_data_copy_trigger, isc_service_flow, iscx_resource, iscx_data_flow_trigger, isc_connection_type,
	isc_database_link, isc_data_source, isc_value_conver_rule, isc_metadata_schema, isc_custom_function,
	isc_apic_by_meta_schema, isc_apic_by_dc_schema, isc_apic_by_dc_trigger, isc_apic_by_vc, isc_apic_by_sf, isc_apic_webapi,
	isc_apic_for_external_api, isc_apic_script, isc_apic_mservice, isc_mq_subscriber, isc_mq_publisher, isc_mq_bill_data_pub,
	isc_mq_bill_data_sub, isc_call_api_by_evt, isc_call_api_by_timer, isc_call_api_by_mq, isc_data_comp
}
