package kd.epm.eb.control.impl.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.StringUtils;

/**
 * A control scheme: how the rows of one bill entity book on one business model. Read from the
 * store entity {@code eb_bgcontrolscheme}: number (scheme key), bizmodel, bill (the
 * {@code eb_bgcontrolbill} id), numberfield, amountfield, condition, onlycheck, onlycontrolsuit,
 * and entry {@code dimfields} (dimension number, bill field).
 * <p>
 * The condition is a JSON list of {@code {"field": .., "compare": .., "value": ..}}; all of them
 * must hold for a row (see {@code ConditionUtils}).
 */
public class BgControlScheme {

    public static final String ENTITY = "eb_bgcontrolscheme";

    private final String schemeKey;

    private final Long bizModelKey;

    private final Long billId;

    private final String numberField;

    private final String amountField;

    private final String condition;

    /**
     * Parsed once at construction; an empty list, never null, when there is no condition.
     */
    private final List<QFilter> filter;

    private final boolean onlyCheck;

    private final boolean onlycontrolsuit;

    /** dimension number -> bill field, as configured */
    private final Map<String, String> dimFields = new LinkedHashMap<>(16);

    /** business model key -> (dimension number -> bill field) for that model's dimensions */
    private final Map<Long, Map<String, String>> mappings = new HashMap<>(16);

    public BgControlScheme(DynamicObject scheme) {
        this.schemeKey = scheme.getString("number");
        this.bizModelKey = scheme.getLong("bizmodel");
        this.billId = scheme.getLong("bill");
        this.numberField = scheme.getString("numberfield");
        this.amountField = scheme.getString("amountfield");
        this.condition = scheme.getString("condition");
        // Parsed here, so a malformed condition fails when the scheme is read, not when a row is
        // checked.
        this.filter = parseCondition(condition);
        this.onlyCheck = scheme.getBoolean("onlycheck");
        this.onlycontrolsuit = scheme.getBoolean("onlycontrolsuit");
        for (DynamicObject row : scheme.getDynamicObjectCollection("dimfields")) {
            // A dimension listed twice keeps the last field.
            dimFields.put(row.getString("dimension"), row.getString("field"));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<QFilter> parseCondition(String condition) {
        // Null or "" means no condition, which admits every row.
        if (StringUtils.isEmpty(condition)) {
            return Collections.emptyList();
        }
        // A field or compare that is not text throws ClassCastException at the casts below.
        List<Map<String, Object>> items = SerializationUtils.fromJsonString(condition, List.class);
        List<QFilter> filters = new ArrayList<>(items.size());
        for (Map<String, Object> item : items) {
            // The value is kept as parsed; ConditionUtils compares numbers by value and anything
            // else by text.
            filters.add(new QFilter((String) item.get("field"), (String) item.get("compare"), item.get("value")));
        }
        return filters;
    }

    public String getSchemeKey() {
        return schemeKey;
    }

    public Long getBizModelKey() {
        return bizModelKey;
    }

    /** the id of the bill configuration ({@code eb_bgcontrolbill}) that the scheme belongs to */
    public Long getBillId() {
        return billId;
    }

    /** the bill number field */
    public String getNumberField() {
        return numberField;
    }

    /** the amount field */
    public String getAmountField() {
        return amountField;
    }

    public String getCondition() {
        return condition;
    }

    /** the condition as filters that all must hold */
    public List<QFilter> getFilter() {
        return filter;
    }

    public boolean isOnlyCheck() {
        return onlyCheck;
    }

    /** true when only the rows that the condition admits are controlled */
    public boolean isOnlycontrolsuit() {
        return onlycontrolsuit;
    }

    /** the bill field of each mapped dimension */
    public Map<String, String> getDimFields() {
        return dimFields;
    }

    /** true when the scheme maps at least one dimension of the business model */
    public boolean hasMapping(BizModel bizModel) {
        // Only this model's dimensions count; a field for a dimension the model lacks is ignored.
        for (Dimension dimension : bizModel.getDimensions()) {
            if (dimFields.containsKey(dimension.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /** Binds the mapping to the business model's dimensions, in the model's dimension order. */
    public void loadMapping(BizModel bizModel) {
        // A fresh map each call; loading again replaces the model's previous mapping.
        Map<String, String> mapping = new LinkedHashMap<>(16);
        for (Dimension dimension : bizModel.getDimensions()) {
            // Dimensions without a configured field are left out, so the mapping can be smaller
            // than the model.
            String field = dimFields.get(dimension.getNumber());
            if (field != null) {
                mapping.put(dimension.getNumber(), field);
            }
        }
        mappings.put(bizModel.getKey(), mapping);
    }

    /** the loaded mapping of the business model (dimension number -> bill field), or empty */
    public Map<String, String> getMapping(BizModel bizModel) {
        // Empty until loadMapping ran for this model; builderParams then sets no members.
        return mappings.getOrDefault(bizModel.getKey(), Collections.emptyMap());
    }
}
