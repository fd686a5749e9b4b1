/*
 * Turns the write-off lines of the current bill into negative budget-control params that reverse
 * amounts booked against their source bills. builderParams reads each configured write-off link
 * from the parameter's data manager and loads the source bills' control records per business model
 * into balances keyed by source bill id and member key. It then queries the source entity rows
 * that the current entries point at and lets BgControlParamUtils build params for each matching
 * control scheme. Those params are re-pointed at the current bill and capped by the remaining
 * balance of their member key. Instances hold no fields, so all working state lives in locals of
 * builderParams and is passed down to the helpers.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * Every method works only on its arguments and the static log, so one instance can be reused, or a
 * new one taken from get().
 */
public class WriteOffsUtils {

    /**
     * Select list for an entity that carries writeoffinfo rows: the row id and type, plus bill,
     * source bill, entry, value and source bill entry, each read both as its reference and as its
     * number.
     */
    public final static String WRITEOFF_FIELDS = "id, number, name, " +
            "writeoffinfo.id, " +
            "writeoffinfo.writeoffbill, " +
            "writeoffinfo.writeoffbill.number, " +
            "writeoffinfo.writeofftype, " +
            "writeoffinfo.writeoffsourcebill, " +
            "writeoffinfo.writeoffsourcebill.number, " +
            "writeoffinfo.writeoffentry, " +
            "writeoffinfo.writeoffentry.number, " +
            "writeoffinfo.writeoffvalue, " +
            "writeoffinfo.writeoffvalue.number, " +
            "writeoffinfo.writeoffsourcebillentry, " +
            "writeoffinfo.writeoffsourcebillentry.number";

    private final static Log log = LogFactory.getLog(WriteOffsUtils.class);

    public static WriteOffsUtils get() {
        return new WriteOffsUtils();
    }

    /**
     * True only when a parameter exists, its control manager is in execute or occupation mode, and
     * its data manager carries write-off settings; a null parameter short-circuits to false before
     * any manager is touched.
     */
    public static boolean verifyWriteOffs(IControlParameter parameter) {
        return null != parameter
                && (parameter.getControlManager().isExecute() || parameter.getControlManager().isOccupation())
                && parameter.getDataManager().getWriteOff() != null;
    }

