// Stand-in for the host (kd.bos): a button.
package kd.bos.form.control;

public class Button extends Control {
}
