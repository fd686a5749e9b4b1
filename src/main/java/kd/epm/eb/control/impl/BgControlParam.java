/*
 * Holds the data of one control booking: the business model, the scheme that produced it, the
 * queried row values, bill ids and number, booking type, amount, and one member per dimension.
 * Each field is written by its setter and returned unchanged, except isOnlyCheck, which is read
 * from the scheme at call time. Members sit in their own map keyed by dimension number and are
 * filled only through setMember.
 */
package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * One control booking, as built by {@code BgControlParamUtils}.
 */
public class BgControlParam implements IControlParam {

    private BizModel bizModel;

    private BgControlScheme controlScheme;

    private Map<String, Object> propValueMap = new HashMap<>(16);

    /**
     * Setting the same dimension number again replaces the earlier member.
     */
    private final Map<String, Member> members = new HashMap<>(16);

    private boolean writeOffs;

    private String bizId;

    private String refBizId;

    private String bizNumber;

    private ControlTypeEnum controlType;

    private BigDecimal amount;

    private BigDecimal amend;

    @Override
    public BizModel getBizModel() {
        return bizModel;
    }

    public void setBizModel(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    @Override
    public BgControlScheme getControlScheme() {
        return controlScheme;
    }

    public void setControlScheme(BgControlScheme controlScheme) {
        this.controlScheme = controlScheme;
    }

    @Override
    public Map<String, Object> getPropValueMap() {
        return propValueMap;
    }

    /**
     * The given map itself is kept, so later changes the caller makes to it show through
     * getPropValueMap.
     */
    public void setPropValueMap(Map<String, Object> propValueMap) {
        this.propValueMap = propValueMap;
    }

    @Override
    public boolean isOnlyCheck() {
        // When no scheme is set, the booking is not check-only.
        return controlScheme != null && controlScheme.isOnlyCheck();
    }

    @Override
    public boolean isWriteOffs() {
        return writeOffs;
    }

    @Override
    public void setWriteOffs(boolean writeOffs) {
        this.writeOffs = writeOffs;
    }

    @Override
    public String getBizId() {
        return bizId;
    }

    @Override
    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    @Override
    public String getRefBizId() {
        return refBizId;
    }

    @Override
    public void setRefBizId(String refBizId) {
        this.refBizId = refBizId;
    }

    @Override
    public String getBizNumber() {
        return bizNumber;
    }

    @Override
    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    @Override
    public ControlTypeEnum getControlType() {
        return controlType;
    }

    @Override
    public void setControlType(ControlTypeEnum controlType) {
        this.controlType = controlType;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @Override
    public void setAmend(BigDecimal amend) {
        this.amend = amend;
    }

    /** Sets the member of a dimension. */
    public void setMember(String dimNumber, Member member) {
        members.put(dimNumber, member);
    }

    @Override
    public Member getMember(boolean orRoot, String dimNumber) {
        // The lookup is by exact dimension number, so a number that was never set gives null.
        return members.get(dimNumber);
    }
}
