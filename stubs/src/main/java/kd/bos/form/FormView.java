// Stand-in for the host platform: a plain form view held in memory.
package kd.bos.form;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * A view with a page cache, a show parameter, a parent view, controls by key and a data model.
 * Visibility and enabled state are recorded so that they can be read back.
 */
public class FormView implements IFormView {

    private final IDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>(16);
    private final Map<String, Boolean> visible = new HashMap<>(16);
    private final Set<String> disabledCells = new HashSet<>(16);
    private FormShowParameter formShowParameter = new FormShowParameter();
    private IFormView parentView;

    public FormView(IDataModel model) {
        this.model = model;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    /**
     * The control added under the key, or null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /**
     * True unless the key was last set invisible.
     */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            if (Boolean.FALSE.equals(enable)) {
                disabledCells.add(key + "#" + row);
            } else {
                disabledCells.remove(key + "#" + row);
            }
        }
    }

    /**
     * True unless the field of that row was last disabled.
     */
    public boolean isEnable(String key, int row) {
        return !disabledCells.contains(key + "#" + row);
    }

    public IDataModel getModel() {
        return model;
    }
}
