/*
 * Exercises the dispatch bill service and validator on the two example bills: submit checks per
 * page and operation, the check for an in-post equal to the main post, how presubmit plug-in
 * messages are combined, status changes and notices on submit, the probation warning and export
 * rows, queries and leader lookups, termination when a person leaves, and the updates of
 * in-position, work role and job. Each test starts from fill() and changes bills through save() or
 * copy(), which write to the store and read the bill back, so assertions see stored values. byId()
 * turns results keyed by bill object into id-keyed maps, assertStatus() compares status fields,
 * and message() reads published notices by index.
 */
package kd.hr.ham.business;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static kd.hr.ham.common.dispatch.enums.DispatchPageTypeEnum.DISPATCH_IN;
import static kd.hr.ham.common.dispatch.enums.DispatchPageTypeEnum.DISPATCH_OUT;
import static kd.hr.ham.example.DispatchExampleData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MQFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.business.domain.service.bill.IDispatchValidatorService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.example.DispatchExampleData;

class DispatchBillJobsTest {

    /**
     * Validator messages compared verbatim; BILL_IN_FIRST gets WANG_DIRECTOR because its deptin
     * and positionin equal WANG's main post.
     */
    private static final String OUT_STATUS = "单据状态必须是“待派出部门提交”、“待派出部门重新提交”才能提交。";
    private static final String IN_STATUS = "单据状态必须是“待派入部门提交”、“待派入部门重新提交”才能提交。";
    private static final String WANG_DIRECTOR = "所选人员“王五”派入任岗与主任职任岗一致，不可发起外派。";
    private static final String ZHANG_ON_DISPATCH = "所选人员“张三”已在外派中，不可发起外派。";
    private static final String ZHANG_IN_TRANSIT = "所选人员“张三”已经存在于外派单（WP-0009）中，不可发起外派。";
    private static final String BASE_LOCATION = "请按要求填写“常驻工作地”。";
    private static final String MULTI = "在需要指定下一步参与人的情况下不允许多选。";

    private final IDispatchBillService service = IDispatchBillService.getInstance();

    @BeforeEach
    void setUp() {
        DispatchExampleData.fill();
    }

    @AfterEach
    void tearDown() {
        // Clears every operation plug-in these tests install.
        for (String op : asList("presubmit", "discard", "preunsubmit", "predelete")) {
            OperationServiceHelper.setOperationPlugIn(op, null);
        }
    }

    private DynamicObject bill(long id) {
        return service.queryOneDispatch(id);
    }

    /**
     * Out-first bill first, then in-first; tests that read results by position rely on this order.
     */
    private DynamicObject[] bills() {
        return new DynamicObject[]{bill(BILL_OUT_FIRST), bill(BILL_IN_FIRST)};
    }

    /** 改写单据的字段并存库，返回重新读出的单据 */
    private DynamicObject save(long id, Object... values) {
        DynamicObject bill = bill(id);
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        ORM.create().save("ham_dispatch", bill);
        // The id is read as an Object; reloading returns the stored, reference-expanded form.
        return bill((Long) bill.get("id"));
    }

    /**
     * Duplicates a stored bill under a new id with all its fields, then applies values through
     * save(); e.g. copy(BILL_IN_FIRST, 2004L, ...) keeps the in-first statuses but belongs to
     * ZHANG.
     */
    private DynamicObject copy(long from, long id, Object... values) {
        DynamicObject bill = bill(from);
        bill.set("id", id);
        ORM.create().save("ham_dispatch", bill);
        return save(id, values);
    }

