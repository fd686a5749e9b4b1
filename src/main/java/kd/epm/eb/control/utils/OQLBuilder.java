package kd.epm.eb.control.utils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * The query of a bill for one control scheme: the fields that the scheme reads (bill id, number,
 * amount, the mapped dimension fields of its business model and the fields of its condition),
 * the filters, and which field holds the id, number and amount.
 */
public class OQLBuilder {

    /** props key of the bill id field */
    public static final String PROP_ID = "id";

    /** props key of the bill number field */
    public static final String PROP_BILLNO = "billno";

    /** props key of the amount field */
    public static final String PROP_AMOUNT = "amount";

    /**
     * A set, so a field named twice is selected once, e.g. a condition on the amount field.
     */
    private final Set<String> fields = new LinkedHashSet<>(16);

    private final Map<String, String> props = new LinkedHashMap<>(16);

    private final QFBuilder builder = new QFBuilder();

    /**
     * Builds the field list of a bill of {@code entityNumber} for the scheme and empties the
     * filters ({@code parameter} and {@code byBizId} are not used).
     */
    public void builder(IControlParameter parameter, String entityNumber, BgControlData controlData, BgControlScheme scheme, boolean byBizId) {
        // Cleared first, so one builder can serve scheme after scheme; the getters reflect only
        // the last scheme.
        fields.clear();
        props.clear();
        builder.clear();
        fields.add(PROP_ID);
        // The bill id is always read from the field named id.
        props.put(PROP_ID, PROP_ID);
        fields.add(scheme.getNumberField());
        props.put(PROP_BILLNO, scheme.getNumberField());
        fields.add(scheme.getAmountField());
        props.put(PROP_AMOUNT, scheme.getAmountField());
        BizModel bizModel = controlData.getBizModels().get(scheme.getBizModelKey());
        // A model not in the run selects no dimension fields.
        if (bizModel != null) {
            for (Dimension dimension : bizModel.getDimensions()) {
                // Taken from the configured fields, so loadMapping need not have run; it would
                // pick the same fields.
                String field = scheme.getDimFields().get(dimension.getNumber());
                if (field != null) {
                    fields.add(field);
                }
            }
        }
        // Condition fields are selected so ConditionUtils finds them in each row.
        for (QFilter condition : scheme.getFilter()) {
            fields.add(condition.getProperty());
        }
    }

    public QFBuilder getBuilder() {
        return builder;
    }

    /** the selected fields, comma-separated */
    public String getFields() {
        // No spaces between fields, e.g. "id,billno,amount" when those are the scheme's fields.
        return String.join(",", fields);
    }

    /** the field of the bill id, number and amount, by {@code PROP_*} key */
    public Map<String, String> getProps() {
        return props;
    }
}
