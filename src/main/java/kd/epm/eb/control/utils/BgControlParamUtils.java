package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.BgControlParam;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * Builds the control bookings of queried bill rows for one scheme.
 */
public class BgControlParamUtils {

    private IControlParameter parameter;

    private BgControlScheme scheme;

    /**
     * A new builder per call; set parameter and scheme before builderParams.
     */
    public static BgControlParamUtils get() {
        return new BgControlParamUtils();
    }

    public BgControlParamUtils setParameter(IControlParameter parameter) {
        this.parameter = parameter;
        return this;
    }

    public BgControlParamUtils setScheme(BgControlScheme scheme) {
        this.scheme = scheme;
        return this;
    }

    /**
     * One booking per row: the scheme's business model, the scheme, the row's bill id, number and
     * amount (fields named by {@code props}), the member of each dimension of the scheme's loaded
     * mapping (the row's member id looked up in the model), the type of the parameter's run, and
     * the row's values. Empty when the scheme's business model is not in the run.
     */
    public Collection<IControlParam> builderParams(BgControlData controlData, Map<String, String> props, List<Map<String, Object>> propsMap) {
        // Sized for one booking per row, as no row is skipped.
        List<IControlParam> params = new ArrayList<>(propsMap.size());
        BizModel bizModel = controlData.getBizModels().get(scheme.getBizModelKey());
        // A scheme whose model is not in the run gives no bookings, not an error.
        if (bizModel == null) {
            return params;
        }
        // Uses the mapping loaded for this model; without loadMapping it is empty and no member is
        // set.
        Map<String, String> mapping = scheme.getMapping(bizModel);
        IModelCacheHelper modelCache = bizModel.getModelCache();
        // Anything but occupation, a null type included, books as execute.
        ControlTypeEnum controlType = parameter.getControlManager().isOccupation() ? ControlTypeEnum.OCCUPATION : ControlTypeEnum.EXECUTE;
        for (Map<String, Object> row : propsMap) {
            BgControlParam param = new BgControlParam();
            param.setBizModel(bizModel);
            param.setControlScheme(scheme);
            param.setControlType(controlType);
            // The props come from OQLBuilder, which maps each PROP_* key to the field that holds
            // it.
            param.setBizId(toText(row.get(props.get(OQLBuilder.PROP_ID))));
            param.setBizNumber(toText(row.get(props.get(OQLBuilder.PROP_BILLNO))));
            param.setAmount(toAmount(row.get(props.get(OQLBuilder.PROP_AMOUNT))));
            for (Map.Entry<String, String> field : mapping.entrySet()) {
                // The row holds a member id; the model cache turns it into the member, whose
                // number is kept.
                Long memberId = ConvertUtils.toLong(row.get(field.getValue()));
                kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(field.getKey(), memberId);
                // An id the model does not know leaves that dimension unset, so getMember returns
                // null for it.
                if (member != null) {
                    param.setMember(field.getKey(), new Member(member.getNumber()));
                }
            }
            // The row itself is kept, not a copy.
            param.setPropValueMap(row);
            params.add(param);
        }
        return params;
    }

    private static String toText(Object value) {
        return value == null ? null : value.toString();
    }

    private static BigDecimal toAmount(Object value) {
        if (value == null) {
            // A missing amount books as zero.
            return BigDecimal.ZERO;
        }
        // Other types go through their text, so a Double 12.5 gives 12.5; text that is not a
        // number throws.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