    /**
     * Collectors.toMap throws IllegalStateException if two bills share an id.
     */
    private static Map<Long, List<String>> byId(Map<DynamicObject, List<String>> result) {
        return result.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getLong("id"), Map.Entry::getValue));
    }

    /**
     * Checks only as many fields as values are given, in the order of keys; a null expected value
     * means the stored field is null.
     */
    private void assertStatus(long id, String... expected) {
        DynamicObject bill = bill(id);
        String[] keys = {"billstatus", "outstatus", "instatus", "dispatchstatus", "auditstatus", "submitnoticstatus"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], bill.getString(keys[i]), keys[i] + " of " + id);
        }
    }

    /**
     * Fewer published messages than index + 1 throws IndexOutOfBoundsException.
     */
    private static JSONObject message(String queue, int index) {
        return JSON.parseObject((String) MQFactory.getPublished(queue).get(index));
    }

    @Test
    void submitValidateReportsPageStatusDispatchTransitAndOverlap() {
        // On the out page BILL_OUT_FIRST passes; BILL_IN_FIRST fails the out-page status and the
        // main-post check.
        Map<Long, List<String>> result = byId(service.batchSubmitValidate(bills(), DISPATCH_OUT, "submit", false, true));
        assertEquals(emptyList(), result.get(BILL_OUT_FIRST));
        assertEquals(asList(OUT_STATUS, WANG_DIRECTOR), result.get(BILL_IN_FIRST));

        // A current dispatch record with dispstatus 1, an open copy WP-0009 with dispatchstatus 2
        // and change bill LZ-01 in status B each add one message for ZHANG, in that order.
        row("ham_dispatchrecord", 3001L, "depemp", ZHANG_DEPEMP, "dispstatus", "1", "iscurrentversion", true);
        copy(BILL_OUT_FIRST, 2009L, "billno", "WP-0009", "dispatchstatus", "2");
        row("hpfs_chgbill", 4001L, "billno", "LZ-01", "depemp", ZHANG_DEPEMP, "chgaction", 1010L, "billstatus", "B");
        result = byId(service.batchSubmitValidate(bills(), DISPATCH_OUT, "submit", false, true));
        assertEquals(asList(ZHANG_ON_DISPATCH, ZHANG_IN_TRANSIT, "人员“张三”存在离职单（LZ-01），不可发起外派。"),
                result.get(BILL_OUT_FIRST));

        // For modify the change bill is not reported, and BILL_IN_FIRST gets only the
        // modify-status message.
        result = byId(service.batchSubmitValidate(bills(), DISPATCH_OUT, "modify", false, true));
        assertEquals(asList(ZHANG_ON_DISPATCH, ZHANG_IN_TRANSIT), result.get(BILL_OUT_FIRST));
        assertEquals(singletonList("只能修改审批状态为“派出待提交”“派出待重新提交”的单据。"), result.get(BILL_IN_FIRST));
    }

    @Test
    void directorTipWhenInPostEqualsMainPostForEachPattern() {
        // The planned in-side fields all equal ZHANG's main post; otherDept has the same standard
        // position but deptin DEPT_B.
        DynamicObject plan = save(BILL_OUT_FIRST, "standardposout", STD_ENGINEER, "planpositionin", POS_ENGINEER,
                "planstandardposin", STD_ENGINEER, "planjob", JOB_RD, "plandepin", DEPT_A);
        DynamicObject otherDept = save(BILL_IN_FIRST, "standardposout", STD_ENGINEER, "standardposin", STD_ENGINEER,
                "deptin", DEPT_B);
        // For patterns 0, 1 and 2 the planned fields always match on the out page; otherDept
        // matches on the in page only for pattern 1.
        for (String pattern : asList("0", "1", "2")) {
            plan.set("planradiogroupfield", pattern);
            otherDept.set("inradiogroupfield", pattern);
            assertTrue(service.validateDispatchAsDirector(plan, DISPATCH_OUT), pattern);
            assertEquals("1".equals(pattern), service.validateDispatchAsDirector(otherDept, DISPATCH_IN), pattern);
        }
        // The planned fields are only compared on the out page.
        assertFalse(service.validateDispatchAsDirector(plan, DISPATCH_IN));
        // Submit reports the planned wording of the main-post message.
        assertEquals(singletonList("所选人员“张三”拟派入任岗与主任职任岗一致，不可发起外派。"), byId(service.batchSubmitValidate(
                new DynamicObject[]{plan}, DISPATCH_OUT, "submit", false, true)).get(BILL_OUT_FIRST));
    }

    @Test
    void presubmitMessagesAreMergedPerBill() {
        // The plug-in returns one message per bill, whatever entity is asked for.
        OperationServiceHelper.setOperationPlugIn("presubmit", (entity, ids) -> asList(
                new OperateErrorInfo(BILL_IN_FIRST, MULTI), new OperateErrorInfo(BILL_OUT_FIRST, BASE_LOCATION)));
        // On the in page MULTI appears for both bills, BASE_LOCATION only for BILL_OUT_FIRST, and
        // each bill's own status or main-post message follows the plug-in messages.
        Map<Long, List<String>> result = byId(service.batchSubmitValidate(bills(), DISPATCH_IN, "submit", false, false));
        assertEquals(asList(MULTI, BASE_LOCATION, IN_STATUS), result.get(BILL_OUT_FIRST));
        assertEquals(asList(MULTI, WANG_DIRECTOR), result.get(BILL_IN_FIRST));

        OperationResult op = OperationServiceHelper.executeOperate("presubmit", "ham_dispatchin",
                new Object[]{BILL_OUT_FIRST, BILL_IN_FIRST}, null);
        // From the raw operation result, the in page with true gives only MULTI for
        // BILL_OUT_FIRST, while the out page gives MULTI and BASE_LOCATION.
        assertEquals(singletonList(MULTI), service.getOperateResInfo(op, DISPATCH_IN, true).get(BILL_OUT_FIRST));
        assertEquals(asList(MULTI, BASE_LOCATION), service.getOperateResInfo(op, DISPATCH_OUT, true).get(BILL_OUT_FIRST));
    }

    @Test
    void aSecondSideSubmitDoesNotStopTheNoticeOfTheNextBill() {
        // The first bill has instatus 1 as well; the first notice published still belongs to 2002,
        // which ends submitted on its in side.
        service.batchCommitDispatchApply(new DynamicObject[]{save(BILL_OUT_FIRST, "instatus", "1"), bill(BILL_IN_FIRST)});
        assertEquals("2002", message("hpfs_chgrecord_queue", 0).getString("billId"));
        assertStatus(BILL_IN_FIRST, "B", null, "3", "2", null, "1");
    }

    @Test
    void submitSetsStatusesByOrderAndSendsTheNoticeOnce() {
        // A first-side submit sets billstatus B, the submitted side 3 and dispatchstatus 2, and
        // sends one notice per bill.
        service.batchCommitDispatchApply(bills());
        assertStatus(BILL_OUT_FIRST, "B", "3", null, "2", null, "1");
        assertStatus(BILL_IN_FIRST, "B", null, "3", "2", null, "1");
        // Index 1 is BILL_IN_FIRST's notice: person WANG, depemp WANG + 200 = 3203, action 502
        // from fill(), operation 1.
        JSONObject notice = message("hpfs_chgrecord_queue", 1);
        assertEquals(asList("2002", "" + WANG, "" + (WANG + 200), "502", "1"), asList(notice.getString("billId"),
                notice.getString("personId"), notice.getString("depEmpId"), notice.getString("actionId"), notice.getString("operation")));

        // The other side is made pending in the store; submitting it turns both bills G with both
        // sides 3 and auditstatus D.
        service.batchCommitDispatchApply(new DynamicObject[]{save(BILL_OUT_FIRST, "instatus", "1"),
            save(BILL_IN_FIRST, "outstatus", "2")});
        assertStatus(BILL_OUT_FIRST, "G", "3", "3", "2", "D", "1");
        assertStatus(BILL_IN_FIRST, "G", "3", "3", "2", "D", "1");
        // The second-side submit sends no further notice; the queue still holds one per bill.
        assertEquals(asList("2001", "2002"), MQFactory.getPublished("hpfs_chgrecord_queue").stream()
                .map(m -> JSON.parseObject((String) m).getString("billId")).collect(Collectors.toList()));
    }

    @Test
    void probationWarningAndConfirmExportRows() {
        List<DynamicObject> files = ORM.create().query("hspm_ermanfile", new QFilter("id", "in", asList(ZHANG_FILE, WANG_FILE)));
        // ZHANG's file has labor-relation status 1010 and gets the probation confirmation; WANG's
        // 1020 gets (false, null).
        assertEquals(Pair.of(true, "所选人员“张三”为试用期员工，请确认是否继续发起外派。"), service.validateDispatchLaborrel(files.get(0)));
        assertEquals(Pair.of(false, null), service.validateDispatchLaborrel(files.get(1)));

        DynamicObject[] bills = bills();
        // Rows follow the bill order; the passing bill has islegal 是 and no reason.
        List<Map<String, Object>> rows = service.initCommitConfirmExportData(bills,
                service.batchSubmitValidate(bills, DISPATCH_OUT, "submit", false, true), "ham_dispatchout");
        assertEquals("是", rows.get(0).get("islegal"));
        assertNull(rows.get(0).get("reason"));
        Map<String, Object> expected = new HashMap<>();
        // The failing bill's reason joins its messages with no separator, and outstatus stays null
        // because BILL_IN_FIRST never set it.
        Object[] values = {"id", BILL_IN_FIRST, "person.name", "王五", "person.number", "P" + WANG, "org", "总部",
            "billstatus", "待派出/派入部门提交", "outstatus", null, "instatus", "派入待提交", "islegal", "否",
            "reason", OUT_STATUS + WANG_DIRECTOR};
        for (int i = 0; i < values.length; i += 2) {
            expected.put((String) values[i], values[i + 1]);
        }
        assertEquals(expected, rows.get(1));
    }

    @Test
    void readsAndLeaderLookUpsAnswerFromTheStore() {
        assertEquals("WP-0001", service.queryOneDispatch(BILL_OUT_FIRST).getString("billno"));
        // Unknown ids give null, and queryDispatch drops them: three ids give two bills.
        assertNull(service.queryOneDispatch(9L));
        assertEquals("王五", service.queryOneDispatch(BILL_IN_FIRST, asList("billno", "ermanfile")).getString("ermanfile.name"));
        assertEquals(2, service.queryDispatch(new Object[]{BILL_OUT_FIRST, BILL_IN_FIRST, 9L}).length);
        DynamicObject[] inFirst = service.queryDispatch("billno", new QFilter[]{new QFilter("disoutinorder", "=", "2")});
        assertEquals("WP-0002", inFirst[0].getString("billno"));
        assertEquals(1, inFirst.length);

        // POS_ENGINEER's parent POS_MANAGER is held by LI; POS_MANAGER has no parent, so the next
        // lookup is empty.
        assertEquals(singletonList(LI), service.invokeGetSuperiorByRule(bill(BILL_OUT_FIRST), "deptout", "apositiontype", "positionout"));
        assertEquals(emptyList(), service.invokeGetSuperiorByRule(save(BILL_OUT_FIRST, "positionout", POS_MANAGER),
                "deptout", "apositiontype", "positionout"));
        // Only deptA has a main charge row.
        assertEquals(singletonList(LI), service.invokeGetMainChargeInfoByOrg(asList(DEPT_A, HQ)));
        assertEquals(emptyList(), service.invokeGetMainChargeInfoByOrg(singletonList(HQ)));
    }

    @Test
    void quittingPersonsOpenBillsAreStopped() {
        // LI has no bills; the call still returns true and BILL_OUT_FIRST is unchanged.
        assertTrue(service.terminateDispatch(LI, date(0), "离职", 1040L));
        assertStatus(BILL_OUT_FIRST, "A", "1", null, "1");

        // Submitting puts BILL_OUT_FIRST into approval, so it has a workflow to discard.
        service.batchCommitDispatchApply(new DynamicObject[]{bill(BILL_OUT_FIRST)});
        copy(BILL_IN_FIRST, 2003L, "billno", "WP-0003", "ermanfile", ZHANG_FILE, "person", ZHANG, "dispatchstatus", "3",
                "outstatus", "3", "instatus", "3");
        copy(BILL_IN_FIRST, 2004L, "billno", "WP-0004", "ermanfile", ZHANG_FILE, "person", ZHANG);
        // Cleared so the count below covers only the messages sent by this termination.
        MQFactory.clearPublished();
        List<String> discarded = new ArrayList<>();
        OperationServiceHelper.setOperationPlugIn("discard", (entity, ids) -> {
            discarded.add(entity + Arrays.toString(ids));
            return null;
        });
        assertTrue(service.terminateDispatch(ZHANG, date(0), "离职", 1040L));
        // Workflows are discarded for 2003 on the in page and 2001 on the out page; 2004 was never
        // submitted and is not listed.
        assertEquals(asList("ham_dispatchin[2003]", "ham_dispatchout[2001]"), discarded);
        // Each of ZHANG's bills ends F with every side status that was set at 4 and dispatchstatus
        // 5; WANG's bill is untouched.
        assertStatus(BILL_OUT_FIRST, "F", "4", null, "5");
        assertStatus(2003L, "F", "4", "4", "5");
        assertStatus(2004L, "F", null, "4", "5");
        assertStatus(BILL_IN_FIRST, "A", null, "1", "1");
        DynamicObject stopped = bill(2003L);
        assertEquals(asList("离职", 1040L, "1"), asList(stopped.get("terminatersn"), stopped.getLong("laborrelstatus"),
                stopped.get("stopnoticstatus")));
        assertNotNull(stopped.get("terminatetime"));
        // Two messages; the second is for 2003 with operation 3.
        assertEquals(2, MQFactory.getPublished("hpfs_chgrecord_queue").size());
        JSONObject stop = message("hpfs_chgrecord_queue", 1);
        assertEquals(asList("2003", "" + ZHANG, "3"), asList(stop.getString("billId"), stop.getString("personId"), stop.getString("operation")));
    }

    @Test
    void darkPositionWorkRoleAndJobOfTheDispatchInPost() {
        // Pattern 0 builds a new in-position from the standard position under deptin (DEPT_B_OLD);
        // pattern 2 builds one under DEPT_A with the bill's standardposin, job JOB_RD and start
        // date START.
        service.updateDarkPosition(new DynamicObject[]{save(BILL_OUT_FIRST, "inradiogroupfield", "0", "standardposin", STD_ENGINEER),
            save(BILL_IN_FIRST, "inradiogroupfield", "2")});
        DynamicObject byStd = bill(BILL_OUT_FIRST), byJob = bill(BILL_IN_FIRST);
        assertNotEquals(POS_OVERSEAS_OLD, byStd.getLong("positionin"));
        assertEquals(asList(STD_ENGINEER, DEPT_B_OLD), asList(byStd.getLong("positionin.stdposition"), byStd.getLong("positionin.adminorg")));
        assertNotEquals(POS_ENGINEER, byJob.getLong("positionin"));
        assertEquals(asList(byJob.getLong("standardposin"), DEPT_A, JOB_RD), asList(byJob.getLong("positionin.stdposition"),
                byJob.getLong("positionin.adminorg"), byJob.getLong("standardposin.job")));
        assertEquals(START, byJob.getDate("positionin.bsed"));

        // With jobin null the in-position is kept.
        service.updateDarkPosition(new DynamicObject[]{save(BILL_IN_FIRST, "jobin", null)});
        assertEquals(byJob.getLong("positionin"), bill(BILL_IN_FIRST).getLong("positionin"));

        DynamicObject byId = save(BILL_OUT_FIRST, "inradiogroupfield", "1", "jobin", null);
        byId.set("positionin", POS_ENGINEER);
        // Pattern 1 copies the work role of the chosen position POS_ENGINEER, 211; the first
        // bill's positionin is changed in memory only.
        service.updateWorkRole(new DynamicObject[]{byId, save(BILL_IN_FIRST, "inradiogroupfield", "1", "positionin", POS_ENGINEER)});
        assertEquals(asList(211L, 211L), asList(bill(BILL_OUT_FIRST).getLong("workrole"), bill(BILL_IN_FIRST).getLong("workrole")));

        // Pattern 0, and pattern 1 with POS_MANAGER and no jobin, both end with jobin JOB_RD.
        service.updateJob(new DynamicObject[]{save(BILL_OUT_FIRST, "inradiogroupfield", "0"),
            save(BILL_IN_FIRST, "inradiogroupfield", "1", "positionin", POS_MANAGER, "jobin", null)});
        assertEquals(asList(JOB_RD, JOB_RD), asList(bill(BILL_OUT_FIRST).getLong("jobin"), bill(BILL_IN_FIRST).getLong("jobin")));
    }

    @Test
    void unsubmitDeleteAndTerminateChecksFollowTheStatusesTheyName() {
        IDispatchValidatorService validator = IDispatchValidatorService.getInstance();
        // Only BILL_IN_FIRST is submitted, so the two bills differ in status.
        service.batchCommitDispatchApply(new DynamicObject[]{bill(BILL_IN_FIRST)});
        List<DynamicObject> bills = asList(bills());
        // The plug-ins target ids[1] for unsubmit and ids[0] for delete; the list is out-first
        // then in-first.
        OperationServiceHelper.setOperationPlugIn("preunsubmit", (entity, ids) -> singletonList(new OperateErrorInfo(ids[1], "审批流已处理")));
        OperationServiceHelper.setOperationPlugIn("predelete", (entity, ids) -> singletonList(new OperateErrorInfo(ids[0], "已被引用")));
        // Without an entity name the unsubmit plug-in's message does not appear for BILL_IN_FIRST.
        assertEquals("[{billstatus=只有发起方可以撤销发起方审批状态为“派出/派入已提交”的单据。}, {}]",
                results(validator.batchUnSubmitValidate(bills)));
        assertEquals("[{billstatus=只有发起方可以撤销发起方审批状态为“派出/派入已提交”的单据。}, {id=审批流已处理}]",
                results(validator.batchUnSubmitValidate(bills, "ham_dispatchin")));
        assertEquals("[{id=已被引用}, {billstatus=只有发起方可以删除审批状态为“待派出/派入部门提交”的单据。}]",
                results(validator.batchDeleteValidate(bills, "ham_dispatchout")));
        // Only bills in approval can be terminated; BILL_IN_FIRST passes after its submit.
        assertEquals("[{billstatus=只能终止外派状态为“外派审批中”的单据。}, {}]",
                results(validator.terminateValidate(bills, "ham_dispatchout")));
    }

    /**
     * Renders each context's result map in list order for a string comparison.
     */
    private static String results(List<DyObjValidateContext> contexts) {
        return contexts.stream().map(c -> c.getValidatorContext().getValidateResult()).collect(Collectors.toList()).toString();
    }
}
