package kd.epm.eb.common.resource;

import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;

/**
 * The errors of budget control. {@link #notExistByMember1} only gives the message; the others
 * raise it.
 */
public class ControlException {

    /**
     * This is the project name under which ResManager finds the localized texts.
     */
    private static final String PROJECT = "epm-eb-common";

    private ControlException() {
    }

    /** The source bill has no control scheme for the business models. */
    public static void notDimensionMappingByLoanBills(String entityNumber, Collection<BizModel> bizModels, Long bizOrgUnit) {
        // Numbers are joined by a comma and space, for example [BM1, BM2]. An empty collection
        // gives [].
        String models = bizModels.stream().map(BizModel::getNumber).collect(Collectors.joining(", "));
        // This always throws, so the method never returns normally.
        throw new KDBizException(ResManager.loadResFormat(
                "Source bill %1 has no control scheme for business models [%2] of business unit %3.",
                "ControlException_0", PROJECT, entityNumber, models, bizOrgUnit));
    }

    /** The business model of a control booking is not among those of the run. */
    public static void errorBizModel() {
        throw new KDBizException(ResManager.loadKDString(
                "The business model of the control booking is not found.", "ControlException_1", PROJECT));
    }

    /** The message that a member of the dimension does not exist in the business model. */
    public static String notExistByMember1(Dimension dimension, BizModel bizModel, Long memberId) {
        // This returns the text without throwing; notExistMember is what raises such a text.
        return ResManager.loadResFormat("Member %1 of dimension %2 does not exist in business model %3.",
                "ControlException_2", PROJECT, memberId, dimension.getNumber(), bizModel.getNumber());
    }

    /** Raises the message of a missing member. */
    public static void notExistMember(String message) {
        throw new KDBizException(message);
    }

    /** A write-off spans more control schemes than the execution that it reverses. */
    public static void errorWriteOffMulti(BizModel bizModel) {
        throw new KDBizException(ResManager.loadResFormat(
                "The write-off on business model %1 spans more control schemes than the execution.",
                "ControlException_3", PROJECT, bizModel == null ? null : bizModel.getNumber()));
    }
}
