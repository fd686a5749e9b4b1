package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Map;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * One control booking: a bill row's amount on one member combination of a business model.
 */
public interface IControlParam {

    BizModel getBizModel();

    /** the scheme that produced this booking, or null */
    BgControlScheme getControlScheme();

    /** the queried values of the bill row, by field */
    Map<String, Object> getPropValueMap();

    /** true when the scheme only checks and books nothing */
    boolean isOnlyCheck();

    /**
     * Whether this booking is a write-off; see getRefBizId for the bill it refers back to.
     */
    boolean isWriteOffs();

    void setWriteOffs(boolean writeOffs);

    /**
     * The bill id as text, matching how the control records hold it.
     */
    String getBizId();

    void setBizId(String bizId);

    /** the bill that this booking refers back to (the source of a write-off) */
    String getRefBizId();

    void setRefBizId(String refBizId);

    String getBizNumber();

    void setBizNumber(String bizNumber);

    /**
     * EXECUTE or OCCUPATION; BgControlParamUtils sets it from the run, not per row.
     */
    ControlTypeEnum getControlType();

    void setControlType(ControlTypeEnum controlType);

    /**
     * BgControlParamUtils books a missing amount as zero, so its bookings never hold null here.
     */
    BigDecimal getAmount();

    void setAmount(BigDecimal amount);

    /** the change against the amount booked before */
    void setAmend(BigDecimal amend);

    /** The member of a dimension, or null when there is none ({@code orRoot} is not used). */
    Member getMember(boolean orRoot, String dimNumber);
}
