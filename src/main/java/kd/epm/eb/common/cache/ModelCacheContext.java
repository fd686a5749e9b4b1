/*
 * Builds the dimension lookup of one model: the helper's constructor queries epm_dimension once
 * and keeps each dimension by its number. The lookups then pass the call to that Dimension, giving
 * null or an empty list when the number is unknown. Nothing is kept between getOrCreate calls, so
 * each call runs the query again.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Gives the cache of a model, read anew from the store (`epm_dimension` and each dimension's
 * member tree entity) on each call.
 */
public class ModelCacheContext {

    private ModelCacheContext() {
    }

    public static IModelCacheHelper getOrCreate(Long modelId) {
        return new ModelCacheHelper(modelId);
    }

    private static class ModelCacheHelper implements IModelCacheHelper {

        /**
         * Keyed by dimension number; if two rows share a number, the later one replaces the
         * earlier.
         */
        private final Map<String, Dimension> dimensions = new HashMap<>(16);

        ModelCacheHelper(Long modelId) {
            QFilter qFilter = new QFilter("model", "=", modelId);
            for (DynamicObject row : QueryServiceHelper.query("epm_dimension", "id, number, name, membermodel", new QFilter[]{qFilter})) {
                String number = row.getString("number");
                String memberModel = row.getString("membermodel");
                // A dimension with no membermodel of its own takes the member tree entity of the
                // system dimension with the same number; for a number that is no system dimension
                // it stays null.
                if (memberModel == null || memberModel.isEmpty()) {
                    SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(number);
                    memberModel = sysDimension == null ? null : sysDimension.getMemberTreemodel();
                }
                dimensions.put(number, new Dimension(row.getLong("id"), number, row.getString("name"), modelId, memberModel));
            }
        }

        @Override
        public Member getMember(String dimNumber, Long viewId, Long memberId) {
            Dimension dimension = dimensions.get(dimNumber);
            return dimension == null ? null : dimension.getMemberById(viewId, memberId);
        }

        @Override
        public Member getMember(String dimNumber, Long memberId) {
            Dimension dimension = dimensions.get(dimNumber);
            return dimension == null ? null : dimension.getMemberById(memberId);
        }

        @Override
        public Dimension getDimension(String dimNumber) {
            return dimensions.get(dimNumber);
        }

        @Override
        public List<Member> getMemberSort(String dimNumber, Long viewId, String memberNumber, Integer range) {
            Dimension dimension = dimensions.get(dimNumber);
            // An unknown dimension gives an empty list rather than null, so callers can loop over
            // the result without a null check.
            return dimension == null ? new ArrayList<>(0) : dimension.getMemberSort(viewId, memberNumber, range);
        }
    }
}
