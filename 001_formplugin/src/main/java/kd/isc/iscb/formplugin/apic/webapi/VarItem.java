/*
 * Holds four strings (name, description, type and label) that are set once in the constructor and
 * then only read, because the class has no setters.
 */
package kd.isc.iscb.formplugin.apic.webapi;

public class VarItem {

    private String name;
    private String desc;
    private String type;
    private String label;

    public VarItem(String name, String desc, String type, String label) {
        this.name = name;
        this.desc = desc;
        this.type = type;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

}
