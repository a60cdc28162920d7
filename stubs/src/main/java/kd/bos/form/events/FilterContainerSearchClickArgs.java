// Stand-in for the host (kd.bos): fired on list plug-ins when the user searches in the filter panel.
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
}
