// Stand-in for the host (kd.bos): the edit control of a text field (a click on its button is a click on it).
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
