/*
 * Checks how IShowPageByBillService turns dispatch, back and change bills into flat maps of
 * display strings for a page header and left/right comparison panels. It also checks the
 * acknowledgement message that DispchgPersonChangeSend publishes for a record change. Bills are
 * either stored rows loaded by one() or unsaved rows built from key/value pairs by bill().
 * persons() fills multi-value person fields, and fmt() turns dates into the yyyy-MM-dd text the
 * maps hold. The dispatch-comparison test creates a record through DispatchRecordService first,
 * because that builder reads the record.
 */
package kd.hr.ham.business;

import static kd.hr.ham.example.DispatchExampleData.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mq.MQFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.service.common.IShowPageByBillService;
import kd.hr.ham.business.domain.service.record.DispatchRecordService;
import kd.hr.ham.business.mq.sender.DispchgPersonChangeSend;
import kd.hr.ham.common.dispatch.bean.CreateRecordDto;
import kd.hr.ham.common.dispatch.utils.HamResultUtils;

class ShowPageJobsTest {

    private final IShowPageByBillService page = IShowPageByBillService.getInstance();

    @BeforeEach
    void setUp() {
        fill();
    }

    @Test
    void billHeadShowsTypeStatusNumberCreatorOrgAndPerson() {
        // The page key, not the bill, decides the type and status labels: the same table
        // "ham_dispatch" gives out labels here and in labels below. The creator is set as a person
        // row and shown by its name.
        DynamicObject out = one("ham_dispatch", BILL_OUT_FIRST);
        out.set("creator", one("hrpi_person", LI));
        Map<String, Object> head = page.buildBillHeadParams(out, "ham_dispatchout");
        assertEquals("派出", head.get("billtype"));
        assertEquals("派出待提交", head.get("billstatus"));
        assertEquals("WP-0001", head.get("billno"));
        assertEquals("李四", head.get("creator"));
        assertEquals(fmt(out.getDate("createtime")), head.get("createtime"));
        assertEquals("总部", head.get("org"));
        assertEquals("张三", head.get("ermanfile"));

        head = page.buildBillHeadParams(one("ham_dispatch", BILL_IN_FIRST), "ham_dispatchin");
        assertEquals("派入", head.get("billtype"));
        assertEquals("派入待提交", head.get("billstatus"));
        assertEquals("王五", head.get("ermanfile"));

        // For a back bill the status label comes from backstatus "G", and the raw code is also
        // copied to dispatchstatus.
        head = page.buildBillHeadParams(bill("ham_dispback", "backstatus", "G"), "ham_dispback");
        assertEquals("派返", head.get("billtype"));
        assertEquals("派返审批中", head.get("billstatus"));
        assertEquals("G", head.get("dispatchstatus"));

        // changestatus "C" maps to the approved label.
        head = page.buildBillHeadParams(bill("ham_dispatchrecordchg", "changestatus", "C"), "ham_dispatchrecordchg");
        assertEquals("变更", head.get("billtype"));
        assertEquals("审批通过", head.get("billstatus"));
    }

    @Test
    void compareInfoShowsPlannedInSideOnlyForOutFirstBillOnOutPage() {
        DynamicObject out = one("ham_dispatch", BILL_OUT_FIRST);
        out.set("planpositionin", one("hbpm_positionhr", POS_OVERSEAS));
        // Two planned superiors and one actual superior are set so the panel sides can be told
        // apart.
        persons(out, "dispatchplansup", ZHANG, LI);
        persons(out, "dispatchasuperior", LI);
        out.set("leavedate", date(3));
        out.set("planreachdate", date(5));
        out.set("reachdate", date(6));

        // On the out page an out-first bill gets planflag "1", and its right side shows planned
        // values. These are planpositionin's name, the planned superiors joined by a comma with no
        // space, and planreachdate. The left side shows the current department, the actual
        // superior and leavedate.
        Map<String, Object> info = page.buildCompareInfo(out, "ham_dispatchout");
        assertEquals("1", info.get("planflag"));
        assertEquals("海外工程师", info.get("rightposvalue"));
        assertEquals("张三,李四", info.get("rightsuperiorvalue"));
        assertEquals(fmt(date(5)), info.get("rightdatevalue"));
        assertEquals("研发部", info.get("leftdepvalue"));
        assertEquals("李四", info.get("leftsuperiorvalue"));
        assertEquals(fmt(date(3)), info.get("leftdatevalue"));

        // The same bill on the in page has no planflag. Its right side, titled with the in-info
        // label, shows the stored in position, the country and the actual reachdate.
        info = page.buildCompareInfo(out, "ham_dispatchin");
        assertNull(info.get("planflag"));
        assertEquals("派入信息", info.get("righttitle"));
        assertEquals("海外工程师（旧）", info.get("rightposvalue"));
        assertEquals("新加坡", info.get("rightcountryvalue"));
        assertEquals(fmt(date(6)), info.get("rightdatevalue"));

        // An in-first bill gets no planflag even on the out page, and its position comes from its
        // own data.
        info = page.buildCompareInfo(one("ham_dispatch", BILL_IN_FIRST), "ham_dispatchout");
        assertNull(info.get("planflag"));
        assertEquals("工程师", info.get("rightposvalue"));
    }

