/*
 * Exercises the back-bill services on the example data: termination by bill and by person, the
 * status checks for terminate, submit, unsubmit, delete, edit and save, the notice and effect
 * messages, making a back bill effective, and how effect success, failure or rollback changes the
 * dispatch record. Each test starts from fill(), builds a dispatch record with record() and back
 * bills with back(), and reads results back from the store or from the last message on a queue.
 * Operation plug-ins and the current user are set through static entry points, so tearDown resets
 * them after every test; a plug-in left in place would change the next test's results.
 */
package kd.hr.ham.business;

import static kd.hr.ham.example.DispatchExampleData.*;
import static kd.hr.hbp.common.util.HRDateTimeUtils.addDay;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.*;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.mq.MQFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.ham.business.domain.repository.bill.DispatchBackRepository;
import kd.hr.ham.business.domain.repository.dispatchrecord.DispatchRecordRepository;
import kd.hr.ham.business.domain.service.bill.IDispatchBackBillService;
import kd.hr.ham.business.domain.service.bill.IDispatchBackValidatorService;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.business.domain.service.common.IDispabackPersonChangeService;
import kd.hr.ham.business.domain.service.common.IDispatchPersonChangeService;
import kd.hr.ham.business.domain.service.common.IPersonAboutService;
import kd.hr.ham.business.domain.service.handler.DispatchBackHPFSTemplatePropertyHandler;
import kd.hr.ham.business.domain.service.record.DispatchRecordService;
import kd.hr.ham.common.dispatch.constants.AffactionConstants;
import kd.hr.ham.common.dispatch.enums.PersonChangeOperateTypeEnum;
import kd.sdk.hr.common.bean.DepempBean;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;

class DispatchBackJobsTest {

    @BeforeEach
    void setUp() {
        fill();
    }

