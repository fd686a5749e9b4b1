package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * An audit type of the approval type page. It holds the page's view and data model and offers
 * the helpers that the types share; each method that a type overrides does nothing here.
 */
public class ApproveBaseType {

    /** Panels and entry columns that some audit type shows. */
    private static final List<String> PANEL_KEYS = Arrays.asList("temp_panel", "entity_panel1", "entity_panel2", "showwaypanel",
            "tempnumber", "tempname", "entity_name", "entity_number", "entityrange", "type");

    /**
     * Both are set once per type object, and every helper below reads them through getView and
     * getModel.
     */
    private final IFormView view;
    private final IDataModel model;

    public ApproveBaseType(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    /**
     * Builds the allocation that the grid rows of entryentity_allocate hold (template and member
     * from the mark allocatesign, "templateId!entityId", the range from entityrange), and narrows
     * the filter, when one is given, to allocations sharing their templates and members.
     */
    public AllocateRecord buildRecordFromEntry(List<DynamicObject> entryRows, QFilter qFilter) {
        AllocateRecord record = new AllocateRecord();
        Set<Long> toQueryTemplates = new HashSet<>(16);
        Set<Long> toQueryEntities = new HashSet<>(16);
        for (DynamicObject row : entryRows) {
            // The mark must read "templateId!entityId". Without a "!" it throws
            // ArrayIndexOutOfBoundsException, and a part that is not a number throws
            // NumberFormatException.
            String[] sign = row.getString("allocatesign").split("!");
            // The base buildDetailRecords does nothing. With this class itself, the record stays
            // empty and the filter is left unchanged.
            buildDetailRecords(record, toQueryTemplates, toQueryEntities, qFilter, Long.valueOf(sign[0]),
                    Long.valueOf(sign[1]), row.getString("entityrange"));
        }
        // A null filter means only the record is built. An empty set adds no condition, so an "in"
        // with no values is never added.
        if (qFilter != null) {
            if (!toQueryTemplates.isEmpty()) {
                addTemplateQFilter(qFilter, toQueryTemplates);
            }
            if (!toQueryEntities.isEmpty()) {
                addEntityQFilter(toQueryEntities, qFilter);
            }
        }
        return record;
    }

    /**
     * Shows the panels and columns of this type and hides the other keys of PANEL_KEYS.
     */
    public void showPanels() {
        // Works on a copy so that PANEL_KEYS never changes. setPanelVisible moves keys from this
        // copy to visiblePanels, for example through changeVisible.
        List<String> unVisiblePanels = new ArrayList<>(PANEL_KEYS);
        List<String> visiblePanels = new ArrayList<>(16);
        setPanelVisible(unVisiblePanels, visiblePanels);
        // Skips the view call when there is nothing to hide or show.
        if (!unVisiblePanels.isEmpty()) {
            getView().setVisible(false, unVisiblePanels.toArray(new String[0]));
        }
        if (!visiblePanels.isEmpty()) {
            getView().setVisible(true, visiblePanels.toArray(new String[0]));
        }
    }

    public void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type) {
    }