    @Test
    void compareInfoOfBackChangeAndRecord() {
        DynamicObject cmpemp = one("hrpi_cmpemp", ZHANG + 300);
        DynamicObject back = bill("ham_dispback", "deptback", one("haos_adminorghr", DEPT_A),
                "positionback", one("hbpm_positionhr", POS_ENGINEER), "cmpempback", cmpemp,
                "deptin", one("haos_adminorghr", DEPT_B), "positionin", one("hbpm_positionhr", POS_OVERSEAS));
        persons(back, "superiorback", ZHANG, LI);
        persons(back, "insuperior", LI);
        // The left side is built from deptback, positionback, cmpempback's management scope and
        // superiorback. The right side is built from deptin, positionin and insuperior.
        Map<String, Object> info = page.buildCompareBackInfo(back, "ham_dispback");
        assertEquals("研发部", info.get("leftdepvalue"));
        assertEquals("工程师", info.get("leftposvalue"));
        assertEquals("总部管理范围", info.get("leftmanscopvalue"));
        assertEquals("张三,李四", info.get("leftsuperiorvalue"));
        assertEquals("海外分部", info.get("rightdepvalue"));
        assertEquals("海外工程师", info.get("rightposvalue"));
        assertEquals("李四", info.get("rightsuperiorvalue"));

        DynamicObject change = bill("ham_dispatchrecordchg", "bdisptype", bill("ham_disptype", "name", "长期"),
                "startdate", START, "enddate", END, "duration", 12, "plandisptype", bill("ham_disptype", "name", "短期"),
                "planstartdate", date(40), "planenddate", date(400), "planduration", 13);
        // Change info reuses the fixed panel keys whatever they hold. The type goes to
        // countryvalue, the start date to companyvalue, the end date to depvalue and the duration,
        // as text, to datevalue. The left side takes the current fields and the right side the
        // plan fields.
        info = page.buildCompareChangeInfo(change, "ham_dispatchrecordchg");
        assertEquals("长期", info.get("leftcountryvalue"));
        assertEquals(fmt(START), info.get("leftcompanyvalue"));
        assertEquals(fmt(END), info.get("leftdepvalue"));
        assertEquals("12", info.get("leftdatevalue"));
        assertEquals("短期", info.get("rightcountryvalue"));
        assertEquals(fmt(date(40)), info.get("rightcompanyvalue"));
        assertEquals(fmt(date(400)), info.get("rightdepvalue"));
        assertEquals("13", info.get("rightdatevalue"));

        DynamicObject out = one("ham_dispatch", BILL_OUT_FIRST);
        persons(out, "dispatchasuperior", ZHANG, LI);
        out.set("leavedate", date(3));
        out.set("reachdate", date(6));
        // The superiors and dates must be saved on the bill before the record is created, so the
        // record-based panel below can show them.
        ORM.create().save("ham_dispatch", out);
        long file = row("hspm_ermanfile", 1511L, "person", ZHANG, "name", "张三", "iscurrentversion", true).getLong("id");
        CreateRecordDto dto = new CreateRecordDto();
        dto.setDispatchId(BILL_OUT_FIRST);
        dto.setNewErmanFileId(file);
        // buildCompareDispatchInfo needs a record for the change's file, so creation must succeed
        // here.
        assertTrue(HamResultUtils.isSuccess(DispatchRecordService.getInstance().createRecord(dto)));
        change.set("ermanfile", one("hspm_ermanfile", file));
        change.set("cmpempback", cmpemp);
        // The left side shows the current department, position, job, management scope, the bill's
        // superiors and its leavedate. The right side shows the bill's in-side country,
        // department, position and reachdate.
        info = page.buildCompareDispatchInfo(change, "ham_dispatchrecordchg");
        assertEquals("研发部", info.get("leftdepvalue"));
        assertEquals("工程师", info.get("leftposvalue"));
        assertEquals("研发", info.get("leftjobvalue"));
        assertEquals("总部管理范围", info.get("leftmanscopvalue"));
        assertEquals("张三,李四", info.get("leftsuperiorvalue"));
        assertEquals(fmt(date(3)), info.get("leftdatevalue"));
        assertEquals("新加坡", info.get("rightcountryvalue"));
        assertEquals("海外分部（旧）", info.get("rightdepvalue"));
        assertEquals("海外工程师（旧）", info.get("rightposvalue"));
        assertEquals(fmt(date(6)), info.get("rightdatevalue"));
    }

