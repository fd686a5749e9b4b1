package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * A dimension of a model with its member trees, read from the member tree entity on first use:
 * view 0 is the dimension's own tree, any other view id that view's tree.
 */
public class Dimension extends BaseCache {

    private final Long modelId;
    private final String memberTreeModel;
    /** view id -> member id -> member, in saved order */
    private Map<Long, Map<Long, Member>> viewMembers;

    public Dimension(Long id, String number, String name, Long modelId, String memberTreeModel) {
        super(id, number, name);
        this.modelId = modelId;
        this.memberTreeModel = memberTreeModel;
    }

    /**
     * The member with this number in the tree of the view (0 or null: the dimension's own).
     */
    public Member getMember(Long viewId, String memberNumber) {
        // This is a linear scan in saved order, so with duplicate numbers in one view the first
        // saved member wins. Members with a null number never match.
        for (Member member : getViewMembers(viewId).values()) {
            if (member.getNumber() != null && member.getNumber().equals(memberNumber)) {
                return member;
            }
        }
        return null;
    }

    /**
     * The member with this id in the tree of the view (0 or null: the dimension's own).
     */
    public Member getMemberById(Long viewId, Long memberId) {
        return getViewMembers(viewId).get(memberId);
    }

    /**
     * The member with this id in any tree of the dimension.
     */
    public Member getMemberById(Long memberId) {
        // If one id appears in more than one view, the first view searched wins, and HashMap
        // iteration order is not defined.
        for (Map<Long, Member> members : load().values()) {
            Member member = members.get(memberId);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    /**
     * The members that the range of the member with this number covers in the view's tree; empty
     * when there is no such member or range.
     */
    public List<Member> getMemberSort(Long viewId, String memberNumber, Integer range) {
        Member member = getMember(viewId, memberNumber);
        // An index that RangeEnum does not know gives null, so an unknown range yields an empty
        // list rather than an error.
        RangeEnum rangeEnum = range == null ? null : RangeEnum.getRangeByIndex(range);
        if (member == null || rangeEnum == null) {
            return new ArrayList<>(0);
        }
        List<Member> members = new ArrayList<>(16);
        switch (rangeEnum) {
            case ONLY:
                members.add(member);
                break;
            case CHILDREN:
                // These are direct children only; the flag does not change what getChildren
                // returns.
                members.addAll(member.getChildren(true));
                break;
            case CHILDREN_AND_SELF:
                members.add(member);
                members.addAll(member.getChildren(true));
                break;
            case DESCENDANTS:
                // Descendants come depth first, each parent before its children.
                members.addAll(member.getDescendants());
                break;
            case DESCENDANTS_AND_SELF:
                members.add(member);
                members.addAll(member.getDescendants());
                break;
            // Every current RangeEnum value is handled above. A new value would reach here and
            // return an empty list.
            default:
        }
        return members;
    }

    private Map<Long, Member> getViewMembers(Long viewId) {
        // A null view id means view 0, the dimension's own tree. A view with no rows gives an
        // empty, unmodifiable map.
        Map<Long, Member> members = load().get(viewId == null ? 0L : viewId);
        return members == null ? Collections.emptyMap() : members;
    }

    private Map<Long, Map<Long, Member>> load() {
        // Rows are read once per Dimension object, so later changes in the store are not seen by
        // this instance.
        if (viewMembers != null) {
            return viewMembers;
        }
        viewMembers = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", getId());
        for (DynamicObject row : QueryServiceHelper.query(memberTreeModel, "id, number, name, parent, view", new QFilter[]{qFilter})) {
            Member member = new Member(row.getLong("id"), row.getString("number"), row.getString("name"), row.getLong("parent"));
            // LinkedHashMap keeps the query's row order, which becomes the children's order below.
            viewMembers.computeIfAbsent(row.getLong("view"), k -> new LinkedHashMap<>(16)).put(member.getId(), member);
        }
        // Parents are linked only after all rows are read, so a child read before its parent still
        // gets attached. The parent is looked up in the same view only; a member whose parent is
        // absent there stays a root.
        for (Map<Long, Member> members : viewMembers.values()) {
            for (Member member : members.values()) {
                Member parent = members.get(member.getParentId());
                if (parent != null) {
                    parent.addChild(member);
                }
            }
        }
        return viewMembers;
    }
}
