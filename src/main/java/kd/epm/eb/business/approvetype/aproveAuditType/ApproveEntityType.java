/*
 * Sets up approval relations on the organization (entity) dimension, where one choice can be an
 * entity member or a custom property value. loadTree fills two trees, one of members from the
 * entity view and one of property values, and caches both roots and the disabled-node map. The
 * checked ids and the single showscope range become the one AllocateDetailRecord's entityRangeMap.
 * That map, rebuilt from saved rows by buildAllocatedRecordFromDB or buildDetailRecords, feeds
 * saved rows, grid rows, overlap checks and change detection. updateTreeShowType relies on the
 * roots cached by loadTree, so loadTree has to run first.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;

/**
 * @description: 设置组织审批关系的处理， it's different from other Dimensions ,
 */
public class ApproveEntityType extends ApproveMixType {

    /**
     * Passes the parent view and data model to the mixed-type base; the getModel, getView,
     * getControl and cache helpers used below come from there.
     */
    public ApproveEntityType(IFormView parentView, IDataModel model) {
        super(parentView, model);
    }

    /**
     * Writes one row per entry of the first detail record's range map, so it expects at least one
     * detail record. For example, {101→2, 205→0} adds two rows with entity_range "2" and "0", each
     * with the given audit type and data version.
     */
    @Override
    public void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type) {
        List<AllocateDetailRecord> detailRecords = allocateRecord.getEntityRecords();
        // 如果有范围的变更，也在这里修改
        AllocateDetailRecord detailRecord = detailRecords.get(0);
        Map<Long, Integer> entityRangeMap = detailRecord.getEntityRangeMap();
        entityRangeMap.forEach((key, value) -> {
            DynamicObject newRow = records.addNew();
            newRow.set("entity", key);
            newRow.set("entity_range", value.toString());
            newRow.set("audittype", type);
            newRow.set("dataversion", curDataVersion);
        });
    }

    /**
     * 空间实体无论是否有数据校验，这里都是存在的
     */
    @Override
    public AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter, Map<Long, BasedataPojo> templateBaseInfo) {
        // The record always holds exactly one detail record, built from the checked nodes of both
        // trees; templateBaseInfo is not read.
        AllocateRecord record = new AllocateRecord();
        AllocateDetailRecord detailRecord = new AllocateDetailRecord();
        // The same id set goes into the range map and is also passed to addEntityQFilter together
        // with the caller's qFilter.
        Map<Long, Integer> entityRange = getSelectedEntityRange();
        detailRecord.setEntityRangeMap(entityRange);
        record.addEntityRecord(detailRecord);
        // 空间实体在这里筛选
        addEntityQFilter(entityRange.keySet(), qFilter);
        return record;

    }

    /**
     * Keeps every entity in the single detail record: it reuses the first one or creates it when
     * the list is empty. templateId and toQueryTemplates are not read.
     */
    @Override
    protected void buildDetailRecords(AllocateRecord record, Set<Long> toQueryTemplates, Set<Long> toQueryEntities, QFilter qFilter, Long templateId, Long entityId, String entityRange) {
        List<AllocateDetailRecord> entityRecords = record.getEntityRecords();
        AllocateDetailRecord detailRecord;
        if (entityRecords.size() == 0) {
            detailRecord = new AllocateDetailRecord();
            record.addEntityRecord(detailRecord);
        } else {
            detailRecord = entityRecords.get(0);
        }

        // The map is created lazily as a LinkedHashMap, so entities keep the order in which rows
        // arrive.
        Map<Long, Integer> entityRangeMap = detailRecord.getEntityRangeMap();
        if (entityRangeMap == null) {
            entityRangeMap = new LinkedHashMap<>(16);
            detailRecord.setEntityRangeMap(entityRangeMap);
        }
        // entityRange must be a decimal integer string, or parseInt throws NumberFormatException;
        // "3" stores 3, and a repeated entityId overwrites its earlier range.
        entityRangeMap.put(entityId, Integer.parseInt(entityRange));
        // 说明有数据范围存在，这里没有遇到其他维度添加过滤的情况
        if (qFilter != null) {
            toQueryEntities.add(entityId);
        }
    }

    /**
     * Routes the five entity-specific keys (panel, number, name, range and type columns) through
     * changeVisible with both lists.
     */
    @Override
    protected void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels) {
        changeVisible(unVisiblePanels, visiblePanels, "entity_panel1");
        changeVisible(unVisiblePanels, visiblePanels, "entity_number");
        changeVisible(unVisiblePanels, visiblePanels, "entity_name");
        changeVisible(unVisiblePanels, visiblePanels, "entityrange");
        changeVisible(unVisiblePanels, visiblePanels, "type");
    }

    @Override
    public void loadTree(Long bizModelId) {
        // The supplier yields false when no flag is cached, so the trees are built unless
        // hasLoad_entity was stored as true.
        if (getCache("hasLoad_entity", Boolean.class, () -> false)) {
            return;
        }
        // 获取视图ID
        Long modelId = getModelId();
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        // The view id of the entity dimension under this business model is written to the "view"
        // field; the member lookups below all use this view.
        Long viewId = BusinessModelServiceHelper.getInstance().getViewId(bizModelId, dimNumber, modelId);
        getModel().setValue("view", viewId);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        // The view's root member becomes the text and data of the synthetic root, whose children
        // form the whole tree.
        Member rootMember = dimension.getMember(viewId, dimNumber);
        String showType = (String) getValue("showtype", null);
        // 记录禁用树节点
        Map<String, List<String>> disableNodeMap = new HashMap<>(16);
        // 这里只有一棵树，所以添加根节点没有问题，添加一层根节点，表示全部
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setParentid("");
        root.setText(getShowValue(rootMember, showType));
        root.setDisabled(true);
        root.setCheckable(false);
        Map<String, String> dataMap_root = new HashMap<>(16);
        dataMap_root.put("name", rootMember.getName());
        dataMap_root.put("number", rootMember.getNumber());
        // 节点数据存放name（显示）和number（标识）
        root.setData(dataMap_root);
        // The synthetic roots "0" of both trees stand for all and are disabled and not checkable, so
        // they never appear among the checked ids parsed as Long in getSelectedEntityRange.
        disableNodeMap.put("member_tree", Collections.singletonList("0"));
        // Counts every member node under the synthetic root, which itself is not counted. For
        // example, a leaf child A plus a child B with two leaf children gives 1 + 3 = 4.
        int count = 0;
        // -----------下面为添加成员结点  ---------------
        List<TreeNode> childNodes = new ArrayList<>(16);
        List<Member> children = rootMember.getChildren(true);
        for (Member child : children) {
            count += buildMemberTreeNodes(childNodes, child, showType, "0");
        }
        // An empty view leaves the root with no children set instead of an empty list.
        if (childNodes.size() != 0) {
            root.setChildren(childNodes);
        }
        TreeView memberTree = getControl("member_tree");
        memberTree.deleteAllNodes();
        memberTree.addNode(root);
        memberTree.expand("0");
        // The root is cached so updateTreeShowType can later rebuild this tree with new texts.
        putCache("member_tree", root);
        // count keeps growing with property values below, so the member total is kept here for the
        // later subtraction.
        int memberCount = count;
        putCache("label_entity_all_member", memberCount);
        // -----------下面为添加自定义维度成员的项  ---------------
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        TreeNode propRoot = new TreeNode();
        propRoot.setId("0");
        propRoot.setParentid("");
        propRoot.setText(ResManager.loadKDString("全部", "", ""));
        propRoot.setDisabled(true);
        propRoot.setCheckable(false);
        // 我们再添加实体用于禁用的逻辑不去掉了
        List<String> disableNodes = disableNodeMap.computeIfAbsent("custom_tree", k -> new ArrayList<>(16));
        disableNodes.add("0");

        List<TreeNode> propertyChildren = new ArrayList<>(16);
        List<CustomProperty> properties = memberPropCache.getPropertiesByDim(dimNumber);
        // Groups all cached property values by their property id so each property node can attach
        // its own values. Values of properties outside the entity dimension are grouped but never
        // shown.
        Map<Long, List<CustomPropertyValue>> propertyRelateMap = new HashMap<>(16);
        Map<Long, CustomPropertyValue> propertyValuesMap = memberPropCache.getPropertyValues();
        for (CustomPropertyValue propertyValue : propertyValuesMap.values()) {
            Long propertyId = propertyValue.getProp().getId();
            List<CustomPropertyValue> customPropertyValues = propertyRelateMap.computeIfAbsent(propertyId, k -> new ArrayList<>(16));
            customPropertyValues.add(propertyValue);
        }
        for (CustomProperty property : properties) {
            TreeNode propertyNode = new TreeNode();
            // Property ids and value ids are used directly as node ids, and value ids are later
            // parsed as Long by getSelectedEntityRange.
            String  propertyId= property.getId().toString();
            propertyNode.setId(propertyId);
            propertyNode.setParentid("0");
            propertyNode.setText(getShowValue(property, showType));
            propertyNode.setDisabled(true);
            propertyNode.setCheckable(false);
            Map<String, String> dataMap = new HashMap<>(16);
            dataMap.put("name", property.getName());
            dataMap.put("number", property.getNumber());
            propertyNode.setData(dataMap);
            disableNodes.add(propertyId);
            propertyChildren.add(propertyNode);

            List<CustomPropertyValue> propertyValues = propertyRelateMap.get(property.getId());
            // A property without values stays as a disabled node with no children.
            if (propertyValues == null || propertyValues.size() == 0) {
                continue;
            }
            List<TreeNode> valueChildren = new ArrayList<>(16);
            for (CustomPropertyValue propertyValue : propertyValues) {
                TreeNode valueNode = new TreeNode();
                valueNode.setId(propertyValue.getId().toString());
                valueNode.setParentid(propertyId);
                valueNode.setText(getShowValue(propertyValue,showType));
                Map<String, String> dataMap_value = new HashMap<>(16);
                dataMap_value.put("name", propertyValue.getName());
                dataMap_value.put("number", propertyValue.getNumber());
                valueNode.setData(dataMap_value);
                valueChildren.add(valueNode);
                // After this loop count equals member nodes plus value nodes.
                count++;
            }
            propertyNode.setChildren(valueChildren);
        }

        propRoot.setChildren(propertyChildren);
        TreeView propTree = getControl("custom_tree");
        propTree.deleteAllNodes();
        propTree.addNode(propRoot);
        propTree.expand("0");

        // 记录禁用节点，右侧树默认禁用，只有1层
        putCache("disableNodes", disableNodeMap);
        // 将原始展示的内容缓存起来
        putCache("custom_tree", propRoot);

        // Stores the value-node total, e.g. 4 members and 3 values give count 7 and 7 - 4 = 3
        // here.
        putCache("label_entity_all_custom", count - memberCount);
        // 设置所有关注实体数量, 关注数量为0, 用于表示新打开的窗口
        updateLabelValue("label_entity_all", count);
        updateLabelValue("label_entity_focus", 0);
        updateLabelValue("label_entity_all1", count);
        updateLabelValue("label_entity_focus1", 0);
    }




    /**
     * 由数据库记录构建已分配记录
     *
     * @param templateId          实体维度不管这个
     * @param entityId            这里就是组织的ID
     * @param range               范围
     */
    @Override
    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord, long pkId, long templateId, long entityId, String range, String name, long dataVersion) {

        // Rows with the same pkId share one detail record. The first such row creates it,
        // registers it in both recordMap and allocateRecord, and sets its id, name and version;
        // later rows only add ranges.
        AllocateDetailRecord detailRecord = recordMap.get(pkId);
        if (detailRecord == null) {
            detailRecord = new AllocateDetailRecord();
            recordMap.put(pkId, detailRecord);
            allocateRecord.addEntityRecord(detailRecord);
            detailRecord.setRecordId(pkId);
            detailRecord.setRecordName(name);
            detailRecord.setRecordVersion(dataVersion);
        }
        Map<Long, Integer> entityRangeMap = detailRecord.getEntityRangeMap();
        // Unlike buildDetailRecords, this map is a HashMap, so no row order is kept.
        if (entityRangeMap == null) {
            entityRangeMap = new HashMap<>(16);
            detailRecord.setEntityRangeMap(entityRangeMap);
        }
        // range must parse as an integer; a repeated entityId under the same pkId overwrites the
        // earlier range.
        entityRangeMap.put(entityId, Integer.parseInt(range));
    }

    /**
     * 按显示类型刷新成员树和自定义属性树的节点文本
     */
    @Override
    public void updateTreeShowType(String showType) {
        // Both trees must already be cached by loadTree, since each rebuild starts from the cached
        // root.
        updateTreeViewShowType("member_tree", showType);
        updateTreeViewShowType("custom_tree", showType);
    }

    /**
     * @param toAllocateRecord 这里一定有组织关系
     */
    @Override
    public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord, Map<Long, BasedataPojo> templateBaseInfo, Long viewId) {
        // Only the first detail record is turned into grid rows; nothing is added when the record
        // has none.
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        List<AllocateDetailRecord> entityRecords = toAllocateRecord.getEntityRecords();
        if (entityRecords.size() != 0) {
            AllocateDetailRecord allocateDetailRecord = entityRecords.get(0);
            addEntityRecordsToEntry(allocateDetailRecord, modelCacheHelper, memberPropCache, viewId);
        }
    }

    @Override
    protected Long bindTemplateCols(DynamicObject entry, int row) {
        // The entity type binds no template column and returns 0 without touching the entry.
        return 0L;
    }

    /**
     * 检查待分配记录中各组织的成员范围之间是否有重叠，有重叠返回true
     * 不存在自己本身冲突，所以没有检测本身
     */
    @Override
    public boolean checkSelfRecordConflict(AllocateRecord toAllocateRecord, Long viewId) {
        // Expands each id to member ids with getMemberRange, caching each expansion in
        // memberRefsMap. For each unordered pair it removes the other's members from the current
        // list and reports a conflict as soon as the list shrinks. For example, A expanding to
        // [1,2,3] and B to [3,4] leaves [1,2], so 2 ≠ 3 and it returns true. Only the first detail
        // record is checked.
        List<AllocateDetailRecord> entityRecords = toAllocateRecord.getEntityRecords();
        if (entityRecords == null || entityRecords.size() == 0) {
            return false;
        }
        AllocateDetailRecord detailRecord = entityRecords.get(0);
        Map<Long, Integer> entityRangeMap = detailRecord.getEntityRangeMap();
        Map<Long, List<Long>> memberRefsMap = new HashMap<>(16);
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // 做一个便于查询的记录, ID1!ID2 表示ID1已经遍历过ID2
        Set<String> comparedKeys = new HashSet<>(16);
        Map<Long, Integer> entityRangeCopy = new HashMap<>(entityRangeMap);
        for (Map.Entry<Long, Integer> entry : entityRangeCopy.entrySet()) {
            //1. 找到其所有范围，没有范围直接下一个
            Long memberId = entry.getKey();
            Integer range = entry.getValue();
            List<Long> members = memberRefsMap.computeIfAbsent(memberId, k -> getMemberRange(memberId, range, modelCacheHelper, memberPropCache, viewId));
            // 这个范围为空，拿表示无范围
            int baseSize = members.size();
            if (baseSize == 0) {
                continue;
            }
            //2. 找到其他的范围， 全部都算过了，可以直接移除 ,过滤掉自身的即可
            for (Map.Entry<Long, Integer> compareEntry : entityRangeMap.entrySet()) {
                Long compareMemberId = compareEntry.getKey();
                String compareKey = memberId + "!" + compareMemberId;
                if (compareMemberId.equals(memberId)) {
                    continue;
                }
                if (comparedKeys.contains(compareKey)) {
                    continue;
                }

                Integer compareRange = compareEntry.getValue();
                List<Long> compareMembers = memberRefsMap.computeIfAbsent(compareMemberId, k -> getMemberRange(compareMemberId, compareRange, modelCacheHelper, memberPropCache, viewId));
                members.removeAll(compareMembers);
                // baseSize is the size before any removal for this member, so any shrink means the
                // two ranges share at least one member.
                if (members.size() != baseSize) {
                    return true;
                }
                // 这里必须两个都添加，否则后面会漏查
                comparedKeys.add(compareKey);
                comparedKeys.add(compareMemberId + "!" + memberId);
            }
        }

        return false;
    }

    @Override
    public boolean isRecordEmpty(AllocateRecord allocateRecord) {
        // A detail record whose range map is empty still counts as non-empty here.
        return allocateRecord.getEntityRecords().size() == 0;
    }

    @Override
    public boolean checkDetailDataChanged(List<DynamicObject> curVersionRecords, AllocateRecord allocateRecord) {
        // Reports a change when the saved rows and the first detail record's map differ in size,
        // in entities or in ranges. For example, with map {10→1, 20→0}, rows (10,"1") and (20,"2")
        // return true at the second row. At least one detail record is required.
        List<AllocateDetailRecord> entityRecords = allocateRecord.getEntityRecords();
        Map<Long, Integer> entityRangeMap = entityRecords.get(0).getEntityRangeMap();
        if (curVersionRecords.size() != entityRangeMap.size()) {
            return true;
        }
        for (DynamicObject curVersionRecord : curVersionRecords) {
            long entityId = curVersionRecord.getLong("entity.id");
            int range = Integer.parseInt(curVersionRecord.getString("entity_range"));
            Integer rangeIndex = entityRangeMap.get(entityId);
            if (rangeIndex == null) {
                return true;
            }
            // rangeIndex is unboxed to int here, so the comparison is by value, not by Integer
            // identity.
            if (rangeIndex != range) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the id resolves to an entity member in the view, it returns the members given by
     * getMemberSort for that member's number and range. Otherwise it treats the id as a custom
     * property value and returns the entity members carrying that value, ignoring range. Either
     * way the result is a list of member ids.
     */
    private List<Long> getMemberRange(Long entity, Integer range, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, Long viewId) {
        // 其实应该通过视图进行获取的
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        Member member = modelCacheHelper.getMember(dimNumber, viewId, entity);
        List<Member> members;
        if (member == null) {
            // 说明其为自定义维度的成员
            Long dimId = modelCacheHelper.getDimension(dimNumber).getId();
            members = memberPropCache.getMembersByPropValues(dimId, viewId, entity);
        } else {
            // 这里的viewId应该直接从实体组织的成员中进行获取
            members = modelCacheHelper.getMemberSort(dimNumber, viewId, member.getNumber(), range);
        }

        return members.stream().map(BaseCache::getId).collect(Collectors.toList());
    }

    /**
     * 遍历实体组织是快于遍历实体的
     */
    private void addEntityRecordsToEntry(AllocateDetailRecord allocateDetailRecord, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, Long viewId) {
        // Adds one grid row per map entry with range, name, number, a type of "0" for a member or
        // "1" for a property value, and a hidden key.
        Map<Long, Integer> entityRangeMap = allocateDetailRecord.getEntityRangeMap();
        if (entityRangeMap == null) {
            return;
        }

        String dimNumber = SysDimensionEnum.Entity.getNumber();
        for (Map.Entry<Long, Integer> entryRange : entityRangeMap.entrySet()) {
            Long entityId = entryRange.getKey();
            Integer range = entryRange.getValue();
            // The row is created before the id is resolved, so an unknown id throws KDBizException
            // after the row already exists.
            int newEntryRow = getModel().createNewEntryRow("entryentity_allocate");
            getModel().setValue("entityrange", range.toString(), newEntryRow);

            //**** 这个是关键逻辑  ***
            Member member = modelCacheHelper.getMember(dimNumber, viewId, entityId);
            String name, number, type;
            if (member == null) {
                // 不是组织成员时按自定义属性值处理
                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(entityId);
                if (propertyValue == null) {
                    throw new KDBizException(ResManager.loadResFormat("错误的组织id：%s，请联系管理员", "", "", entityId));
                }
                name = propertyValue.getName();
                number = propertyValue.getNumber();
                type = "1";
                // getMemberRange ignores the range for property values, so their range cell is
                // locked.
                getView().setEnable(false, newEntryRow, "entityrange");

            } else {
                name = member.getName();
                number = member.getNumber();
                type = "0";
            }
            // 增加单据体显示
            getModel().setValue("entity_name", name, newEntryRow);
            getModel().setValue("entity_number", number, newEntryRow);
            getModel().setValue("type", type, newEntryRow);

            // 存入隐藏列
            getModel().setValue("allocatesign", "0!" + entityId, newEntryRow);


        }
    }


    /**
     * Rebuilds a tree from its cached root with new node texts. Checked ids are read before
     * deleteAllNodes, because clearing the tree drops its check state. Afterwards only the topmost
     * previously checked nodes are checked again, and the root is expanded.
     */
    private void updateTreeViewShowType(String treeViewKey, String showType) {
        TreeNode memberRoot = getCache(treeViewKey, TreeNode.class);
        TreeView treeView = getControl(treeViewKey);
        // 会包含禁用的，所以后面也不能清除
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        List<TreeNode> toCheckNodes = new ArrayList<>(16);
        updateNodeShowType(toCheckNodes, checkedNodeIds, memberRoot, showType, true);
        treeView.deleteAllNodes();
        treeView.addNode(memberRoot);
        treeView.checkNodes(toCheckNodes);
        treeView.expand("0");
    }

    /**
     * 刷新节点显示文本，并收集需要重新勾选的最上层节点
     *
     * @param toCheckNodes   需要重新勾选的节点
     * @param checkedNodeIds 原来勾选的节点ID
     */

    private void updateNodeShowType(List<TreeNode> toCheckNodes, List<String> checkedNodeIds, TreeNode node, String showType, Boolean needCheck) {
        // Text comes from the node's name/number data map. Once a node is collected, needCheck is
        // false for its whole subtree, so only the topmost checked nodes are gathered. For
        // example, checked ids [A, A1, B] with A1 under A collect [A, B].
        Object data = node.getData();
        node.setText(getShowValue(data, showType));
        if (needCheck && checkedNodeIds.contains(node.getId())) {
            // 只添加最上层的点
            toCheckNodes.add(node);
            needCheck = false;
        }
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                updateNodeShowType(toCheckNodes, checkedNodeIds, child, showType, needCheck);
            }
        }
    }


    /**
     * Merges the checked ids of both trees into one map and gives every id the same showscope
     * range. For example, with showscope 2, a checked member "101" and a checked value "9001" give
     * {101→2, 9001→2}; an id checked in both trees keeps a single entry.
     */
    private Map<Long, Integer> getSelectedEntityRange() {
        // 实体没有外部传参的问题了
        Map<Long, Integer> entityRange = new HashMap<>(16);
        // 获取左侧选择的成员
        TreeView memberTree = getControl("member_tree");
        List<String> checkedMemberIds = memberTree.getTreeState().getCheckedNodeIds();
        // 获取右侧选择的成员
        TreeView customTree = getControl("custom_tree");
        List<String> checkedCustomIds = customTree.getTreeState().getCheckedNodeIds();
        // 只有一个范围的选择  firstRange
        int showScope = Integer.parseInt(getValue("showscope", null).toString());
        checkedMemberIds.forEach(e -> entityRange.put(Long.parseLong(e), showScope));
        checkedCustomIds.forEach(e -> entityRange.put(Long.parseLong(e), showScope));
        return entityRange;
    }

    /**
     * Appends a node for child under parentId, recurses into non-leaf members, and returns the
     * number of nodes in this subtree including itself. A leaf returns 1 and gets no children
     * list.
     */
    protected int buildMemberTreeNodes(List<TreeNode> childNodes, Member child, String showType, String parentId) {
        // 构建当前结点
        TreeNode node = new TreeNode();
        String memberId = child.getId().toString();
        node.setId(memberId);
        node.setParentid(parentId);
        // 设置显示的内容
        node.setText(getShowValue(child, showType));
        Map<String, String> dataMap = new HashMap<>(16);
        dataMap.put("name", child.getName());
        dataMap.put("number", child.getNumber());
        node.setData(dataMap);
        childNodes.add(node);
        int count = 1;
        // 子节点添加
        if (child.isLeaf()) {
            return count;
        }

        List<TreeNode> memberChildren = new ArrayList<>(16);
        List<Member> children = child.getChildren(true);
        for (Member member : children) {
            count += buildMemberTreeNodes(memberChildren, member, showType, memberId);
        }
        node.setChildren(memberChildren);
        return count;
    }
}
