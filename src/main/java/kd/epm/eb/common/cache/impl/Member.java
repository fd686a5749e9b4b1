package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * A member of a dimension's tree (or of one view's tree), with its children in saved order.
 */
public class Member extends BaseCache {

    private final Long parentId;
    /**
     * This list is filled only by the cache Dimension's load, in saved row order.
     */
    private final List<Member> children = new ArrayList<>(16);

    public Member(Long id, String number, String name, Long parentId) {
        super(id, number, name);
        this.parentId = parentId;
    }

    public Long getParentId() {
        return parentId;
    }

    /**
     * The direct children in saved order; the flag is taken as callers pass it and does not
     * change the result.
     */
    public List<Member> getChildren(boolean flag) {
        // This returns the live list, not a copy, so callers that change it change the tree.
        return children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    void addChild(Member child) {
        children.add(child);
    }

    /**
     * All descendants, depth first, each parent before its children.
     */
    List<Member> getDescendants() {
        // For example, children A and B, where A has child A1, give A, A1, B.
        List<Member> descendants = new ArrayList<>(16);
        for (Member child : children) {
            descendants.add(child);
            descendants.addAll(child.getDescendants());
        }
        return descendants;
    }
}
