// Stand-in for the host platform: a label control.
package kd.bos.form.control;

/**
 * A control showing a text.
 */
public class Label extends Control {

    private String text;

    public Label(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