    @Test
    void recordChangeAckMessageCarriesBillFileAndDataRow() {
        DynamicObject change = bill("ham_dispatchrecordchg", "id", 3001L, "billno", "BG-0001",
                "ermanfile", one("hspm_ermanfile", ZHANG_FILE), "affaction", one("hpfs_chgaction", ACTION_DISPATCH));
        // Operate type 1 is passed straight through to the message's operatetype.
        DispchgPersonChangeSend.sendAckPersonChangeEffectMsg(change, 1);

        // Exactly one message is expected, published as a JSON string.
        List<Object> messages = MQFactory.getPublished("hpfs_perchg_queue");
        assertEquals(1, messages.size());
        JSONObject message = JSON.parseObject((String) messages.get(0));
        assertEquals(1, message.getIntValue("operatetype"));
        JSONObject param = message.getJSONObject("billdata");
        assertEquals("ham", param.getString("appId"));
        assertEquals("ham_dispchgAck_result_queue", param.getString("resultCallBackQueue"));
        // The single biz entry carries the bill's id, number and entity name as billSource, and
        // the action id. It also carries the old person, employee, depemp, cmpemp and file ids
        // taken from the file row. fastjson's getLongValue reads an id whether it is sent as a
        // number or a string.
        JSONObject info = param.getJSONArray("bizInfoList").getJSONObject(0);
        assertEquals(3001L, info.getLongValue("billId"));
        assertEquals("BG-0001", info.getString("billNo"));
        assertEquals("ham_dispatchrecordchg", info.getString("billSource"));
        assertEquals(ACTION_DISPATCH, info.getLongValue("actionId"));
        assertEquals(ZHANG, info.getLongValue("oldPersonId"));
        assertEquals(ZHANG_EMPLOYEE, info.getLongValue("oldEmployeeId"));
        assertEquals(ZHANG_DEPEMP, info.getLongValue("oldDepempId"));
        assertEquals(ZHANG + 300, info.getLongValue("oldComempId"));
        assertEquals(ZHANG_FILE, info.getLongValue("oldErfileId"));
        // dataRow is keyed by the bill entity and lists that bill's id.
        JSONArray rows = info.getJSONObject("dataRow").getJSONArray("ham_dispatchrecordchg");
        assertEquals(1, rows.size());
        assertEquals(3001L, rows.getLongValue(0));
    }

    /**
     * get(0) throws if no row of the entity has that id.
     */
    private static DynamicObject one(String entity, long id) {
        return ORM.create().query(entity, new QFilter("id", "=", id)).get(0);
    }

    /**
     * values alternate key, value. An odd count throws ArrayIndexOutOfBoundsException, and a key
     * that is not a String throws ClassCastException. The row is never saved.
     */
    private static DynamicObject bill(String type, Object... values) {
        DynamicObject bill = new DynamicObject(new DynamicObjectType(type));
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        return bill;
    }

    /**
     * Appends one entry per id, each with fbasedataid holding the person row. Repeated ids give
     * repeated entries, and existing entries are kept.
     */
    private static void persons(DynamicObject bill, String key, long... ids) {
        for (long id : ids) {
            bill.getDynamicObjectCollection(key).addNew().set("fbasedataid", one("hrpi_person", id));
        }
    }

    /**
     * Uses the JVM default time zone, so both sides of a comparison must be formatted the same
     * way.
     */
    private static String fmt(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
