package kd.epm.eb.common.cache.propertycache;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * Gives the custom-property cache of a model, read anew from the store on each call.
 */
public class MemberPropCacheService {

    private MemberPropCacheService() {
    }

    /**
     * Nothing is cached here: each call builds a new MemberPropCache and runs its queries again.
     */
    public static MemberPropCache getOrCreate(Long modelId) {
        return new MemberPropCache(modelId);
    }
}