    /**
     * executes are the params already built for the bill: they decide which business models take
     * part and which scheme counts the write-off params are checked against at the end.
     * controlParams collects results across all write-off links, while _controlParams holds the
     * params of one link at a time.
     */
    public Collection<IControlParam> builderParams(IControlParameter parameter, BgControlData controlData, Collection<IControlParam> executes) {

        LogStats writeLog = new LogStats("control-write-log : ");

        List<IControlParam> controlParams = new LinkedList<>();

        // Any missing input, or no execute params at all, yields an empty list, because without
        // executes no model is eligible for a write-off.
        if (null == parameter || null == parameter.getBizObj() || null == controlData
                || null == executes || executes.isEmpty()) {

            return controlParams;
        }

        final DynamicObject bizObj = parameter.getBizObj();

        List<IControlParam> _controlParams = new LinkedList<>();

        List<Map<String,Object>> propsMap = new LinkedList<>();

        // The OQL builder, member-key buffer and scheme-key set are shared by the loops below and
        // reset at the start of the loop that uses them, so values from a previous round do not
        // leak into the next.
        OQLBuilder oqlBuilder = new OQLBuilder();

        StringBuilder memberKey = new StringBuilder();

        Set<Long> hasSchemeKeys = new HashSet<>(10);

        BizModel bizModel = null;

        Map<String, Collection<BizModel>> bizModelMap = new HashMap<>(10);

        // Keyed by business model key, then scheme bill id, holding scheme keys; only execute
        // params with a model and a scheme that are not check-only are counted.
        final Map<Long, Map<Long, Set<String>>> exeNumbers = getUseControlShemeNumbers(executes); // 使用的执行预算的
        final Set<Long> exeModelKeys = getUseModelKeys(executes); // 使用的执行预算的 模型

        if (null != parameter && null != parameter.getDataManager()
                && null != parameter.getDataManager().getWriteOff()
                && null != parameter.getDataManager().getWriteOff().getBills()) {

            // Source bill ids that the current bill already references in any control record
            // table; a scheme whose source ids are all in this set is skipped, so sources already
            // referenced by this bill are not written off again.
            Set<String> refBizIds = queryRefBizIds(parameter, controlData);

            for (String[] writeInfo : parameter.getDataManager().getWriteOff().getBills().values()) {

                bizModelMap.clear();

                String sourceEntityNumber = writeInfo[0]; // 源单 number
                String sourceIdProp = writeInfo[1]; // 源单 id 字段
                String entryIdProp = writeInfo[2]; // 源单 源分录字段
                String valueProp = writeInfo[4]; // 核销金额字段

                // Index 3 holds the write-off type. Only the exact value occupationwriteoff
                // selects occupation; any other value, including null, is treated as execute both
                // here and when the source records are queried.
                final boolean hasOccupation = "occupationwriteoff".equals(writeInfo[3]);

                // The source-entry property is used as a query field and as the key read back from
                // each row map, so it is normalised to its id column: entry becomes entry.id,
                // while entry.id stays as it is.
                String _targetApplyProp = writeInfo[5]; // 预算占用 源单 分录
                if (!_targetApplyProp.endsWith(".id")) {
                    _targetApplyProp += ".id";
                }

                // The amount property must be a path inside an entry collection, and its part
                // before the last dot names that collection. For example, entryentity.amount gives
                // entryentity, while a bare amount is logged and the link is skipped.
                final int index = valueProp.lastIndexOf('.');
                if (index == -1) {
                    writeLog.add("error-prop:" + valueProp);
                    continue;
                }

                String entryProp = valueProp.substring(0, index);

                // The three paths are made relative to an entry row, because their values are read
                // from each entry object below. With entryentity, the path entryentity.srcbillid
                // becomes srcbillid; a path without the entry name yields null, and the link is
                // skipped.
                final String _sourceIdProp = transEntryProp(entryProp, sourceIdProp);
                final String _entryIdProp = transEntryProp(entryProp, entryIdProp);
                final String _valueProp = transEntryProp(entryProp, valueProp);

                if (StringUtils.isEmpty(_sourceIdProp)) {

                    writeLog.addInfo("error-entry-prop:" + sourceIdProp);
                    continue;
                }

                if (StringUtils.isEmpty(_entryIdProp)) {

                    writeLog.addInfo("error-entry-prop:" + entryIdProp);
                    continue;
                }

                if (StringUtils.isEmpty(_valueProp)) {

                    writeLog.addInfo("error-entry-prop:" + valueProp);
                    continue;
                }

                // 核销
                final Object entryObj = bizObj.get(entryProp);
                // Only an entry collection can be written off. A missing property or a
                // non-collection value skips the link without a log line, and so does an empty
                // collection.
                if (entryObj instanceof DynamicObjectCollection) {

                    DynamicObjectCollection _entries = (DynamicObjectCollection) entryObj;

                    if (_entries.isEmpty()) {
                        continue;
                    }

                    // Balances of the source bills, keyed by business model, then source bill id,
                    // then member key, and summed from existing control records. The map is both
                    // the cap for each reversal and the running balance that later entries draw
                    // down.
                    Map<Long, Map<String, Map<String, BigDecimal>>> sourceKeys = getControlBizIds(parameter, _sourceIdProp, _entries, controlData, hasOccupation, sourceEntityNumber);

                    if (null != sourceKeys && !sourceKeys.isEmpty()) {

                        writeLog.addInfo("writeOff-sourceKeys:" + JSONUtils.toString(sourceKeys));

                        // Schemes for the source entity, grouped by a key from
                        // BgControlSchemeUtils. When none are found the exception helper is
                        // called, and if it returns, the list gathered from earlier links is
                        // returned as it stands.
                        Map<String, Collection<BgControlScheme>> schemas = BgControlSchemeUtils.query(controlData, sourceEntityNumber);

                        if (null == schemas || schemas.isEmpty()) {

                            ControlException.notDimensionMappingByLoanBills(sourceEntityNumber,
                                    controlData.getBizModels().values(), controlData.getBizOrgUnit());
                            return controlParams;
                        }

                        // Cleared only once schemes exist, so the params of one link are never
                        // mixed with those of another.
                        _controlParams.clear();

                        // 按照方案 --> 取源单据--> 取源单单号、分录id -- > 匹配预算占用分录 --> 单号和分录id 对应 记录的金额 核销金额 -- > 更新本地记录后，参与下一步添加处理
                        for (Map.Entry<String, Collection<BgControlScheme>> _schemas : schemas.entrySet()) {

                            hasSchemeKeys.clear();

                            for (BgControlScheme schema : _schemas.getValue()) {

                                // A scheme takes part only if its model is used by an execute
                                // param, no earlier scheme of the same group has already handled
                                // that model, and the scheme is not check-only.
                                if (!exeModelKeys.contains(schema.getBizModelKey())) {
                                    continue;
                                }

                                if (hasSchemeKeys.contains(schema.getBizModelKey())) {
                                    continue;
                                }

                                if (schema.isOnlyCheck())
                                    continue;
                                // 取出执行预算的记录

                                bizModel = controlData.getBizModels().get(schema.getBizModelKey());

                                if (null == bizModel) {
                                    log.info("budget-control-log : nofound-scheme=" + schema.getBizModelKey());
                                    continue;
                                }

                                if (null != sourceKeys) {

                                    // Only models that hold balances for the source bills go on;
                                    // the others produce no params.
                                    if (null != sourceKeys.get(bizModel.getKey()) && !sourceKeys.get(bizModel.getKey()).isEmpty()) {

                                        // Skips the model when every source bill id already
                                        // appears as a reference of the current bill. A single new
                                        // source among them is enough for all of them to be
                                        // processed.
                                        if (refBizIds.containsAll(sourceKeys.get(bizModel.getKey()).keySet()))
                                            continue;

                                        writeLog.addInfo("writeOff-bizIds:" + JSONUtils.toString(sourceKeys));

                                        // Ids of the source entries that the current rows point
                                        // at, limited to rows whose source bill is in this model's
                                        // balances; the result is null only when an argument is
                                        // null, and then no entry filter is added below.
                                        Set<Long> sourceEntryIds = getControlBizEntryIds(_sourceIdProp, _entryIdProp, _entries, sourceKeys.get(bizModel.getKey()).keySet());

                                        BgControlRecordUtils.getCommFields(bizModel);

                                        propsMap.clear();

                                        //拼装查询的上期已执行的核销信息
                                        oqlBuilder.builder(parameter, sourceEntityNumber, controlData, schema, false);
                                        // builder() prepares fields and props for the scheme, and
                                        // its filters are then replaced by the id filter, so only
                                        // the named source bills are read whatever the scheme's
                                        // own filters are.
                                        oqlBuilder.getBuilder().clear();
                                        oqlBuilder.getBuilder().add(new QFilter("id", "in", IDUtils.toLongs(sourceKeys.get(bizModel.getKey()).keySet())));

                                        // _targetApplyProp cannot be null at this point, so only a
                                        // null entry-id set skips this filter; an empty set still
                                        // adds it.
                                        if (null != sourceEntryIds && null != _targetApplyProp) {
                                            oqlBuilder.getBuilder().add(new QFilter(_targetApplyProp, "in", sourceEntryIds));
                                        }

                                        // Rows are copied into propsMap inside the try block,
                                        // before try-with-resources closes the dataset.
                                        try (DataSet ds = QueryServiceHelper.queryDataSet("queryBizBill", sourceEntityNumber, oqlBuilder.getFields() + ',' + _targetApplyProp,
                                                oqlBuilder.getBuilder().toArrays(), null)) {

                                            propsMap.addAll(CommonServiceHelper.transDataSet(ds));
                                        }
                                        log.info(JSONUtils.toString(propsMap));
                                        //进行方案条件的过滤
                                        if (StringUtils.isNotEmpty(schema.getCondition())) {
                                            writeLog.addInfo(schema.getCondition());

                                            // Each row is tested against the scheme filter. If the
                                            // scheme controls only matching data, the rows shrink
                                            // to the matches; otherwise all rows are kept as long
                                            // as at least one matches, and all are dropped when
                                            // none does.
                                            List<Map<String, Object>> _filterProps = Lists.newArrayListWithCapacity(propsMap.size());

                                            ConditionUtils utils = ConditionUtils.get();

                                            // One evaluator is reused; setValues loads each row
                                            // map before the filter is run against it.
                                            ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
                                            for (Map<String, Object> variable : propsMap) {

                                                evaluator.setValues(variable);

                                                if (utils.run(schema.getFilter(), evaluator)) {
                                                    _filterProps.add(variable);
                                                }
                                            }

                                            if (schema.isOnlycontrolsuit()) //是否只对条件中的数据进行管控
                                            {
                                                propsMap.clear();
                                                propsMap.addAll(_filterProps);
                                            } else if (_filterProps.isEmpty()) {
                                                propsMap.clear();
                                            }
                                        }

                                        // With no rows left, this scheme builds no params and the
                                        // model stays unmarked, so another scheme of the same
                                        // group may still handle it.
                                        if (propsMap.isEmpty())
                                            continue;

                                        // Marks this model as handled for the current scheme
                                        // group, so later schemes of the same model in the group
                                        // are skipped by the hasSchemeKeys check above.
                                        hasSchemeKeys.add(schema.getBizModelKey());

                                        // The mapping is loaded only when the scheme reports one
                                        // for this model, and before params are built from the
                                        // rows that rely on it.
                                        if (schema.hasMapping(bizModel)) {
                                            schema.loadMapping(bizModel);
                                        }

                                        // A null result adds nothing; otherwise every param built
                                        // for this scheme joins the link's list.
                                        Collection<IControlParam> _params = builderParams(parameter, schema, controlData, oqlBuilder.getProps(), propsMap);

                                        if (_params != null) {
                                            _controlParams.addAll(_params);
                                        }
                                    }
                                }
                            }


                            for (BizModel _bizModel : controlData.getBizModels().values()) {
                                if (!hasSchemeKeys.contains(_bizModel.getKey())) {
                                    bizModelMap.computeIfAbsent(_schemas.getKey(), f -> new ArrayList<>(10)).add(_bizModel);
                                }
                            }
                        }

                        Map<Long, Map<Long, List<IControlParam>>> cpMap = Maps.newHashMapWithExpectedSize(_controlParams.size());

                        for (IControlParam _controlParam : _controlParams) {
                            // Params without a model or scheme are left out of the grouping, so
                            // the entry loop below never marks them as write-offs.
                            if (null != _controlParam && null != _controlParam.getBizModel() && null != _controlParam.getControlScheme()) {
                                // Params are grouped by source entry id, then by business model
                                // key. The value is read from _targetApplyProp, which always ends
                                // in ".id" and is appended to the query fields above, so the
                                // row map carries it. The cast assumes that value is a Long.
                                cpMap.computeIfAbsent((Long)_controlParam.getPropValueMap().get(_targetApplyProp), f -> new HashMap<>(10)).computeIfAbsent(_controlParam.getControlScheme().getBizModelKey(),
                                        f -> new ArrayList<>(10)).add(_controlParam);
                            }
                        }


                        // Each entry of the current bill draws down the balance of its source
                        // bill. Worked case: a balance of 100 for one member key and entries of 30
                        // and 80 on the same source line give amounts of -30 and then -70 after
                        // capping, balances of 70 and then 0, and the shared param ends at -100.
                        for (DynamicObject _entry : _entries) {

                            String sourceId = _entry.getString(_sourceIdProp);
                            Long entryId = _entry.getLong(_entryIdProp);
                            BigDecimal value = _entry.getBigDecimal(_valueProp);

                            // Null or negative entry amounts count as zero, so the negated amount
                            // below is zero or negative.
                            if(null == value || value.compareTo(BigDecimal.ZERO)<0){
                                value = BigDecimal.ZERO;
                            }

                            // The source entry id of this entry picks its params; entries that
                            // point at no queried source entry are skipped.
                            Map<Long, List<IControlParam>> subMap = cpMap.get(entryId);

                            if (null == subMap || subMap.isEmpty())
                                continue;

                            for (Map.Entry<Long, List<IControlParam>> subEntry : subMap.entrySet()) {
                                // A model's params apply only when this entry's source bill has a
                                // balance under that model.
                                if (null != sourceKeys.get(subEntry.getKey())) {

                                    if (!sourceKeys.get(subEntry.getKey()).containsKey(sourceId)) {
                                        continue;
                                    }

                                    for (Iterator<IControlParam> it = subEntry.getValue().iterator(); it.hasNext(); ) {

                                        final IControlParam controlParam = it.next();
                                        if (null != controlParam && null != controlParam.getBizModel()) {

                                            // The balance map of this source bill. It is not null
                                            // here, because the model key and sourceId were both
                                            // checked above and stored maps are never null.
                                            Map<String, BigDecimal> memberKeys = sourceKeys.computeIfAbsent(subEntry.getKey(),
                                                    f -> new HashMap<>(10)).get(sourceId);

                                            memberKey.setLength(0);

                                            Map<String, String> _fields = BgControlRecordUtils.getCommFields(controlParam.getBizModel());

                                            // The key is built from the param's own members, so it
                                            // can be matched against the record balances of the
                                            // source bill.
                                            getMemberkey(controlData, memberKey, _fields, controlParam);

                                            // The source bill's id becomes the reference id and
                                            // the current bill takes over bizId and number. The
                                            // reversal is then booked under the current bill while
                                            // still pointing back at the source. A param already
                                            // written off by an earlier entry on the same source
                                            // line keeps its reference and its amount so far.
                                            BigDecimal writtenOff = controlParam.isWriteOffs() ? controlParam.getAmount() : BigDecimal.ZERO;
                                            // refBizId is set only on the first pass. A later
                                            // entry on the same source line would otherwise
                                            // overwrite it with the current bill's id, which the
                                            // previous pass has just stored in bizId.
                                            if (!controlParam.isWriteOffs()) {
                                                controlParam.setRefBizId(controlParam.getBizId());
                                            }
                                            controlParam.setBizId(parameter.getBizId());
                                            controlParam.setBizNumber(parameter.getBizNo());
                                            // The control type follows the type of the write-off
                                            // link rather than that of the record being reversed.
                                            controlParam.setControlType(hasOccupation ? ControlTypeEnum.OCCUPATION : ControlTypeEnum.EXECUTE);
                                            // Amend first takes the old amount; the end of this
                                            // block overwrites it with the final write-off amount,
                                            // so afterwards amend always equals amount.
                                            controlParam.setAmend(controlParam.getAmount());
                                            controlParam.setWriteOffs(true);
                                            // The entry amount is negated, so an entry of 30 gives
                                            // an amount of -30 before any cap is applied.
                                            controlParam.setAmount((value == null ? BigDecimal.ZERO : value.negate()));

                                            writeLog.addInfo("writeOff-memberKey: " + memberKey);

                                            // 计算出来的 memberKey 不存在时，直接移除
                                            if (memberKeys.containsKey(memberKey.toString())) {
                                                //如果本次核销金额大于全部已核销金额，则默认都核销
                                                if (memberKeys.get(memberKey.toString()).compareTo(controlParam.getAmount().negate()) < 0) {
                                                    // Example: with a balance of 50 and an amount of
                                                    // -80, 50 is less than 80, so the amount becomes -50
                                                    // and the balance drops to 0 on the next line.
                                                    controlParam.setAmount(memberKeys.get(memberKey.toString()).negate());
                                                }
                                                memberKeys.put(memberKey.toString(),
                                                        memberKeys.get(memberKey.toString()).add(controlParam.getAmount()));
                                            } else {
                                                //如果应核销金额为0，不核销，不管控
                                                controlParam.setAmount(BigDecimal.ZERO);
                                                // Removed from the link's result so it is not
                                                // returned, although the lines after this still set
                                                // its amount.
                                                _controlParams.remove(controlParam);
                                            }
                                            // Adds what earlier entries already wrote off on this
                                            // param, so the amount adds up over every current
                                            // entry that points at the same source entry.
                                            controlParam.setAmount(controlParam.getAmount().add(writtenOff));
                                            controlParam.setAmend(controlParam.getAmount());
                                        }
                                    }
                                }
                            }
                        }
                        if (!_controlParams.isEmpty()) {
                            controlParams.addAll(_controlParams);
                        }
                        // The write-off params gathered so far across all links, keyed the same
                        // way as exeNumbers.
                        Map<Long, Map<Long, Set<String>>> writeNumbers = getUseControlShemeNumbers(controlParams); //获取核销预算数据
                        log.info("budget-control-log : exeNumbers = " + JSONUtils.toString(exeNumbers));
                        log.info("budget-control-log : writeNumbers = " + JSONUtils.toString(writeNumbers));
                        // For each model, the scheme count of whichever execute bill id is
                        // iterated first sets the limit; a write-off bill id of that model with
                        // more schemes raises errorWriteOffMulti, and the first such hit ends the
                        // inner loop.
                        for (Map.Entry<Long, Map<Long, Set<String>>> e : exeNumbers.entrySet()) { // 循环 执行预算数据
                            if (null != e.getValue() && !e.getValue().isEmpty() && null != writeNumbers.get(e.getKey())) {

                                Set<String> exes = e.getValue().values().iterator().next();

                                for (Set<String> writes : writeNumbers.get(e.getKey()).values()) {
                                    if (exes.size() < writes.size()) {
                                        ControlException.errorWriteOffMulti(controlData.getBizModels().get(e.getKey()));
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        writeLog.addInfo("writeOff-sourceKeys: is empty");
                    }
                }
            }
        }
        // Only write-off params are returned. Anything that did not pass through the write-off
        // marking above is dropped.
        List<IControlParam> removes = Lists.newArrayListWithExpectedSize(controlParams.size());
        for(IControlParam _controlParam : controlParams){
                if(!_controlParam.isWriteOffs()){
                    removes.add(_controlParam);
                    continue;
            }
        }
        if(!removes.isEmpty())
            controlParams.removeAll(removes);
        log.info("budget-control-log : " + writeLog.toString());
        return controlParams;
    }

    /**
     * Model keys of params that have both a scheme and a model and are not check-only; null input
     * gives an empty set. Here the check-only test is made on the param, while the scheme loop in
     * builderParams tests the scheme.
     */
    private Set<Long> getUseModelKeys(Collection<IControlParam> controlParams) {
        Set<Long> numbers = new HashSet<>(10);
        if (null == controlParams)
            return numbers;
        for (IControlParam controlparam : controlParams) {
            if (null != controlparam && controlparam.getControlScheme() != null && !controlparam.isOnlyCheck()) {
                if (controlparam.getBizModel() != null) {
                    numbers.add(controlparam.getBizModel().getKey());
                }
            }
        }
        return numbers;
    }

    /**
     * Nests model key, scheme bill id and scheme key. Params missing a model or a scheme, or
     * marked check-only, are left out, and null input gives an empty map.
     */
    private Map<Long, Map<Long, Set<String>>> getUseControlShemeNumbers(Collection<IControlParam> controlParams) {
        Map<Long, Map<Long, Set<String>>> numbers = new HashMap<>(10);
        if (null == controlParams)
            return numbers;
        for (IControlParam controlparam : controlParams) {
            if (null != controlparam && controlparam.getBizModel() != null && controlparam.getControlScheme() != null
                    && !controlparam.isOnlyCheck()) {
                numbers.computeIfAbsent(controlparam.getBizModel().getKey(), f -> new HashMap<>(10))
                        .computeIfAbsent(controlparam.getControlScheme().getBillId(), f -> new HashSet<>(10))
                        .add(controlparam.getControlScheme().getSchemeKey());
            }
        }
        return numbers;
    }

    /**
     * 查询已被引用的业务单据id
     */
    protected Set<String> queryRefBizIds(IControlParameter parameter, BgControlData controlData) {

        // A null parameter returns an immutable empty set; the caller only reads from it.
        if (null == parameter) {
            return Collections.emptySet();
        }

        Set<String> refBizIds = Sets.newLinkedHashSet();

        // Several models can share one record table, so tables are deduplicated and each is
        // queried once.
        Set<String> ctrlTables = new HashSet<>(controlData.getBizModels().size());

        for (BizModel bizModel : controlData.getBizModels().values()) {
            ctrlTables.add(bizModel.getBgControlRecordTable());
        }

        for (String ctrlTable : ctrlTables) {
            queryRefBizIds(parameter, refBizIds, ctrlTable);
        }
        return refBizIds;
    }

    private void queryRefBizIds(IControlParameter parameter, Set<String> refBizIds, String ctrlTable) {

        // Each row of the table that was booked under the current bill and carries a reference
        // adds that reference id; the same id found in several tables is kept once.
        String sql = "select frefbizid from " + ctrlTable + " where fbizid = ? and frefbizid is not null";

        try (DataSet ds = DB.queryDataSet("queryRefBizIds", BgBaseConstant.epm, sql, new Object[]{parameter.getBizId()})) {

            if (null == ds) {
                return;
            }

            for (Row row : ds) {
                refBizIds.add(row.getString("frefbizid"));
            }
        }
    }

    /**
     * Removes the first occurrence of the entry name plus a dot from a property path. Example:
     * entryentity and entryentity.srcbillid give srcbillid. If the name occurs but is not followed
     * by a dot, as in entryentity alone, the path comes back unchanged; null in either argument,
     * or no occurrence, gives null.
     */
    protected String transEntryProp(String entryProp, String entryDirectProp) {

        if (null == entryProp || null == entryDirectProp) {
            return null;
        }

        final int index = entryDirectProp.indexOf(entryProp);

        if (index == -1) {
            return null;
        } else {
            return entryDirectProp.replaceFirst(Pattern.quote(entryProp + '.'), "");
        }
    }

    protected Collection<IControlParam> builderParams(IControlParameter parameter,
                                                      BgControlScheme scheme, BgControlData controlData, Map<String, String> props, List<Map<String,
            Object>> propsMap) {
        // The parameter and scheme are set on the builder from BgControlParamUtils.get(), and the
        // props and row maps are passed on as they are.
        return BgControlParamUtils.get().setParameter(parameter).setScheme(scheme).builderParams(controlData, props, propsMap);
    }

    /**
     * Runs the per-model lookup for every business model and keeps only models that have at least
     * one source balance; null or empty inputs give an immutable empty map.
     */
    protected Map<Long, Map<String, Map<String, BigDecimal>>> getControlBizIds(IControlParameter parameter, String sourceIdProp, DynamicObjectCollection entries, BgControlData controlData,
                                                                               final boolean hasOccupation, String sourceEntityNumber) {

        if (null == parameter || null == sourceIdProp || null == entries  || entries.isEmpty()
                  || controlData == null|| controlData.getBizModels() == null || controlData.getBizModels().isEmpty())
            return Collections.emptyMap();

        Map<Long, Map<String, Map<String, BigDecimal>>> result = new HashMap<>(controlData.getBizModels().size());

        for (BizModel bizModel : controlData.getBizModels().values()) {
            Map<String, Map<String, BigDecimal>> subMap = getControlBizIds(parameter, sourceIdProp, entries, controlData, bizModel, hasOccupation, sourceEntityNumber);
            if (null != subMap && !subMap.isEmpty())
                result.put(bizModel.getKey(), subMap);
        }
        return result;
    }

    /**
     * Builds the balances of one model, mapping source bill id to member key to summed famount,
     * from the control records booked under a source bill or referring to one.
     */
    protected Map<String, Map<String, BigDecimal>> getControlBizIds(IControlParameter parameter, String sourceIdProp,
                                                                    DynamicObjectCollection entries,
                                                                    BgControlData controlData, BizModel bizModel, final boolean hasOccupation, String sourceEntityNumber) {

        //取出源单据中的 ctrl_id
        Set<String> bizIds = new HashSet<>();

        // Source ids come from the current entries. Blank ones are ignored, and if none remain the
        // lookup ends early.
        for (DynamicObject entry : entries) {
            String sourceId = entry.getString(sourceIdProp);
            if (StringUtils.isNotEmpty(sourceId)) {
                bizIds.add(sourceId);
            }
        }

        if (bizIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // The Execute member of this model's ChangeType dimension identifies execute records;
        // without it the model yields no balances and a warning is logged.
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", bizModel.getId()));
        builder.add(new QFilter("number", "=", "Execute"));
        DynamicObject execute = BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.ChangeType.getMemberTreemodel(), "id, number", builder.toArrays());
        if (execute == null) {
            log.warn("budget-control-log : write-offs error. execute is null.");
            return Collections.emptyMap();
        }

        Long executeId = execute.getLong("id"); // 执行预算dim
        // 查询源单相关的预算控制记录
        SqlBuilder sql = new SqlBuilder();
        // Selects this model's records whose fbizid or frefbizid is one of the source ids, so both
        // the source bill's own bookings and the rows that refer back to it are read.
        sql.append(BgControlRecordUtils.getSql(bizModel).toString());
        sql.append(" where (");

        sql.appendIn("fbizid", bizIds.toArray());

        sql.appendIn(" or frefbizid ", bizIds.toArray());
        sql.append(")");

        // Execute write-offs read execute records only. Occupation write-offs read all change
        // types, and instead drop any source that has an execute record, further down.
        if (!hasOccupation) {
            sql.append(" and fctid = ?", executeId);
        }

        Map<String, Map<String, BigDecimal>> sourceIdKeys = Maps.newLinkedHashMap();

        // Ids seen as fbizid on rows of the source entity; at the end only these keys are kept.
        Set<String> isEntityBizIds = new HashSet<>(10); // 要匹配的源单单号

        try (DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql)) {

            if (null != ds) {

                StringBuilder key = new StringBuilder();
                Map<String, String> _fields = BgControlRecordUtils.getCommFields(bizModel);


                Map<String, BigDecimal> memberKeys = null;
                BigDecimal value = null;

                Set<String> removeIds = new HashSet<>();

                IModelCacheHelper modelCacheHelper = bizModel.getModelCache();

                for (Row row : ds) {

                    String _bizId = row.getString("fbizid");

                    String _refBizId = row.getString("frefbizid");

                    String _entityNumber = row.getString("fentitynumber");

                    // Recorded before the reference swap below, so it holds the bill that owns the
                    // row rather than the one the row points to.
                    if(null != sourceEntityNumber && sourceEntityNumber.equals(_entityNumber)){
                        isEntityBizIds.add(_bizId);
                    }

                    // A row that references another bill counts toward that bill's balance.
                    // Example: a source row S with 100 and a row booked under B that references S
                    // with -30 both land on S, giving 70.
                    if(StringUtils.isNotEmpty(_refBizId)){
                        _bizId = _refBizId;
                    }

                    memberKeys = sourceIdKeys.computeIfAbsent(_bizId, f -> Maps.newLinkedHashMap());

                    // Fills the shared key buffer from this row's dimension members, replacing the
                    // previous row's key.
                    getMemberkey(controlData, bizModel, key, _fields, modelCacheHelper, row);

                    // The key is registered with zero even when famount is null, so such a member
                    // key still exists and caps any reversal at zero.
                    value = memberKeys.computeIfAbsent(key.toString(), f -> BigDecimal.ZERO);

                    if (null != row.getBigDecimal("famount")) {

                        value = value.add(row.getBigDecimal("famount"));
                        memberKeys.put(key.toString(), value);
                    }

                    // For occupation, a source with any execute record is remembered and removed
                    // after the loop, together with all its sums.
                    if(hasOccupation && executeId.compareTo(row.getLong("fctid")) == 0){
                        removeIds.add(_bizId);
                    }
                }
                if(!removeIds.isEmpty()){
                    for(String removeId : removeIds){
                        sourceIdKeys.remove(removeId);
                    }
                }
            }
        }

        // When a source entity is given, keys that never appeared as fbizid on a row of that
        // entity are dropped, including ids reached only through references.
        if(null != sourceEntityNumber){
            for (Iterator<Map.Entry<String, Map<String, BigDecimal>>> it = sourceIdKeys.entrySet().iterator(); it.hasNext(); ) {
                if(!isEntityBizIds.contains(it.next().getKey())){
                    it.remove();
                }
            }
        }
        return sourceIdKeys;
    }

    /**
     * Builds the member key as "shortNumber@memberNumber!" for each dimension, skipping
     * ChangeType. It must match the key built from record rows below, or the write-off finds
     * no balance.
     */
    private void getMemberkey(BgControlData controlData, StringBuilder key, Map<String, String> _fields, IControlParam controlParam) {

        // The buffer is cleared first, so it holds only this param's key afterwards.
        key.setLength(0);

        // The model is looked up in controlData by the param's model key. If the model or a member
        // is missing, the exception helper is called and the method returns, leaving the key with
        // only the dimensions built so far.
        BizModel bizModel = controlData.getBizModels().get(controlParam.getBizModel().getKey());

        if (null == bizModel) {

            log.info("budget-control-log : nofound-scheme=" + controlParam.getBizModel().getKey());
            ControlException.errorBizModel();
            return;
        }

        // ChangeType is left out of the key, so records of different change types with the same
        // other members add up to one balance.
        for (Dimension dimension : bizModel.getDimensions()) {
            if (dimension.getNumber().equals(SysDimensionEnum.ChangeType.getNumber()))
                continue;

            String _field;

            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                _field = BgControlUtils.getUserDefinedIdField(dimension);
            } else {
                _field = _fields.get(dimension.getNumber());
            }

            // Members are read from the param by dimension number, and the key uses member
            // numbers, so it can be compared with keys built from record ids in the row overload.
            Member _member = controlParam.getMember(false, dimension.getNumber());
            if (null == _member) {
                ControlException.notExistMember(ControlException.notExistByMember1(dimension, bizModel, dimension.getId()));
                return;
            }
            key.append(dimension.getShortNumber()).append('@').append(_member.getNumber()).append('!');

        }
    }

    /**
     * Row counterpart of the method above: resolves each dimension's member id from its record
     * column and turns it into a member number through the model cache.
     */
    private void getMemberkey(BgControlData controlData, BizModel bizModel, StringBuilder key, Map<String, String> _fields, IModelCacheHelper modelCacheHelper, Row row) {

        key.setLength(0);

        for (Dimension dimension : bizModel.getDimensions()) {
            if (dimension.getNumber().equals(SysDimensionEnum.ChangeType.getNumber()))
                continue;

            String _field;

            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                _field = BgControlUtils.getUserDefinedIdField(dimension);
            } else {
                _field = _fields.get(dimension.getNumber());
            }

            // The column comes from the model's common field map, or from the user-defined id
            // column for a user-defined dimension.
            Long _memberId = row.getLong(_field);
            // For Period and BudgetPeriod the key uses foccperiodid whenever that column holds a
            // non-zero value, instead of the row's own period id.
            if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())||SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                Long occperiodid = row.getLong("foccperiodid");
                if ( !(occperiodid == null || occperiodid==0L)) {
                    _memberId = occperiodid;
                }
            }

            // The member here is the cache type rather than the model Member used above. A missing
            // member calls the exception helper and stops with a partial key.
            kd.epm.eb.common.cache.impl.Member _member = modelCacheHelper.getMember(dimension.getNumber(), _memberId);
            if (null == _member) {
                ControlException.notExistMember(ControlException.notExistByMember1(dimension, bizModel, _memberId));
                return;
            }
            key.append(dimension.getShortNumber()).append('@').append(_member.getNumber()).append('!');

        }
    }

    /**
     * Collects the entry ids of current rows whose source id is in sourceIds. Any null argument
     * gives null; otherwise the result is a set that may be empty.
     */
    protected Set<Long> getControlBizEntryIds(String sourceIdProp, String sourceEntryIdProp, DynamicObjectCollection entries, Set<String> sourceIds) {

        if (null == sourceIdProp || null == entries || null == sourceIds)
            return null;

        if (null == sourceEntryIdProp)
            return null;

        Set<Long> entryIds = new HashSet<>();

        Long entryId = 0L;

        DynamicObject entry = null;

        String sourceId = null;
        int in = entries.size();
        for (int i = 0; i < in; i++) {

            entry = entries.get(i);

            sourceId = entry.getString(sourceIdProp);

            if (StringUtils.isNotEmpty(sourceId) && sourceIds.contains(sourceId)) {

                entryId = entry.getLong(sourceEntryIdProp);
                // Null and zero ids are skipped, so they never reach the query filter.
                if(entryId!=null && entryId.compareTo(0L) != 0 ){
                    entryIds.add(entryId);
                }

            }
        }
        return entryIds;

    }

}
