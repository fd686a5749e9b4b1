package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * Custom properties of a model's dimensions, their values and the members carrying each value,
 * read from `epm_customproperty` (id, number, name, model, dimension), `epm_custompropvalue`
 * (id, number, name, model, property) and `epm_memberpropvalue` (model, member, propvalue).
 */
public class MemberPropCache {

    private final Long modelId;
    private final Map<Long, CustomProperty> properties = new LinkedHashMap<>(16);
    private final Map<Long, CustomPropertyValue> propertyValues = new LinkedHashMap<>(16);

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", modelId)};
        // Both queries are limited to this model, and the LinkedHashMaps keep query order.
        for (DynamicObject row : QueryServiceHelper.query("epm_customproperty", "id, number, name, dimension", filters)) {
            CustomProperty property = new CustomProperty(row.getLong("id"), row.getString("number"), row.getString("name"), row.getLong("dimension"));
            properties.put(property.getId(), property);
        }
        // Properties must load first because each value row is joined to its property here. Values
        // whose property is not in this model are dropped.
        for (DynamicObject row : QueryServiceHelper.query("epm_custompropvalue", "id, number, name, property", filters)) {
            CustomProperty property = properties.get(row.getLong("property"));
            if (property != null) {
                long id = row.getLong("id");
                propertyValues.put(id, new CustomPropertyValue(id, row.getString("number"), row.getString("name"), property));
            }
        }
    }

    /**
     * The members of the dimension that carry any of the values, taken from the view's tree
     * (0 or null: the dimension's own) by number; empty when the dimension is not in the model.
     */
    public List<Member> getMembersByPropValues(Long dimId, Long viewId, Long... propValueIds) {
        List<Member> members = new ArrayList<>(16);
        // The id is turned into a number because the model cache looks dimensions up by number.
        DynamicObject dimRow = QueryServiceHelper.queryOne("epm_dimension", "number", new QFilter[]{new QFilter("id", "=", dimId)});
        if (dimRow == null) {
            return members;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(dimRow.getString("number"));
        if (dimension == null) {
            return members;
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("propvalue", "in", Arrays.asList(propValueIds));
        for (DynamicObject row : QueryServiceHelper.query("epm_memberpropvalue", "member", new QFilter[]{qFilter})) {
            // The member row may belong to any view, so it is first found by id across all trees,
            // then matched by number in the requested view.
            Member member = dimension.getMemberById(row.getLong("member"));
            if (member == null) {
                continue;
            }
            Member viewMember = dimension.getMember(viewId, member.getNumber());
            // The contains check keeps each member once even when it carries several of the
            // values.
            if (viewMember != null && !members.contains(viewMember)) {
                members.add(viewMember);
            }
        }
        return members;
    }

    /**
     * The property value with this id, or null.
     */
    public CustomPropertyValue getPropertyValue(Long id) {
        return propertyValues.get(id);
    }

    /**
     * The custom properties of the dimension with this number, in saved order.
     */
    public List<CustomProperty> getPropertiesByDim(String dimNumber) {
        List<CustomProperty> result = new ArrayList<>(16);
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension == null) {
            return result;
        }
        for (CustomProperty property : properties.values()) {
            // Ids are compared with equals, since equal Long values outside the small cached range
            // are separate objects.
            if (dimension.getId().equals(property.getDimensionId())) {
                result.add(property);
            }
        }
        return result;
    }

    /**
     * Every property value of the model by id, in saved order.
     */
    public Map<Long, CustomPropertyValue> getPropertyValues() {
        // This returns the live map, so changes made by callers show in this cache.
        return propertyValues;
    }
}
