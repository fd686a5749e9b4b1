// Stand-in for the host platform: a form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * A shown form: its parent, page cache, show parameter, controls and data model.
 */
public interface IFormView {

    IFormView getParentView();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    IDataModel getModel();
}