    public AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter, Map<Long, BasedataPojo> templateBaseInfo) {
        return new AllocateRecord();
    }

    protected void buildDetailRecords(AllocateRecord record, Set<Long> toQueryTemplates, Set<Long> toQueryEntities,
        QFilter qFilter, Long templateId, Long entityId, String entityRange) {
    }

    protected void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels) {
    }

    public void loadTree(Long bizModelId) {
    }

    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord, long pkId,
        long templateId, long entityId, String range, String name, long dataVersion) {
    }

    public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord, Map<Long, BasedataPojo> templateBaseInfo, Long viewId) {
    }

    public void bindAllocateRecord(List<DynamicObject> entryEntity, Long modelId) {
    }

    /**
     * By default every record counts as empty, and the two checks below report no change and no
     * conflict.
     */
    public boolean isRecordEmpty(AllocateRecord allocateRecord) {
        return true;
    }

    public boolean checkDetailDataChanged(List<DynamicObject> curVersionRecords, AllocateRecord allocateRecord) {
        return false;
    }

    public void updateTreeShowType(String showType) {
    }

    public boolean checkSelfRecordConflict(AllocateRecord toAllocateRecord, Long viewId) {
        return false;
    }

    protected IDataModel getModel() {
        return model;
    }

    protected IFormView getView() {
        return view;
    }

    /**
     * The model of the page: its header value "model", held as an object or as an id.
     */
    protected Long getModelId() {
        // Held as an object, the id is read from it. Unset, the id is 0. Any other value must be a
        // Number, or the cast throws ClassCastException.
        Object value = getModel().getValue("model");
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    /**
     * A header value of the page, or the default when it is unset.
     */
    protected Object getValue(String key, Object defaultValue) {
        Object value = getModel().getValue(key);
        // Only null is replaced. An empty string or a zero is returned as it is.
        return value == null ? defaultValue : value;
    }

    protected <T extends Control> T getControl(String key) {
        return getView().getControl(key);
    }

    protected <T> T getCache(String key, Class<T> cls) {
        // The page cache holds JSON text. A missing key gives null and is never turned into an
        // empty object.
        String json = getView().getPageCache().get(key);
        return json == null ? null : SerializationUtils.fromJsonString(json, cls);
    }

    protected <T> T getCache(String key, Class<T> cls, Supplier<T> defaultValue) {
        // The supplier runs only when nothing is cached, and its result is not written back to the
        // cache.
        T value = getCache(key, cls);
        return value == null ? defaultValue.get() : value;
    }

    protected void putCache(String key, Object value) {
        // Stored as JSON, so it can be read back with getCache and the same class.
        getView().getPageCache().put(key, SerializationUtils.toJsonString(value));
    }

    protected void updateLabelValue(String labelKey, int value) {
        // The label must exist under this key. The number is shown as plain decimal text.
        Label label = getControl(labelKey);
        label.setText(String.valueOf(value));
    }

    /**
     * Moves the key from the hidden keys to the shown ones.
     */
    protected void changeVisible(List<String> unVisiblePanels, List<String> visiblePanels, String key) {
        // Removes only the first occurrence, and never adds the key twice to the shown list.
        unVisiblePanels.remove(key);
        if (!visiblePanels.contains(key)) {
            visiblePanels.add(key);
        }
    }

    /**
     * Keeps the allocations whose entry rows hold one of the templates.
     */
    protected void addTemplateQFilter(QFilter qFilter, Collection<Long> templates) {
        qFilter.and("entryentity.template", "in", templates);
    }

    /**
     * Keeps the allocations whose entry rows hold one of the members (or property values).
     */
    protected void addEntityQFilter(Set<Long> entityIds, QFilter qFilter) {
        qFilter.and("entryentity.entity", "in", entityIds);
    }

    /**
     * The ticked templates (leaves) of the template tree; their names and numbers are put into
     * templateBaseInfo.
     */
    protected List<Long> getSelectedTemplates(Map<Long, BasedataPojo> templateBaseInfo) {
        List<Long> templates = new ArrayList<>(16);
        TreeView tempTree = getControl("temp_tree");
        // Ticked ids come from the client tree state. The nodes come from the tree cached under
        // temp_tree. With no cached tree, the result is empty and templateBaseInfo is unchanged.
        List<String> checkedNodeIds = tempTree.getTreeState().getCheckedNodeIds();
        TreeNode root = getCache("temp_tree", TreeNode.class);
        if (root != null) {
            collectCheckedLeaves(root, checkedNodeIds, templates, templateBaseInfo);
        }
        return templates;
    }

    @SuppressWarnings("unchecked")
    private void collectCheckedLeaves(TreeNode node, List<String> checkedNodeIds, List<Long> templates, Map<Long, BasedataPojo> templateBaseInfo) {
        List<TreeNode> children = node.getChildren();
        if (children == null || children.isEmpty()) {
            // Only leaves count, so a ticked parent adds nothing by itself. A node with id "0" is
            // never taken. Other ids must parse as a long.
            if (checkedNodeIds.contains(node.getId()) && !"0".equals(node.getId())) {
                Long id = Long.parseLong(node.getId());
                // The node data must be a map. A missing name or number key gives null in the
                // BasedataPojo.
                Map<String, String> data = (Map<String, String>) node.getData();
                templates.add(id);
                // A template found at two leaves appears twice in the list but only once in the
                // map.
                templateBaseInfo.put(id, new BasedataPojo(id, data.get("name"), data.get("number")));
            }
            return;
        }
        // Depth first, so the list follows the order of the tree.
        for (TreeNode child : children) {
            collectCheckedLeaves(child, checkedNodeIds, templates, templateBaseInfo);
        }
    }
}
