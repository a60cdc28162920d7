// Stand-in for the host (kd.bos): a form plug-in.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
