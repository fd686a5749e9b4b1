/*
 * Tests the write-off parameters WriteOffsUtils builds, each test on a cleared store, a fresh
 * WriteOffsData and one source bill with a 100 line on A1 (kind A) and a 50 line on A2 (kind B).
 * Most tests go through executeWriteOff, which gives the source configuration scheme S1, sets an
 * execute write-off, records the full amounts of both lines as executed and runs an EXECUTE
 * write-off of the given entries. They then check how many parameters come back and their amounts,
 * which are the written-off values negated and held to what the record allows.
 */
package kd.epm.eb.control.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.BgControlParameter;

class WriteOffsUtilsTest {

    private WriteOffsData data;

    private DynamicObject source;

    @BeforeEach
    void setUp() {
        // Cleared before new data is built so that objects saved by an earlier test are not found.
        MemoryStore.reset();
        data = new WriteOffsData();
        source = data.source(new Object[]{data.a1, "100", "A"}, new Object[]{data.a2, "50", "B"});
    }

    /** Executed source (scheme with the condition): both lines recorded; the write-off of each entry. */
    private List<IControlParam> executeWriteOff(String condition, Object... lines) {
        // The source scheme uses the same key S1 as the current configuration's scheme.
        data.scheme(data.srcConfig, "S1", condition);
        data.writeOff("executewriteoff");
        data.record(source, data.execute, data.a1, "100");
        data.record(source, data.execute, data.a2, "50");
        return new ArrayList<>(data.run(ControlTypeEnum.EXECUTE, lines));
    }

    /**
     * compareTo is used instead of equals so that a different scale, such as -30 against -30.00,
     * still matches; the order of params must match the order of amounts.
     */
    private static void assertAmounts(List<IControlParam> params, String... amounts) {
        assertEquals(amounts.length, params.size());
        for (int i = 0; i < amounts.length; i++) {
            assertEquals(0, new BigDecimal(amounts[i]).compareTo(params.get(i).getAmount()), "amount " + i);
        }
    }

    @Test
    void writeOffOfExecutedSourceGivesNegativeParams() {
        List<IControlParam> params = executeWriteOff(null, source, 0, "30", source, 1, "20");

        assertAmounts(params, "-30", "-20");
        // True because the current configuration now has a write-off row; the last test shows
        // false without one.
        assertTrue(WriteOffsUtils.verifyWriteOffs(new BgControlParameter(WriteOffsData.CUR, data.current, "billno", ControlTypeEnum.EXECUTE)));
        for (IControlParam param : params) {
            assertTrue(param.isWriteOffs());
            assertEquals(ControlTypeEnum.EXECUTE, param.getControlType());
            assertEquals("CUR-1", param.getBizNumber());
            assertEquals(String.valueOf(source.getLong("id")), param.getRefBizId());
            assertEquals(String.valueOf(data.current.getLong("id")), param.getBizId());
        }
        assertEquals("A1", params.get(0).getMember(false, "Account").getNumber());
    }

    @Test
    void valueBeyondTheRecordedBalanceIsClamped() {
        // 150 against a recorded 100 gives -100.
        assertAmounts(executeWriteOff(null, source, 0, "150"), "-100");
    }

    @Test
    void twoEntriesOnOneSourceLineReverseNoMoreThanRecorded() {
        // both entries end on the line's one param: the second only adds what the first left
        List<IControlParam> params = executeWriteOff(null, source, 0, "60", source, 0, "70");
        // With 60 and then 70 on a 100 record, the first takes 60 and the second only 40, so the
        // total is -100.
        assertAmounts(params, "-100");
        assertEquals(String.valueOf(source.getLong("id")), params.get(0).getRefBizId());
    }

    @Test
    void occupationWriteOffLeavesOutExecutedSources() {
        // This source has both an occupation record and an execute record of 80 on A1.
        DynamicObject executed = data.source(new Object[]{data.a1, "80", "A"});
        data.scheme(data.srcConfig, "S1", null);
        data.writeOff("occupationwriteoff");
        data.record(source, data.occupation, data.a1, "100");
        data.record(executed, data.occupation, data.a1, "80");
        data.record(executed, data.execute, data.a1, "80");

        // The 30 on the executed source gives no parameter, so only the first source's -30 is
        // left.
        List<IControlParam> params = new ArrayList<>(data.run(ControlTypeEnum.OCCUPATION, source, 0, "30", executed, 0, "30"));

        assertAmounts(params, "-30");
        assertEquals(String.valueOf(source.getLong("id")), params.get(0).getRefBizId());
        assertEquals(ControlTypeEnum.OCCUPATION, params.get(0).getControlType());
    }

    @Test
    void schemeConditionLeavesOutARow() {
        String kindA = "[{\"field\": \"entryentity.kind\", \"compare\": \"=\", \"value\": \"A\"}]";
        assertAmounts(executeWriteOff(kindA, source, 0, "30", source, 1, "20"), "-30");
    }

    @Test
    void memberKeyWithoutRecordDropsTheParam() {
        // the other source's A2 line has no record
        DynamicObject other = data.source(new Object[]{data.a1, "80", "A"}, new Object[]{data.a2, "40", "B"});
        // Only the A1 line of the other source is recorded, so its A2 entry of 20 is dropped and
        // -30 remains.
        data.record(other, data.execute, data.a1, "80");

        assertAmounts(executeWriteOff(null, other, 0, "30", other, 1, "20"), "-30");
    }

    @Test
    void writeOffOverMoreSchemesThanTheExecutionFails() {
        // With S1 added by executeWriteOff, the source has two schemes while the current bill runs
        // on only S1.
        data.scheme(data.srcConfig, "S2", null);

        KDBizException e = assertThrows(KDBizException.class, () -> executeWriteOff(null, source, 0, "30"));
        assertTrue(e.getMessage().contains("more control schemes"), e.getMessage());
    }

    @Test
    void noWriteOffConfigurationIsNoWriteOff() {
        // The bill is never saved and the current configuration has no write-off row, because
        // writeOff() is not called.
        DynamicObject bill = WriteOffsData.obj(WriteOffsData.CUR, "id", 1L, "billno", "CUR-1");

        assertFalse(WriteOffsUtils.verifyWriteOffs(new BgControlParameter(WriteOffsData.CUR, bill, "billno", ControlTypeEnum.EXECUTE)));
    }
}
