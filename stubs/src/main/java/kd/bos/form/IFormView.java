// Stand-in for the host platform: a form view.
package kd.bos.form;

import kd.bos.form.control.Control;

/**
 * A shown form: its parent, page cache, show parameter and controls.
 */
public interface IFormView {

    IFormView getParentView();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, int row, String... keys);
}
