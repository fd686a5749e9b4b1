/*
 * Handles the mixed approval assignment mode, where each assignment pairs a template with an
 * organization and an organization range. The form's selected templates and organization rows are
 * combined into such pairs, a query filter is narrowed to them, and they are written to saved
 * entry rows or compared against them. Saved rows are loaded back into the allocated grid, with
 * organization names looked up in the model cache first and the member property cache second. The
 * template tree is built from the model's catalogs and templates, and the organization tree is
 * built by the organization-only mode on the same view and model.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * Every override here reads or writes only the record's mix list, so in this mode the other record
 * lists of an AllocateRecord stay untouched.
 */
public class ApproveMixType extends ApproveBaseType {

    public ApproveMixType(IFormView view, IDataModel model) {
        super(view, model);
    }

    /**
     * Adds one entry row per mix record. The range is stored as text, which is why
     * checkDetailDataChanged parses entity_range back to an int.
     */
    @Override
    public void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type) {
        List<AllocateDetailRecord> detailRecords = allocateRecord.getMixRecords();
        for (AllocateDetailRecord detailRecord : detailRecords) {
            DynamicObject newRow = records.addNew();
            newRow.set("template", detailRecord.getTemplate());
            newRow.set("entity", detailRecord.getEntity());
            newRow.set("entity_range", detailRecord.getRange().toString());
            newRow.set("audittype", type);
            newRow.set("dataversion", curDataVersion);
        }
    }

    /**
     * Builds the cross product of the selected templates and the selected organizations. For
     * example, 2 templates and 3 organization rows give 6 mix records, all with the range taken
     * from each organization's row.
     */
    @Override
    public AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter, Map<Long, BasedataPojo> templateBaseInfo) {

        AllocateRecord record = new AllocateRecord();
        List<Long> templates = getSelectedTemplates(templateBaseInfo); // 获取选中的模板id

        // Keyed by organization id, so two grid rows for the same organization become one pair,
        // and the later row's range wins.
        Map<Long, Integer> entityRange = getSelectedEntityRangeFromEntry(); // 获取选中的组织id及范围
        for (Long template : templates) {
            entityRange.forEach((key, value) -> {
                AllocateDetailRecord detailRecord = new AllocateDetailRecord();
                detailRecord.setEntity(key);
                detailRecord.setRange(value);
                detailRecord.setTemplate(template);
                record.addMixRecord(detailRecord);
            });
        }

        // The filter uses the same template list and organization id set as the records above, so
        // the query and the records cover the same pairs.
        addTemplateQFilter(qFilter, templates);
        addEntityQFilter(entityRange.keySet(), qFilter);
        return record;
    }

    /**
     * The range arrives as text and must be numeric, or parseInt throws NumberFormatException. The
     * ids are also added to the query sets so the caller can look up templates and organizations
     * together.
     */
    @Override
    protected void buildDetailRecords(AllocateRecord record, Set<Long> toQueryTemplates, Set<Long> toQueryEntities,
        QFilter qFilter, Long templateId, Long entityId, String entityRange) {

        AllocateDetailRecord detailRecord = new AllocateDetailRecord();
        detailRecord.setTemplate(templateId);
        detailRecord.setEntity(entityId);
        detailRecord.setRange(Integer.parseInt(entityRange));
        record.addMixRecord(detailRecord);

        toQueryTemplates.add(templateId);
        toQueryEntities.add(entityId);
    }

    /**
     * Passes each of the seven controls this mode uses, panels and grid columns alike, to the
     * inherited changeVisible with both lists.
     */
    @Override
    protected void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels) {
        changeVisible(unVisiblePanels, visiblePanels, "temp_panel");
        changeVisible(unVisiblePanels, visiblePanels, "entity_panel2");
        changeVisible(unVisiblePanels, visiblePanels, "showwaypanel");
        changeVisible(unVisiblePanels, visiblePanels, "tempnumber");
        changeVisible(unVisiblePanels, visiblePanels, "tempname");
        changeVisible(unVisiblePanels, visiblePanels, "entity_name");
        changeVisible(unVisiblePanels, visiblePanels, "entityrange");
    }

    /**
     * Loads the template tree first, then the organization tree.
     */
    @Override
    public void loadTree(Long bizModelId) {

        //初始化模板树
        loadTemplateTree(bizModelId);

        loadOtherTree(bizModelId);
    }

    /**
     * A separate organization-mode instance on the same view and model fills the organization tree
     * in this form.
     */
    protected void loadOtherTree(Long bizModelId) {
        ApproveEntityType approveEntityType = new ApproveEntityType(getView(), getModel());
        approveEntityType.loadTree(bizModelId);
    }

    /**
     * Unlike the records built from the form, these also carry the saved row's id, name and data
     * version.
     */
    @Override
    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord, long pkId,
        long templateId, long entityId, String range, String name, long dataVersion) {
        AllocateDetailRecord detailRecord = new AllocateDetailRecord();
        detailRecord.setRecordId(pkId);
        detailRecord.setRecordName(name);
        detailRecord.setTemplate(templateId);
        detailRecord.setEntity(entityId);
        detailRecord.setRecordVersion(dataVersion);
        detailRecord.setRange(Integer.parseInt(range));
        allocateRecord.addMixRecord(detailRecord);
    }

    /**
     * Adds one allocated-grid row per mix record. templateBaseInfo must contain every template id
     * in the records, because its name and number are read without a null check.
     */
    @Override
    public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord, Map<Long, BasedataPojo> templateBaseInfo, Long viewId) {
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        List<AllocateDetailRecord> mixRecords = toAllocateRecord.getMixRecords();
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        for (AllocateDetailRecord mixRecord : mixRecords) {
            Long template = mixRecord.getTemplate();
            Long entityId = mixRecord.getEntity();
            Integer range = mixRecord.getRange();
            int newEntryRow = getModel().createNewEntryRow("entryentity_allocate");
            BasedataPojo basedataPojo = templateBaseInfo.get(template);
            getModel().setValue("tempname", basedataPojo.getName(), newEntryRow);
            getModel().setValue("tempnumber", basedataPojo.getNumber(), newEntryRow);

            // The name is resolved in three steps: an Entity dimension member in the given view,
            // then a member property value, and if neither exists a KDBizException is raised
            // naming the organization id.
            Member member = modelCacheHelper.getMember(dimNumber, viewId, entityId);
            String name;
            if (member == null) {
                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(entityId);
                if (propertyValue == null) {
                    throw new KDBizException(ResManager.loadResFormat("错误的组织id：%s，请联系管理员", "", "", entityId));
                } else {
                    name = propertyValue.getName();
                }
            } else {
                name = member.getName();
            }
            getModel().setValue("entity_name", name, newEntryRow);
            // The range is written as text to match the entity_range column. The sign written next
            // joins both ids with "!", so template 101 with organization 202 gives "101!202".
            getModel().setValue("entityrange", range.toString(), newEntryRow);

            // 防止重复，做一个标记
            getModel().setValue("allocatesign", template + "!" + entityId, newEntryRow);
        }
    }

    /**
     * A null or empty list returns before the grid is cleared, so existing rows stay. Otherwise
     * the allocated grid is emptied and rebuilt with one row per entry.
     */
    @Override
    public void bindAllocateRecord(List<DynamicObject> entryEntity, Long modelId) {
        if (entryEntity == null || entryEntity.size() == 0) {
            return;
        }
        getModel().deleteEntryData("entryentity_allocate");
        for (DynamicObject entry : entryEntity) {
            int row = getModel().createNewEntryRow("entryentity_allocate");
            Long tempId = bindTemplateCols(entry, row);
            Long entityId = bindEntityCols(entry, modelId, row);
            // 防止重复，做一个标记
            getModel().setValue("allocatesign", tempId + "!" + entityId, row);
        }
    }

    /**
     * Only the mix list is checked, since this mode stores nothing elsewhere.
     */
    @Override
    public boolean isRecordEmpty(AllocateRecord allocateRecord) {
        return allocateRecord.getMixRecords().size() == 0;
    }

    /**
     * The data counts as changed when the counts differ or when any saved row has no mix record
     * matching it on organization, template and range all together. For example, saved
     * (organization 5, template 7, range 1) against a mix record (5, 7, 2) returns true.
     */
    @Override
    public boolean checkDetailDataChanged(List<DynamicObject> curVersionRecords, AllocateRecord allocateRecord) {
        List<AllocateDetailRecord> mixRecords = allocateRecord.getMixRecords();
        if (mixRecords.size() != curVersionRecords.size()) {
            return true;
        }
        for (DynamicObject curVersionRecord : curVersionRecords) {
            long entity = curVersionRecord.getLong("entity");
            long template = curVersionRecord.getLong("template");
            // entity_range must hold numeric text, as written by fillAllocateEntry.
            int range = Integer.parseInt(curVersionRecord.getString("entity_range"));
            boolean contain = false;
            for (AllocateDetailRecord mixRecord : mixRecords) {
                if (entity == mixRecord.getEntity() && template == mixRecord.getTemplate() && range == mixRecord.getRange()) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                return true;
            }
        }
        return false;
    }

    /**
     * The entry's template reference must be loaded with number, name and id. Its id is returned
     * for the duplicate sign.
     */
    protected Long bindTemplateCols(DynamicObject entry, int row) {
        DynamicObject template = entry.getDynamicObject("template");
        getModel().setValue("tempnumber", template.getString("number"), row);
        getModel().setValue("tempname", template.getString("name"), row);
        return template.getLong("id");
    }

    /**
     * The type column records where the name came from: "0" for an Entity dimension member and "1"
     * for a member property value. If neither is found, name, number and type are left unset, but
     * the range is still written and the id returned. This lookup passes no view id, unlike
     * addToHasAllocateRecordEntry.
     */
    protected Long bindEntityCols(DynamicObject entry, Long modelId, int row) {
        long entityId = entry.getLong("entity");
        String entityRange = entry.getString("entity_range");
        // 根据组织id获取组织名称
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityId);
        if (member != null) {
            getModel().setValue("entity_name", member.getName(), row);
            getModel().setValue("entity_number", member.getNumber(), row);
            getModel().setValue("type", "0", row);
        } else {
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(entityId);
            if (propertyValue != null) {
                getModel().setValue("entity_name", propertyValue.getName(), row);
                getModel().setValue("entity_number", propertyValue.getNumber(), row);
                getModel().setValue("type", "1", row);
            }
        }
        getModel().setValue("entityrange", entityRange, row);
        return entityId;
    }

    protected void loadTemplateTree(Long bizModelId) {

        // The flag defaults to false when absent from the cache. When it is true, the whole
        // rebuild is skipped.
        Boolean hasLoad = getCache("hasLoad_temp", Boolean.class, ()-> false);
        if (hasLoad) {
            // 如果已经初始化了，则不需要再次加载
            return;
        }

        Long modelId = getModelId();
        // This model filter is reused for the catalog, dataset and template queries.
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection templateCatalogs =
                QueryServiceHelper.query("eb_templatecatalog", "id, number, name, parent, sequence", new QFilter[]{qFilter});

        Map<Long, List<Long>> relateMap = new HashMap<>(16);
        Map<Long, BasedataPojo> catalogInfos = new HashMap<>(16);
        List<Long> topCatalogs = new ArrayList<>(16);
        List<Long> catalogs = new ArrayList<>(16);
        Map<Long, Integer> catalogSeq = new HashMap<>(16);
        long rootCatalog = 0;
        // relateMap maps a parent id to its child catalog ids and, below, to the template ids
        // placed in that catalog. buildTreeNodes tells them apart by which info map holds the id.
        for (DynamicObject templateCatalog : templateCatalogs) {
            long pkId = templateCatalog.getLong("id");
            long parentId = templateCatalog.getLong("parent");
            String number = templateCatalog.getString("number");
            // The catalog with parent 0 and number "root" is left out of the maps. Its id is kept
            // so that its children become the top level.
            if (parentId == 0 && "root".equals(number)) {
                rootCatalog = pkId;
                continue;
            }
            List<Long> childCatalogs = relateMap.computeIfAbsent(parentId, k -> new ArrayList<>(16));
            if (!childCatalogs.contains(pkId)) {
                childCatalogs.add(pkId);
            }
            catalogInfos.put(pkId, new BasedataPojo(pkId, templateCatalog.getString("name"), number));
            catalogs.add(pkId);
            catalogSeq.put(pkId, templateCatalog.getInt("sequence"));
        }

        // Templates are limited to datasets of the given business model, and to status "B" or an
        // empty status.
        QFilter bizModelFilter = new QFilter("businessmodel", "=", bizModelId);
        DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset", "id", new QFilter[]{qFilter, bizModelFilter});
        Set<Long> datasetIds = datasets.stream().map(e-> e.getLong("id")).collect(Collectors.toSet());
        QFilter templateFilter = new QFilter("dataset", "in", datasetIds);
        templateFilter.and("templatestatus", "in", Arrays.asList("B", ""));
        // Results are ordered by number, so templates under each catalog appear in number order.
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id, number, name, templatecatalog, templatestatus",
            new QFilter[]{qFilter, templateFilter}, "number");
        Map<Long, BasedataPojo> templateInfos = new HashMap<>(16);
        templates.forEach(e-> {
            long pkId = e.getLong("id");
            long catalogId = e.getLong("templatecatalog");
            List<Long> containTemplates = relateMap.computeIfAbsent(catalogId, k -> new ArrayList<>(16));
            if (!containTemplates.contains(pkId)) {
                containTemplates.add(pkId);
            }
            templateInfos.put(pkId, new BasedataPojo(pkId, e.getString("name"), e.getString("number")));
        });

        // With no root catalog, topCatalogs stays empty and the tree shows only the top node with
        // a count of 0.
        if (rootCatalog != 0) {
            List<Long> rootRelates = relateMap.get(rootCatalog);
            if (rootRelates != null) {
                topCatalogs.addAll(rootRelates);
            }
        }
        int count = 0;
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setParentid("");
        root.setText(ResManager.loadKDString("全部", "", ""));
        List<TreeNode> children = new ArrayList<>(16);
        // 按序号排列顶级目录
        List<Long> sortedTopCatalogs = catalogs.stream().filter(topCatalogs::contains).sorted((first, second) -> {
            // Entries without a sequence sort first. Every catalog id gets a sequence in the loop
            // above, so in practice the order follows the sequence values.
            Integer seq1 = catalogSeq.get(first);
            Integer seq2 = catalogSeq.get(second);
            if (seq1 == null) {
                if (seq2 == null) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                if (seq2 == null) {
                    return 1;
                } else {
                    return seq1.compareTo(seq2);
                }
            }
        }).collect(Collectors.toList());
        // The root's children can include templates placed directly in the root catalog. These are
        // not in the catalogs list and so are not sorted; moving the sorted catalogs to the end
        // leaves those templates first, followed by the catalogs in sequence order.
        topCatalogs.removeAll(sortedTopCatalogs);
        topCatalogs.addAll(sortedTopCatalogs);
        for (Long catalog : topCatalogs) {
            // count adds up the template leaves found under every top-level node.
            count += buildTreeNodes(children, relateMap, catalogInfos, templateInfos, "0", catalog);
        }
        // A tree with no templates keeps the top node without children.
        if (children.size() != 0) {
            root.setChildren(children);
        }

        // The tree is replaced as a whole, and only the top node is expanded.
        TreeView tempTree = getControl("temp_tree");
        tempTree.deleteAllNodes();
        tempTree.addNode(root);
        tempTree.expand("0");

        // The total label shows the number of template leaves, and the focus label is reset to 0.
        updateLabelValue("label_temp_all", count);
        updateLabelValue("label_temp_focus", 0);

        // The built tree is cached under "temp_tree" for later use by this view.
        putCache("temp_tree", root);
    }

    /**
     * Recursively adds curNodeId under parentId and returns the number of template leaves beneath
     * it. A catalog is added only if it holds at least one template at any depth. For example,
     * catalog A holding catalog B with 2 templates and an empty catalog C shows A and B, omits C,
     * and returns 2. An id found in neither info map adds nothing and returns 0.
     */
    private int buildTreeNodes(List<TreeNode> children, Map<Long, List<Long>> relateMap, Map<Long, BasedataPojo> catalogInfos,
        Map<Long, BasedataPojo> templateInfos, String parentId, Long curNodeId) {
        TreeNode treeNode = new TreeNode();
        BasedataPojo basedataPojo = catalogInfos.get(curNodeId);
        if (basedataPojo != null) {
            treeNode.setId(String.valueOf(curNodeId));
            treeNode.setParentid(parentId);
            treeNode.setText(basedataPojo.getNumber() + " " + basedataPojo.getName());
            treeNode.setLeaf(false);
            Map<String, String> data = new HashMap<>(16);
            data.put("name", basedataPojo.getName());
            data.put("number", basedataPojo.getNumber());
            treeNode.setData(data);
            int count = 0;
            List<TreeNode> children_new = new ArrayList<>(16);
            List<Long> relates = relateMap.get(curNodeId);
            if (relates != null) {
                for (Long relate : relates) {
                    count += buildTreeNodes(children_new, relateMap, catalogInfos, templateInfos, String.valueOf(curNodeId), relate);
                }
            }
            if (count != 0) {
                treeNode.setChildren(children_new);
                children.add(treeNode);
            }
            return count;
        } else {
            basedataPojo = templateInfos.get(curNodeId);
            if (basedataPojo != null) {
                treeNode.setId(String.valueOf(curNodeId));
                treeNode.setParentid(parentId);
                treeNode.setText(basedataPojo.getNumber() + " " + basedataPojo.getName());
                treeNode.setLeaf(true);
                Map<String, String> data = new HashMap<>(16);
                data.put("name", basedataPojo.getName());
                data.put("number", basedataPojo.getNumber());
                treeNode.setData(data);
                children.add(treeNode);
                return 1;
            }
        }
        return 0;
    }

    /**
     * 得到展示的名称或者编码或者两者
     *
     * @param object 成员/属性/属性值
     * @param showType 展示类型, 1-仅编码, 2-仅名称, 3-两者都有
     * @return 展示值
     */
    protected String getShowValue(Object object, String showType) {
        String showValue = "";
        String name = "";
        String number = "";
        if (object instanceof Member) {
            Member member = (Member)object;
            name = member.getName();
            number = member.getNumber();
        } else if (object instanceof CustomProperty) {
            CustomProperty property = (CustomProperty)object;
            name = property.getName();
            number = property.getNumber();
        } else if (object instanceof CustomPropertyValue) {
            CustomPropertyValue propertyValue = (CustomPropertyValue)object;
            name = propertyValue.getName();
            number = propertyValue.getNumber();
        } else if (object instanceof Map) {
            Map<String, String> baseInfo = (Map)object;
            name = baseInfo.getOrDefault("name", "");
            number = baseInfo.getOrDefault("number", "");
        }
        // Any other showType returns an empty string. An unrecognised object type leaves name and
        // number empty, so "3" then yields a single space.
        switch (showType) {
            case "1":
                showValue = number;
                break;
            case "2":
                showValue = name;
                break;
            case "3":
                showValue = number + " " + name;
                break;
            default:
        }
        return showValue;
    }

    /**
     * Reads every row of the organization grid "entryentity"; entity_range must be numeric text.
     * Because the result is a HashMap, its iteration order, and so the order of the records built
     * from it, need not follow the rows.
     */
    private Map<Long, Integer> getSelectedEntityRangeFromEntry() {
        Map<Long, Integer> selectEntityRange = new HashMap<>(16);
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
        for (DynamicObject rowEntry : entity) {
            long entityId = rowEntry.getLong("entity.id");
            int range = Integer.parseInt(rowEntry.getString("entity_range"));
            selectEntityRange.put(entityId, range);
        }
        return selectEntityRange;
    }

}
