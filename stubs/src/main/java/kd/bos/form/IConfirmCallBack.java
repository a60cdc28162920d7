// Stand-in for the host (kd.bos): a plug-in that hears the answers to its confirms (AbstractFormPlugin.confirmCallBack).
package kd.bos.form;

public interface IConfirmCallBack {
}
