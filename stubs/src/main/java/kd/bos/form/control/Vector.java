// Stand-in for the host (kd.bos): an icon control that can be clicked.
package kd.bos.form.control;

public class Vector extends Control {
}
