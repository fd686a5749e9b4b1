package kd.epm.eb.common.cache;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Dimensions and member trees of one model.
 */
public interface IModelCacheHelper {

    /**
     * The member with this id in the view's tree (0 or null: the dimension's own), or null.
     */
    Member getMember(String dimNumber, Long viewId, Long memberId);

    /**
     * The member with this id in any tree of the dimension, or null.
     */
    Member getMember(String dimNumber, Long memberId);

    /**
     * The dimension with this number, or null.
     */
    Dimension getDimension(String dimNumber);

    /**
     * The members that the RangeEnum range of the member with this number covers in the view's
     * tree.
     */
    List<Member> getMemberSort(String dimNumber, Long viewId, String memberNumber, Integer range);
}
