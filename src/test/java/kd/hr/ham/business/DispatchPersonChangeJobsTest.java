/*
 * Exercises the dispatch person-change service against example data reloaded before every test. It
 * covers notice callbacks, the effect step in two flows, the effect success and failure callbacks,
 * and the overlap check against pending change bills. In the outbound bill's flow, effect
 * publishes a JSON message to hpfs_perchg_queue; in the inbound bill's flow, it saves the person
 * file itself and publishes nothing. Helpers read bills back through the bill service and query
 * the ORM store, so every assertion sees what the service saved rather than the objects the test
 * holds.
 */
package kd.hr.ham.business;

import static java.util.Arrays.asList;
import static kd.hr.ham.example.DispatchExampleData.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.business.domain.service.common.IDispatchPersonChangeService;
import kd.hr.ham.business.domain.service.handler.DispatchHPFSTemplatePropertyHandler;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;
import kd.hr.ham.business.domain.status.dto.CrossValidateResDto;
import kd.hr.ham.common.dispatch.enums.PersonChangeOperateTypeEnum;
import kd.sdk.hr.common.bean.DepempBean;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DispatchPersonChangeJobsTest {

    private final IDispatchPersonChangeService service = IDispatchPersonChangeService.getInstance();

    @BeforeEach
    void fillStore() {
        // Each test expects to start from the example data alone: the queue assertions count from
        // zero and the file queries expect one new file.
        fill();
    }

    @Test
    void noticeResultsSetTheStatusOfTheEchoedOperation() {
        // The second argument names the operation the notice answers: "1" sets submitnoticstatus
        // and "3" sets stopnoticstatus, while success stores "2" and fail stores "3". Traced here,
        // the outbound bill ends with submit "2" and stop "3", and the inbound bill with submit
        // "3" and stop "2".
        service.excutePersonChangeNoticeSuccess(BILL_OUT_FIRST, "1");
        service.excutePersonChangeNoticeFail(BILL_OUT_FIRST, "3");
        service.excutePersonChangeNoticeSuccess(BILL_IN_FIRST, "3");
        service.excutePersonChangeNoticeFail(BILL_IN_FIRST, "1");
        assertEquals(asList("2", "3"), asList(bill(BILL_OUT_FIRST).get("submitnoticstatus"), bill(BILL_OUT_FIRST).get("stopnoticstatus")));
        assertEquals(asList("3", "2"), asList(bill(BILL_IN_FIRST).get("submitnoticstatus"), bill(BILL_IN_FIRST).get("stopnoticstatus")));
    }

    @Test
    void effectOfOldFlowPublishesTheAckOnceUntilItFails() {
        // The first effect sets effectstatus to "1"; the second call, made while the status is
        // still "1", publishes nothing, so the queue holds one message.
        effect(BILL_OUT_FIRST);
        assertEquals("1", bill(BILL_OUT_FIRST).get("effectstatus"));
        effect(BILL_OUT_FIRST);
        List<Object> sent = MQFactory.getPublished("hpfs_perchg_queue");
        assertEquals(1, sent.size());
        JSONObject message = JSONObject.parseObject((String) sent.get(0));
        assertEquals(1, message.getIntValue("operatetype"));
        JSONObject info = message.getJSONObject("billdata").getJSONArray("bizInfoList").getJSONObject(0);
        // The first bizInfoList entry carries action 501, bill 2001 with number WP-0001, and the
        // person's old file, person, employee and depemp ids. The old comemp is ZHANG + 300, and
        // bsed is the dispatch start in epoch milliseconds.
        assertEquals(asList(501L, 2001L, "WP-0001", ZHANG_FILE, ZHANG, ZHANG_EMPLOYEE, ZHANG_DEPEMP, ZHANG + 300, START.getTime()),
                asList(info.getLong("actionId"), info.getLong("billId"), info.getString("billNo"), info.getLong("oldErfileId"),
                        info.getLong("oldPersonId"), info.getLong("oldEmployeeId"), info.getLong("oldDepempId"),
                        info.getLong("oldComempId"), info.getLong("bsed")));
        // dataRow maps each entity to the row ids the change touches, here the person's base
        // location row and the dispatch bill itself.
        assertEquals(JSONObject.parseObject("{\"hrpi_baselocation\":[" + (ZHANG + 600) + "],\"ham_dispatch\":[2001]}"), info.getJSONObject("dataRow"));

        // Once the fail callback sets effectstatus to "3", effect may publish again, so a second
        // message appears.
        service.excutePersonChangeEffectFail(BILL_OUT_FIRST);
        assertEquals("3", bill(BILL_OUT_FIRST).get("effectstatus"));
        effect(BILL_OUT_FIRST);
        assertEquals(2, MQFactory.getPublished("hpfs_perchg_queue").size());
    }

    @Test
    void effectSuccessCreatesOneRecordAndMakesTheBillEffective() {
        // Adds a non-current job version sharing the boid JOB_RD and points the bill at it, so
        // success can be seen writing the boid back as jobin.
        row("hbjm_jobhr", 402L, "name", "研发（旧）", "boid", JOB_RD, "iscurrentversion", false);
        DynamicObject out = bill(BILL_OUT_FIRST);
        out.set("jobin", 402L);
        ORM.create().save("ham_dispatch", out);
        // The new person file whose id success receives, as if returned by the person-change
        // system.
        row("hspm_ermanfile", 1511L, "person", ZHANG, "employee", ZHANG_EMPLOYEE, "iscurrentversion", true);

        service.excutePersonChangeEffectSuccess(BILL_OUT_FIRST, 1511L);
        // Repeating the success callback must not add a second dispatch record.
        service.excutePersonChangeEffectSuccess(BILL_OUT_FIRST, 1511L);
        out = bill(BILL_OUT_FIRST);
        // After success, effectstatus is "2", auditstatus "E" and dispatchstatus "4", and deptin
        // and positionin hold DEPT_B and POS_OVERSEAS.
        assertEquals(asList("2", "E", "4", DEPT_B, POS_OVERSEAS, JOB_RD), asList(out.get("effectstatus"), out.get("auditstatus"),
                out.get("dispatchstatus"), out.getLong("deptin"), out.getLong("positionin"), out.getLong("jobin")));
        assertNotNull(out.getDate("effecttime"));
        List<DynamicObject> records = rows("ham_dispatchrecord", "dispatch", BILL_OUT_FIRST);
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        // The record links file 1511 with dispstatus "1". Its outbound side comes from the
        // person's current job (HQ, DEPT_A, POS_ENGINEER), while deptin and positionin keep the
        // _OLD ids.
        assertEquals(asList(1511L, "1", HQ, DEPT_A, POS_ENGINEER, DEPT_B_OLD, POS_OVERSEAS_OLD, 702L),
                asList(record.getLong("ermanfile"), record.get("dispstatus"), record.getLong("companyout"), record.getLong("deptout"),
                        record.getLong("positionout"), record.getLong("deptin"), record.getLong("positionin"), record.getLong("countryin")));
    }

    @Test
    void overlapCheckGivesTheMessageOfEachPersonChange() {
        // Every bill has status "B" and belongs to Zhang's depemp except 3011; chgaction picks the
        // rule, and the expected list below pairs each bill with its outcome in creation order.
        chgBill(3001L, "Q1", ZHANG_DEPEMP, 201010L);
        chgBill(3002L, "R1", ZHANG_DEPEMP, 1020L);
        chgBill(3003L, "H1", ZHANG_DEPEMP, 1030L);
        chgBill(3004L, "G1", ZHANG_DEPEMP, 1040L);
        chgBill(3005L, "T1", ZHANG_DEPEMP, 1050L, "arealityposition", POS_ENGINEER);
        chgBill(3006L, "T2", ZHANG_DEPEMP, 1060L, "arealitystposition", STD_ENGINEER);
        chgBill(3007L, "T3", ZHANG_DEPEMP, 1050L, "arealityposition", POS_MANAGER);
        chgBill(3008L, "P1", ZHANG_DEPEMP, 1070L, "position", POS_ENGINEER);
        chgBill(3009L, "P2", ZHANG_DEPEMP, 1070L, "position", POS_MANAGER);
        chgBill(3010L, "X1", ZHANG_DEPEMP, 1999L);
        chgBill(3011L, "P3", WANG + 200, 1070L, "stdposition", STD_ENGINEER);

        // T1 and T2 target the dto's position or standard position and are errors, but T3 targets
        // another position and only warns. P1 shares the position and is an error, P2 does not and
        // gives "ignore:null", and X1 falls to the generic in-transit error.
        assertEquals(asList("error:人员“张三”存在离职单（Q1），不可发起外派。", "error:人员“张三”存在退休单（R1），不可发起外派。",
                "error:人员“张三”存在再入职单（H1），不可发起外派。", "error:人员“张三”存在转正单（G1），不可发起外派。",
                "error:人员“张三”存在调往同一岗位的调动单（T1），不可发起外派。", "error:人员“张三”存在调往同一岗位的调动单（T2），不可发起外派。",
                "warn:人员“张三”存在在途调动单（T3），请注意。", "error:人员“张三”存在同岗位的兼职单（P1），不可发起外派。",
                "ignore:null", "error:人员“张三”存在其他在途异动单（X1），不可发起外派。"),
                messages(service.excutePersonOverlapCheckByParam(dto(BILL_OUT_FIRST, "张三", ZHANG_DEPEMP, "1"))));

        // The batch form returns results keyed by bill id. With a null position type, both
        // part-time bills (indexes 7 and 8) give "ignore:null"; with type "0", Wang's P3 matches
        // on standard position alone.
        Map<Long, CrossValidateResDto> batch = service.excutePersonOverlapCheckByParams(
                asList(dto(BILL_OUT_FIRST, "张三", ZHANG_DEPEMP, null), dto(BILL_IN_FIRST, "王五", WANG + 200, "0")));
        assertEquals(asList("ignore:null", "ignore:null"), messages(batch.get(BILL_OUT_FIRST)).subList(7, 9));
        assertEquals(Collections.singletonList("error:人员“王五”存在同岗位的兼职单（P3），不可发起外派。"), messages(batch.get(BILL_IN_FIRST)));

        // Without a depemp id, the check still echoes the bill id and name but yields no messages.
        CrossValidateResDto failed = service.excutePersonOverlapCheckByParam(dto(BILL_OUT_FIRST, "张三", null, "1"));
        assertEquals(asList(BILL_OUT_FIRST, "张三"), asList(failed.getBillId(), failed.getPersonName()));
        assertTrue(failed.getMsgs().isEmpty());
    }

    @Test
    void newFlowEffectSavesThePersonFileAndSucceeds() {
        DynamicObject in = bill(BILL_IN_FIRST);
        in.set("baselocationin", BEIJING);
        // The inbound bill is saved with a base location first, so the new flow reads it from the
        // store.
        effectNewFlow(in);

        DynamicObject file = newFile();
        DynamicObject posRel = rows("hrpi_empposorgrel", "id", file.getLong("empposrel")).get(0);
        // The new position relation is not primary ("0"), has type "1" and sits on POS_ENGINEER
        // under the new file's own depemp.
        assertEquals(asList("0", "1", POS_ENGINEER, file.getLong("depemp")), asList(posRel.get("isprimary"),
                posRel.get("apositiontype"), posRel.getLong("position"), posRel.getLong("depemp")));
        assertNotEquals(WANG + 200, file.getLong("depemp"));
        // The company is unchanged, so the file keeps cmpemp WANG + 300, the base location keeps
        // one row and no cmpemp row is added.
        assertEquals(WANG + 300, file.getLong("cmpemp"));
        assertEquals(1, rows("hrpi_baselocation", "employee", WANG + 100).size());
        assertEquals(3, ORM.create().query("hrpi_cmpemp").size());
        in = bill(BILL_IN_FIRST);
        assertEquals(asList("2", "4"), asList(in.get("effectstatus"), in.get("dispatchstatus")));
        assertEquals(file.getLong("id"), rows("ham_dispatchrecord", "dispatch", BILL_IN_FIRST).get(0).getLong("ermanfile"));
        assertTrue(MQFactory.getPublished("hpfs_perchg_queue").isEmpty());
    }

    @Test
    void newFlowEffectMovesCompanyAndBaseLocationWhenTheyChange() {
        DynamicObject in = bill(BILL_IN_FIRST);
        in.set("baselocationin", SINGAPORE);
        // row returns the saved object, which the bill holds as its inbound company scope; 1802
        // gives the old cmpemp a current managing scope.
        in.set("cmpempin", row("hbss_cmpemp", 1801L, "name", "新加坡管理范围"));
        row("hrpi_managingscope", 1802L, "cmpemp", WANG + 300, "startdate", date(-400), "iscurrentversion", true,
                "businessstatus", "1", "datastatus", "1");
        effectNewFlow(in);
        // 原任职信息归档，系统截止日期为外派开始日期
        DynamicObject oldCmpEmp = rows("hrpi_cmpemp", "id", WANG + 300).get(0);
        assertEquals(asList("2", START), asList(oldCmpEmp.get("businessstatus"), oldCmpEmp.getDate("sysenddate")));

        // The new cmpemp takes managing scope 1801 while company and employee carry over.
        DynamicObject cmpEmp = rows("hrpi_cmpemp", "id", newFile().getLong("cmpemp")).get(0);
        assertEquals(asList(1801L, HQ, WANG + 100), asList(cmpEmp.getLong("managingscope"), cmpEmp.getLong("company"),
                cmpEmp.getLong("employee")));
        // Keyed by location: the old Beijing row is archived with status "2" and the new Singapore
        // row is active with "1".
        Map<Long, DynamicObject> locations = rows("hrpi_baselocation", "employee", WANG + 100).stream()
                .collect(Collectors.toMap(one -> one.getLong("location"), one -> one));
        assertEquals("2", locations.get(BEIJING).get("businessstatus"));
        assertEquals("1", locations.get(SINGAPORE).get("businessstatus"));
    }

    @Test
    void failedPersonFileSaveGoesToEffectFail() {
        PerChgBizInfoNew info = new PerChgBizInfoNew();
        info.setDy(bill(BILL_IN_FIRST));
        info.setDepempList(Collections.singletonList(new DepempBean()));
        Map<String, Object> params = new HashMap<>();
        // An empty data list in the person params makes the save report nothing saved, which the
        // handler turns into effect status "3" and no record.
        params.put("data", Collections.emptyList());
        info.setPersonParams(params);
        DispatchHPFSTemplatePropertyHandler.getInstance().saveBatchPersonAttach(Collections.singletonList(info));
        assertEquals("3", bill(BILL_IN_FIRST).get("effectstatus"));
        assertTrue(rows("ham_dispatchrecord", "dispatch", BILL_IN_FIRST).isEmpty());
    }

    private void effect(long billId) {
        // Always uses the create operate type, the type both flows under test take.
        service.excutePersonChangeEffect(new DynamicObject[]{bill(billId)}, PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE);
    }

    private void effectNewFlow(DynamicObject in) {
        ORM.create().save("ham_dispatch", in);
        effect(BILL_IN_FIRST);
    }

    private static DynamicObject newFile() {
        // The new file is Wang's only file besides WANG_FILE; exactly one is required.
        List<DynamicObject> files = ORM.create().query("hspm_ermanfile", new QFilter("person", "=", WANG),
                new QFilter("id", "!=", WANG_FILE));
        assertEquals(1, files.size());
        return files.get(0);
    }

    private static DynamicObject bill(long id) {
        return IDispatchBillService.getInstance().queryOneDispatch(id);
    }

    private static List<DynamicObject> rows(String entity, String field, Object value) {
        return ORM.create().query(entity, new QFilter(field, "=", value));
    }

    /**
     * values holds extra field/value pairs applied over the defaults, so ("position",
     * POS_ENGINEER) sets one field; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static void chgBill(long id, String billNo, long depEmp, long action, Object... values) {
        DynamicObject bill = row("hpfs_chgbill", id, "billno", billNo, "depemp", depEmp, "chgaction", action, "billstatus", "B",
                "adminorg", DEPT_A);
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        ORM.create().save("hpfs_chgbill", bill);
    }

    private static CrossValidateParamDto dto(long billId, String name, Long depEmp, String posType) {
        CrossValidateParamDto dto = new CrossValidateParamDto();
        dto.setBillId(billId);
        dto.setPersonName(name);
        // A null depemp stays null rather than becoming the text "null", which the failed-check
        // case relies on.
        dto.setDepEmpId(depEmp == null ? null : depEmp.toString());
        dto.setPosType(posType);
        // Every position id and the inbound department are fixed, so the chgBill fields are
        // compared against POS_ENGINEER, STD_ENGINEER and DEPT_A.
        dto.setPositionId(POS_ENGINEER);
        dto.setPositionBoId(POS_ENGINEER);
        dto.setStdpositionId(STD_ENGINEER);
        dto.setStdpositionBoId(STD_ENGINEER);
        dto.setDeptinId(DEPT_A);
        return dto;
    }

    private static List<String> messages(CrossValidateResDto res) {
        // Flattens each message to "type:info"; a null info prints as "null", hence "ignore:null".
        return res.getMsgs().stream().map(msg -> msg.getMsgType() + ":" + msg.getMsgInfo()).collect(Collectors.toList());
    }
}