    @AfterEach
    void tearDown() {
        // Null removes the plug-in; the list covers every operation name these tests replace.
        for (String op : Arrays.asList("wfdiscard", "presubmit", "preunsubmit", "predelete")) {
            OperationServiceHelper.setOperationPlugIn(op, null);
        }
        // Restored because two tests switch to users 7 and 9 and assert them as terminateuser and
        // modifier.
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Creates the dispatch employment file 3511 for ZHANG, reports BILL_OUT_FIRST's effect as
     * successful with it, and returns the dispatch record queried by that file id. Back bills are
     * built from this record and the effect message carries 3511 as oldErfileId, so record() must
     * run before back().
     */
    private static DynamicObject record() {
        // A second file for ZHANG next to the main file 3501; back() later finds 3501 through the
        // employee.
        row("hspm_ermanfile", 3511L, "person", ZHANG, "employee", ZHANG_EMPLOYEE, "depemp", ZHANG_DEPEMP, "name", "张三",
                "number", "P3001-1", "iscurrentversion", true);
        IDispatchPersonChangeService.getInstance().excutePersonChangeEffectSuccess(BILL_OUT_FIRST, 3511L);
        return DispatchRecordService.getInstance().queryOneDispatchRecord(3511L);
    }

    /**
     * Builds and saves a back bill in three layers, each overwriting keys set by the one before:
     * record-area fields, back-area fields from the primary file's card, then the fixed values.
     * For example the record area maps planenddate to enddate, and the fixed values replace it
     * with date(200). status sets backstatus and the billno suffix, so two backs of one record get
     * PF-A and PF-B.
     */
    private static DynamicObject back(DynamicObject record, String status) {
        IDispatchBackBillService service = IDispatchBackBillService.getInstance();
        DynamicObject back = DispatchBackRepository.getInstance().generateEmptyDynamicObject();
        service.buildRecordAreaParam(record).forEach(back::set);
        IPersonAboutService about = IPersonAboutService.getInstance();
        // The primary file is looked up through the record file's employee, giving ZHANG_FILE
        // rather than the dispatch file 3511.
        long mainFile = about.getPrimaryErManFile(record.getLong("ermanfile.employee")).getLong("id");
        service.buildBackAreaParam(about.getCardFields(mainFile)).forEach(back::set);
        Object[] values = {"billno", "PF-" + status, "backstatus", status, "ermanfile", record.get("ermanfile"),
            "dispatchrecord", record, "affaction", ACTION_BACK, "enddate", date(200), "effectstatus", "0",
            "submitnoticstatus", "0", "stopnoticstatus", "0"};
        for (int i = 0; i < values.length; i += 2) {
            back.set((String) values[i], values[i + 1]);
        }
        // Reloaded by id so references are expanded the same way as in later load() calls.
        return load(DispatchBackRepository.getInstance().saveOne(back).getLong("id"));
    }

    private static DynamicObject load(long id) {
        return IDispatchBackBillService.getInstance().queryOneDispatchBack(id);
    }

    /**
     * Parses only the last message; returns null when nothing was published on the queue since
     * fill() cleared the list.
     */
    private static JSONObject lastMessage(String queue) {
        List<Object> messages = MQFactory.getPublished(queue);
        return messages.isEmpty() ? null : JSON.parseObject((String) messages.get(messages.size() - 1));
    }

    @Test
    void terminateDiscardsSavedBackAndStopsSubmittedOne() {
        DynamicObject record = record();
        // A saved (A) and a submitted (B) back of the same record.
        DynamicObject saved = back(record, "A"), submitted = back(record, "B");
        List<Object> discarded = new ArrayList<>();
        // Records each workflow discard as entity name plus id instead of running it.
        OperationServiceHelper.setOperationPlugIn("wfdiscard", (entity, ids) -> {
            discarded.add(entity + ids[0]);
            return null;
        });
        RequestContext.get().setCurrUserId(7L);
        IDispatchBackBillService service = IDispatchBackBillService.getInstance();
        // Terminating a saved back discards no workflow and publishes no notice; it only marks
        // bill and back status F with the current user, reason and labor-relation status.
        assertEquals(Boolean.TRUE, service.terminate(saved, "离职", 1030L).get("success"));
        assertTrue(discarded.isEmpty());
        assertNull(lastMessage("hpfs_chgrecord_queue"));
        DynamicObject stored = load(saved.getLong("id"));
        assertEquals(Arrays.asList("F", "F", 7L, "离职", 1030L), Arrays.asList(stored.get("backstatus"),
                stored.get("billstatus"), stored.getLong("terminateuser"), stored.get("terminatersn"), stored.get("laborrelstatus")));
        assertNotNull(stored.getDate("terminatetime"));

        service.terminate(submitted, "调动");
        // Only the submitted back reached the workflow discard, so the list holds exactly one
        // entry.
        assertEquals(Collections.singletonList("ham_dispback" + submitted.getLong("id")), discarded);
        JSONObject notice = lastMessage("hpfs_chgrecord_queue");
        // Operation "3" goes with stopnoticstatus "1" on the stored bill.
        assertEquals(Arrays.asList("3", submitted.getString("id"), "ham_dispback"), Arrays.asList(notice.get("operation"),
                notice.get("billId"), notice.get("billSource")));
        stored = load(submitted.getLong("id"));
        assertEquals(Arrays.asList("F", "1", "调动"), Arrays.asList(stored.get("backstatus"), stored.get("stopnoticstatus"),
                stored.get("terminatersn")));
    }

    @Test
    void terminateByPersonFindsCurrentRecordAndItsBack() {
        IDispatchBackBillService service = IDispatchBackBillService.getInstance();
        // Before record() runs there is no dispatch record for ZHANG, so the call fails with the
        // person id in the message.
        Map<String, Object> noRecord = service.terminateByPerson(ZHANG, "离职", date(10), 1030L);
        assertEquals(Arrays.asList(false, "no valid record: 【" + ZHANG + "】"), Arrays.asList(noRecord.get("success"), noRecord.get("message")));
        // G is one of the statuses the terminate check accepts.
        DynamicObject back = back(record(), "G");
        Map<String, Object> result = service.terminateByPerson(ZHANG, "离职", date(10), 1030L);
        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObject stored = load(back.getLong("id"));
        assertEquals(Arrays.asList("F", "离职", 1030L, "1"), Arrays.asList(stored.get("backstatus"), stored.get("terminatersn"),
                stored.get("laborrelstatus"), stored.get("stopnoticstatus")));
        assertEquals("3", lastMessage("hpfs_chgrecord_queue").get("operation"));
        // The record is still found, but its only back is now F, so a repeat call reports no
        // usable back.
        assertEquals("no useful back: 【" + ZHANG + "】", service.terminateByPerson(ZHANG, "离职", date(10), 1030L).get("message"));
    }

    @Test
    void terminateCheckPassesOnlyInProcess() {
        DynamicObject back = back(record(), "A");
        // Only B, D and G pass; the check reads backstatus from the in-memory bill, so the status
        // is changed without saving.
        for (String status : Arrays.asList("A", "B", "C", "D", "F", "G")) {
            back.set("backstatus", status);
            Map<String, String> errors = IDispatchBackBillService.getInstance().terminateValidate(back)
                    .getValidatorContext().getValidateResult();
            assertEquals("BDG".contains(status), errors.isEmpty(), status);
        }
    }

    @Test
    void makeEffectiveRefreshesVersionsAndModifier() {
        DynamicObject back = back(record(), "C");
        RequestContext.get().setCurrUserId(9L);
        IDispatchBackBillService.getInstance().doValidDispatchBack(new DynamicObject[]{back});
        DynamicObject stored = load(back.getLong("id"));
        // The record held versions 104 and 204; the effective back holds the current versions of
        // the same boids, DEPT_B and POS_OVERSEAS, the back area keeps ZHANG's main post DEPT_A
        // and POS_ENGINEER, and modifier is the current user 9.
        assertEquals(Arrays.asList(DEPT_B, POS_OVERSEAS, DEPT_A, POS_ENGINEER, 9L), Arrays.asList(stored.getLong("deptin"),
                stored.getLong("positionin"), stored.getLong("deptback"), stored.getLong("positionback"), stored.getLong("modifier")));
    }

    @Test
    void backAndRecordAreasFromCardFieldsAndRecord() {
        IDispatchBackBillService service = IDispatchBackBillService.getInstance();
        // From ZHANG_FILE's card: country 701 comes from the workplace's country, cmpempback is
        // ZHANG + 300 = 3301 from person(), and pospatternback is "1".
        Map<String, Object> backArea = service.buildBackAreaParam(IPersonAboutService.getInstance().getCardFields(ZHANG_FILE));
        assertEquals(Arrays.asList(HQ, DEPT_A, POS_ENGINEER, STD_ENGINEER, JOB_RD, ZHANG, 701L, ZHANG + 300, "1"),
                Arrays.asList(backArea.get("companyback"), backArea.get("deptback"), backArea.get("positionback"),
                        backArea.get("poststandardback"), backArea.get("jobback"), backArea.get("person"),
                        backArea.get("countryback"), backArea.get("cmpempback"), backArea.get("pospatternback")));
        DynamicObject record = record();
        // The record area copies the in-side fields and maps the record's planenddate to enddate.
        Map<String, Object> recordArea = service.buildRecordAreaParam(record);
        assertEquals(Arrays.asList(record.get("deptin"), record.get("positionin"), record.get("baselocationin"),
                record.get("startdate"), record.get("planenddate")), Arrays.asList(recordArea.get("deptin"),
                recordArea.get("positionin"), recordArea.get("baselocationin"), recordArea.get("startdate"), recordArea.get("enddate")));
    }

    /**
     * Validates one back as ham_dispback and returns its field-to-message map; an empty map means
     * it passed.
     */
    private static Map<String, String> submitErrors(DynamicObject back) {
        return IDispatchBackValidatorService.getInstance().batchSubmitValidate(Collections.singletonList(back), "ham_dispback")
                .get(0).getValidatorContext().getValidateResult();
    }

    @Test
    void submitCheckFailsOnStatusRecordAndOverlap() {
        DynamicObject record = record();
        DynamicObject back = back(record, "D"), submitted = back(record, "B");
        // D passes, while B fails on billstatus.
        assertEquals(Collections.emptyMap(), submitErrors(back));
        assertEquals(Collections.singletonMap("billstatus", "单据状态必须是“待提交”、“待重新提交”才能提交。"), submitErrors(submitted));

        // A presubmit error is reported under the key id with the plug-in's message.
        OperationServiceHelper.setOperationPlugIn("presubmit", (entity, ids) -> Collections.singletonList(
                new OperateErrorInfo(ids[0], "工作流未结束")));
        assertEquals(Collections.singletonMap("id", "工作流未结束"), submitErrors(back));
        // Removed so the later checks in this test run without it.
        OperationServiceHelper.setOperationPlugIn("presubmit", null);

        // dispstatus "0" on the in-memory record gives the expired-record message; it is set back
        // to "1" before the next case.
        back.getDynamicObject("dispatchrecord").set("dispstatus", "0");
        assertEquals(Collections.singletonMap("dispatchrecord", "所选人员“张三”的外派档案为已失效，不可发起派返。"), submitErrors(back));
        back.getDynamicObject("dispatchrecord").set("dispstatus", "1");
        // A non-current row with the record's boid and datastatus "0" is reported as a pending
        // termination task.
        row("ham_dispatchrecord", 1000999L, "boid", record.getLong("boid"), "iscurrentversion", false, "datastatus", "0");
        assertEquals(Collections.singletonMap("dispatchrecord", "当前档案存在“待生效”的终止任务，请勿重复操作。"), submitErrors(back));

        // Resets the store so the change bills below are checked against a fresh record and back.
        fill();
        back = back(record(), "A");
        // Four change bills on ZHANG's depemp; only LZ-1 and QT-1 are reported, keyed person0 and
        // person1 in that order, so DD-1 and QT-2 do not block.
        row("hpfs_chgbill", 3001L, "billno", "LZ-1", "depemp", ZHANG_DEPEMP, "chgaction", 1010L, "billstatus", "B");
        row("hpfs_chgbill", 3002L, "billno", "DD-1", "depemp", ZHANG_DEPEMP, "chgaction", 1050L, "billstatus", "D");
        row("hpfs_chgbill", 3003L, "billno", "QT-1", "depemp", ZHANG_DEPEMP, "chgaction", 1099L, "billstatus", "D");
        row("hpfs_chgbill", 3004L, "billno", "QT-2", "depemp", ZHANG_DEPEMP, "chgaction", 1099L, "billstatus", "E");
        Map<String, String> expected = new LinkedHashMap<>();
        // Prompts 1001 and 1000 with the person name and bill number filled in.
        expected.put("person0", "人员“张三”存在离职单（LZ-1），不可发起外派。");
        expected.put("person1", "人员“张三”存在其他在途异动单（QT-1），不可发起外派。");
        assertEquals(expected, submitErrors(back));
    }

    @Test
    void otherChecksPassOnlyOnNamedStatuses() {
        DynamicObject back = back(record(), "A");
        IDispatchBackValidatorService service = IDispatchBackValidatorService.getInstance();
        List<DynamicObject> backs = Collections.singletonList(back);
        // Per status: unsubmit passes only for B, delete only for A, edit and save for A and D;
        // all read the in-memory status.
        for (String status : Arrays.asList("A", "B", "C", "D", "F", "G")) {
            back.set("backstatus", status);
            assertEquals("B".equals(status), service.batchUnSubmitValidate(backs, "ham_dispback").get(0)
                    .getValidatorContext().getValidateResult().isEmpty(), status);
            assertEquals("A".equals(status), service.batchDeleteValidate(backs, "ham_dispback").get(0)
                    .getValidatorContext().getValidateResult().isEmpty(), status);
            assertEquals("AD".contains(status), service.editValidate(back).getValidatorContext().getValidateResult().isEmpty());
            assertEquals("AD".contains(status), service.saveValidate(back).getValidatorContext().getValidateResult().isEmpty());
        }
        back.set("backstatus", "B");
        // With status B the unsubmit check otherwise passes, so the plug-in message is the only
        // entry, under id.
        OperationServiceHelper.setOperationPlugIn("preunsubmit", (entity, ids) -> Collections.singletonList(
                new OperateErrorInfo(ids[0], "已在审批中")));
        assertEquals(Collections.singletonMap("id", "已在审批中"), service.batchUnSubmitValidate(backs, "ham_dispback").get(0)
                .getValidatorContext().getValidateResult());
    }

    @Test
    void noticeAndEffectSendBackMessages() {
        DynamicObject back = back(record(), "B");
        IDispabackPersonChangeService service = IDispabackPersonChangeService.getInstance();
        // Notice: operation 1, actionId 503 (ACTION_BACK), depEmpId ZHANG_DEPEMP, and bsed the
        // back's enddate in milliseconds; submitnoticstatus becomes 1.
        service.excutePersonChangeNotice(new DynamicObject[]{back}, PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE);
        JSONObject notice = lastMessage("hpfs_chgrecord_queue");
        assertEquals(Arrays.asList("1", back.getString("id"), "ham_dispback", "ham_dispbackNotice_result_queue", "503", "" + ZHANG_DEPEMP,
                back.getDate("enddate").getTime()), Arrays.asList(notice.get("operation"), notice.get("billId"),
                notice.get("billSource"), notice.get("resultCallBackQueue"), notice.get("actionId"), notice.get("depEmpId"),
                notice.getLong("bsed")));
        assertEquals("1", load(back.getLong("id")).get("submitnoticstatus"));

        // Effect message: bsed is one day after enddate, oldErfileId is the dispatch file 3511
        // from record(), and effectstatus becomes 1.
        service.excutePersonChangeEffect(new DynamicObject[]{back}, PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE);
        JSONObject effect = lastMessage("hpfs_perchg_queue");
        JSONObject info = effect.getJSONObject("billdata").getJSONArray("bizInfoList").getJSONObject(0);
        assertEquals(Arrays.asList(1, "ham_dispback", back.getLong("id"), 503L, 3511L, addDay(back.getDate("enddate"), 1).getTime()),
                Arrays.asList(effect.get("operatetype"), info.get("billSource"), info.getLong("billId"), info.getLong("actionId"),
                        info.getLong("oldErfileId"), info.getLong("bsed")));
        assertEquals("1", load(back.getLong("id")).get("effectstatus"));
    }

    @Test
    void effectSuccessEndsRecordAndFailSetsThree() {
        DynamicObject record = record();
        DynamicObject back = back(record, "C");
        IDispabackPersonChangeService service = IDispabackPersonChangeService.getInstance();
        // Failure sets effectstatus 3; a later success still moves it to 2 and ends the record.
        service.excutePersonChangeEffectFail(back.getLong("id"));
        assertEquals("3", load(back.getLong("id")).get("effectstatus"));
        service.excutePersonChangeEffectSuccess(back.getLong("id"), ZHANG_FILE);
        assertEquals("2", load(back.getLong("id")).get("effectstatus"));
        // Re-read as the current version for the record id: dispstatus 0, termsource 1, end date
        // the back's enddate, with the back posts and the back bill id copied in.
        DynamicObject ended = DispatchRecordRepository.getInstance().queryCurrentOneByRecord(record.getLong("id"));
        assertEquals(Arrays.asList("0", "1", back.getDate("enddate"), POS_ENGINEER, DEPT_A, back.getLong("id")),
                Arrays.asList(ended.get("dispstatus"), ended.get("termsource"), ended.getDate("enddate"),
                        ended.getLong("positionback"), ended.getLong("adminorgback"), ended.getLong("dispback")));
    }

    @Test
    void personSaveThatFailsAfterItsSaveGoesToEffectFail() {
        DynamicObject record = record();
        DynamicObject back = back(record, "C");
        // A single baselocation row with businessstatus 1, passed below as hisDyns in the person
        // params.
        DynamicObjectCollection saved = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hrpi_baselocation"), null);
        saved.addNew().set("businessstatus", "1");
        PerChgBizInfoNew info = new PerChgBizInfoNew();
        info.setDy(back);
        info.setDepempList(Collections.singletonList(new DepempBean()));
        info.setPersonParams(Collections.singletonMap("data", Collections.singletonList(Collections.singletonMap("hisDyns", saved))));
        // 人员数据保存成功，但没有异动流水，设置主岗时出错：事务回滚，按生效失败处理
        DispatchBackHPFSTemplatePropertyHandler.getInstance().saveBatchPersonAttach(Collections.singletonList(info));
        // The effect is marked failed and the record stays in dispatch (dispstatus 1).
        assertEquals("3", load(back.getLong("id")).get("effectstatus"));
        assertEquals("1", DispatchRecordRepository.getInstance().queryCurrentOneByRecord(record.getLong("id")).get("dispstatus"));
    }

    @Test
    void newFlowBackOfANewFlowDispatchEndsItsPersonDataAndRecord() {
        DynamicObject in = IDispatchBillService.getInstance().queryOneDispatch(BILL_IN_FIRST);
        in.set("baselocationin", SINGAPORE);
        // New managing scope 1801 for the dispatch; it is later expected on the cmpemp of the
        // record's file.
        in.set("cmpempin", row("hbss_cmpemp", 1801L, "name", "新加坡管理范围"));
        ORM.create().save("ham_dispatch", in);
        // Runs the dispatch effect for the new-flow bill so person data and a dispatch record for
        // BILL_IN_FIRST exist.
        IDispatchPersonChangeService.getInstance().excutePersonChangeEffect(new DynamicObject[]{in},
                PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE);
        // 外派任职信息没有当前的管理范围
        DynamicObject scope = ORM.create().query("hrpi_managingscope").get(0);
        scope.set("iscurrentversion", false);
        ORM.create().save("hrpi_managingscope", scope);
        DynamicObject record = ORM.create().query("ham_dispatchrecord", new QFilter("dispatch", "=", BILL_IN_FIRST)).get(0);
        DynamicObject back = back(record, "C");
        // New-flow end action, back date 150 days out and Beijing as the back location; the bill
        // is saved again before the effect runs.
        back.set("affaction", AffactionConstants.DISP_END_AFFACTION_NEW);
        back.set("backdate", date(150));
        back.set("baselocationback", BEIJING);
        DispatchBackRepository.getInstance().saveOne(back);
        IDispabackPersonChangeService.getInstance().excutePersonChangeEffect(new DynamicObject[]{back},
                PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE);

        // Neither new-flow effect published on the person-change queue; the results are checked in
        // the store instead.
        assertNull(lastMessage("hpfs_perchg_queue"));
        DynamicObject stored = load(back.getLong("id"));
        assertEquals(Arrays.asList("2", back.getDate("backdate"), POS_ENGINEER), Arrays.asList(stored.get("effectstatus"),
                stored.getDate("b_effectivedate"), stored.getLong("ba_d_position")));
        assertEquals("0", DispatchRecordRepository.getInstance().queryCurrentOneByRecord(record.getLong("id")).get("dispstatus"));
        // The cmpemp of the record's file ends on backdate with businessstatus 2 and holds scope
        // 1801.
        DynamicObject cmpEmp = ORM.create().query("hrpi_cmpemp", new QFilter("id", "=", record.getLong("ermanfile.cmpemp"))).get(0);
        assertEquals(Arrays.asList(1801L, "2", back.getDate("backdate")), Arrays.asList(cmpEmp.getLong("managingscope"),
                cmpEmp.get("businessstatus"), cmpEmp.getDate("sysenddate")));
        // 外派的雇佣档案、任职结束，主任职档案及其常驻工作地为当前版本
        assertEquals(Collections.singletonList(WANG_FILE), ORM.create().query("hspm_ermanfile", new QFilter("person", "=", WANG),
                new QFilter("iscurrentversion", "=", "1")).stream().map(file -> file.getLong("id")).collect(Collectors.toList()));
        // WANG's employee id is WANG + 100 = 3103; exactly one current base location remains,
        // Beijing, starting on backdate.
        List<DynamicObject> locations = ORM.create().query("hrpi_baselocation", new QFilter("employee", "=", WANG + 100),
                new QFilter("iscurrentversion", "=", "1"));
        assertEquals(Arrays.asList(1, BEIJING, back.getDate("backdate"), "1"), Arrays.asList(locations.size(),
                locations.get(0).getLong("location"), locations.get(0).getDate("startdate"), locations.get(0).get("businessstatus")));
    }
}
