/*
 * Drives DispatchRecordService through the life of one dispatch record and asserts the stored row
 * versions, the back bills and the messages published to MQ queues. Each test first creates a
 * record from bill BILL_OUT_FIRST for employee file FILE, then validates, terminates,
 * pre-validates a back, changes, reads or rolls back that record. The record's versions share a
 * boid equal to the id that create() returns. current() picks the version flagged iscurrentversion
 * and temp() the pending one with datastatus "0". Service results come back as maps keyed
 * "message"/"data" or as validator maps from field key to message.
 */
package kd.hr.ham.business;

import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static kd.hr.ham.example.DispatchExampleData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.service.common.IDispabackPersonChangeService;
import kd.hr.ham.business.domain.service.record.DispatchRecordService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.common.dispatch.bean.CreateRecordDto;
import kd.hr.ham.common.dispatch.constants.AffactionConstants;
import kd.hr.ham.common.dispatch.enums.PersonChangeOperateTypeEnum;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;

class DispatchRecordJobsTest {

    /**
     * FILE is the employee file row written in setUp and passed to every create(). BACK is the
     * fixed id of the one back bill "PF-1" that back() writes.
     */
    private static final long FILE = 1511L, BACK = 3001L;
    /**
     * ENDED and WAITING are the whole validator messages for an ended record (dispstatus "0") and
     * for a pending termination task (termtaskstatus "1"). They are compared as exact strings, so
     * any change to the wording breaks these tests.
     */
    private static final String ENDED = "当前档案已终止，请勿重复操作。";
    private static final String WAITING = "当前档案存在“待生效”的终止任务，请勿重复操作。";

    private final DispatchRecordService service = DispatchRecordService.getInstance();

    /**
     * The loop test calls this by hand between passes and then reads the first back bill and the
     * first published message, so each pass relies on starting from the same rows.
     */
    @BeforeEach
    void setUp() {
        fill();
        // The file is marked current and links ZHANG's person, employee and depemp ids;
        // createRecord copies the depemp from here into the record.
        row("hspm_ermanfile", FILE, "person", ZHANG, "employee", ZHANG_EMPLOYEE, "depemp", ZHANG_DEPEMP, "name", "张三",
                "iscurrentversion", true);
    }

    @Test
    void createRecordSavesACurrentValidRecordFromTheBillOnce() {
        // createRecord reports a failure as a "message" entry in its result instead of throwing.
        // Each of these calls trips one guard: a null dto, a null dispatch id, a null file id, and
        // 9L, an id with no dispatch bill.
        assertEquals("createRecordDto is null", service.createRecord(null).get("message"));
        assertEquals("dispatchId is null", failure(null, FILE));
        assertEquals("newErmanFileId is null", failure(BILL_OUT_FIRST, null));
        assertEquals("createRecord no dispatch", failure(9L, FILE));

        // Apart from its own dispstatus "1" (valid), the new current version copies the bill and
        // file ids, the file's depemp, and the bill's in-side department, position and country
        // (702). It also takes the bill's start date and planned end date.
        DynamicObject record = current(create());
        assertTrue(record.getBoolean("iscurrentversion"));
        assertEquals("1", record.get("dispstatus"));
        assertEquals(BILL_OUT_FIRST, record.getLong("dispatch"));
        assertEquals(FILE, record.getLong("ermanfile"));
        assertEquals(ZHANG_DEPEMP, record.getLong("depemp"));
        assertEquals(DEPT_B_OLD, record.getLong("deptin"));
        assertEquals(POS_OVERSEAS_OLD, record.getLong("positionin"));
        assertEquals(702L, record.getLong("countryin"));
        assertEquals(START, record.get("startdate"));
        assertEquals(END, record.get("planenddate"));
        // While the first record is valid, a second create for the same bill and file is refused.
        assertEquals("hasValidDispatchRecord", failure(BILL_OUT_FIRST, FILE));
    }

    @Test
    void checksFailWithTheirMessages() {
        DynamicObject record = current(create());
        // results() runs the back, change and termination validators. On a fresh valid record all
        // three give empty maps.
        assertTrue(results(record).stream().allMatch(Map::isEmpty));
        // A back bill in status "G" is still in approval; the termination check names it by its
        // bill number under the "dispback" key.
        DynamicObject back = back(record.getLong("id"), "G");
        assertEquals(singletonMap("dispback", "检测到人员已有审批中的派返单“PF-1”。"), terminateCheck(record));
        // Both status fields move to "C" and the bill is saved, so the stored back now reads as
        // waiting to take effect and the message changes with it.
        back.set("backstatus", "C");
        back.set("billstatus", "C");
        ORM.create().save("ham_dispback", back);
        assertEquals(singletonMap("dispback", "检测到人员已有待生效的派返单“PF-1”。"), terminateCheck(record));
        // After a change bill in approval referencing the record is added, the result holds only
        // the "dispchangenow" entry. The back bill message is no longer reported even though that
        // bill still exists.
        row("ham_dispatchrecordchg", 4001L, "billno", "BG-1", "dispatchrecord", record.getLong("id"), "changestatus", "G",
                "effectstatus", "0", "person", load("hrpi_person", ZHANG));
        assertEquals(singletonMap("dispchangenow", "所选档案“张三”已经存在于变更单据“BG-1”中。"), terminateCheck(record));
        // This sets the flag on the in-memory row only, without saving. Both the back check (index
        // 0) and the termination check then give just WAITING.
        record.set("termtaskstatus", "1");
        assertEquals(singletonMap("termtaskstatus", WAITING), results(record).get(0));
        assertEquals(singletonMap("termtaskstatus", WAITING), terminateCheck(record));
        // An ended record outweighs every other condition: all three validators return only ENDED.
        record.set("dispstatus", "0");
        assertTrue(results(record).stream().allMatch(singletonMap("dispstatus", ENDED)::equals));
    }

    @Test
    void terminateByBackEndsTheRecordAndMarksTheBackEffective() {
        long id = create();
        // Termination by a back bill in "C" ends the record with termsource "1" and copies the
        // bill's id and countryback (701). It also leaves the bill at effectstatus "2" and
        // auditstatus "E".
        assertTrue(service.terminateRecord(back(id, "C")));
        DynamicObject record = current(id);
        assertEquals("0", record.get("dispstatus"));
        assertEquals("1", record.get("termsource"));
        assertEquals(BACK, record.getLong("dispback"));
        assertEquals(701L, record.getLong("countryback"));
        assertEquals("2", load("ham_dispback", BACK).get("effectstatus"));
        assertEquals("E", load("ham_dispback", BACK).get("auditstatus"));
    }

    @Test
    void backPreValidLeavesATemporaryVersionThatTerminationMakesCurrent() {
        long id = create();
        // backPreValid returns false here, yet it still writes. The current version keeps
        // dispstatus "1" and gets ismodify. A temp version holds the ended state, termtaskstatus
        // "1" and the back id.
        assertFalse(service.backPreValid(back(id, "C")));
        DynamicObject record = current(id);
        assertTrue(record.getBoolean("ismodify"));
        assertEquals("1", record.get("dispstatus"));
        // While that temp version exists, all three validators on the current version answer
        // WAITING.
        assertTrue(results(record).stream().allMatch(singletonMap("termtaskstatus", WAITING)::equals));
        DynamicObject temp = temp(id);
        assertEquals("0", temp.get("dispstatus"));
        assertEquals("1", temp.get("termtaskstatus"));
        assertEquals(BACK, temp.getLong("dispback"));

        // Terminating with the reloaded back bill promotes the pending state. The current version
        // ends with termtaskstatus "2", ismodify is cleared and the temp version is gone.
        assertTrue(service.terminateRecord(load("ham_dispback", BACK)));
        record = current(id);
        assertEquals("0", record.get("dispstatus"));
        assertEquals("2", record.get("termtaskstatus"));
        assertFalse(record.getBoolean("ismodify"));
        assertNull(temp(id));
        assertEquals("2", load("ham_dispback", BACK).get("effectstatus"));
    }

    @Test
    void terminateBeforeTransferFilesAPassedBackAndLeavesTheTerminationWaiting() {
        long id = create();
        // This back bill is in approval ("G"); the transfer call below moves it to "F" and files a
        // new back bill.
        back(id, "G");
        Date end = date(5);
        assertTrue(service.termBeforePersonTransValidByErManFile(FILE, SINGAPORE, end, "transfer"));
        assertEquals("F", load("ham_dispback", BACK).get("backstatus"));
        // back() never sets genbytermrecord, so this filter finds only the bill that the transfer
        // call generated.
        DynamicObject back = ORM.create().query("ham_dispback", new QFilter("genbytermrecord", "=", "0")).get(0);
        assertEquals("C", back.get("backstatus"));
        // The generated bill number is the entity name, a hyphen and exactly six digits.
        assertTrue(back.getString("billno").matches("ham_dispback-\\d{6}"));
        assertEquals(id, back.getLong("dispatchrecord"));
        assertEquals(SINGAPORE, back.getLong("baselocationback"));
        assertEquals(end, back.get("enddate"));
        // Messages are matched as JSON text, so billId must appear as a quoted string and the
        // operation must be "3".
        assertTrue(MQFactory.getPublished("hpfs_chgrecord_queue").stream().anyMatch(message ->
                message.toString().contains("\"billId\":\"" + back.getLong("id") + "\"")
                        && message.toString().contains("\"operation\":\"3\"")));
        // The transfer leaves the same split as backPreValid: the current version is flagged
        // ismodify and the temp carries the waiting termination. termsource is "2" here, against
        // "1" for a back-bill termination.
        assertTrue(current(id).getBoolean("ismodify"));
        DynamicObject temp = temp(id);
        assertEquals("1", temp.get("termtaskstatus"));
        assertEquals("2", temp.get("termsource"));
        assertEquals("transfer", temp.get("dispreasonend"));
        assertEquals(back.getLong("id"), temp.getLong("dispback"));
    }

    @Test
    void backBeforeTransferWithoutABackInProgressTakesTheDefaultOrTheNewFlowEndAction() {
        try {
            // The first pass sets the flag ham_dispatch_hpfs_new to false and expects ACTION_BACK
            // on the generated bill. The second sets it to true and expects DISP_END_AFFACTION_NEW
            // with isnewchgaction true.
            for (long action : new long[]{ACTION_BACK, AffactionConstants.DISP_END_AFFACTION_NEW}) {
                boolean newFlow = action != ACTION_BACK;
                System.setProperty("ham_dispatch_hpfs_new", String.valueOf(newFlow));
                setUp();
                create();
                Date end = date(5);
                // No back bill exists in this test, so the call generates the only one and get(0)
                // below finds it.
                assertTrue(service.termBeforePersonTransValidByErManFile(FILE, BEIJING, end, "transfer"));
                DynamicObject back = ORM.create().query("ham_dispback").get(0);
                assertEquals(Arrays.asList(action, newFlow), Arrays.asList(back.getLong("affaction"),
                        back.getBoolean("affaction.isnewchgaction")));
                // The action id is checked as a string prefix inside the first change-record
                // message.
                assertTrue(MQFactory.getPublished("hpfs_chgrecord_queue").get(0).toString().contains("\"actionId\":\"" + action));
                // 生效：新流程不发生效消息，人员的常驻工作地换成派返当日起的北京
                IDispabackPersonChangeService.getInstance().excutePersonChangeEffect(new DynamicObject[]{back},
                        PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE);
                // The expected list has one element in both passes, so there must be exactly one
                // current base location for the employee. In the old flow one person-change
                // message goes out and that location's startdate stays null.
                assertEquals(newFlow ? 0 : 1, MQFactory.getPublished("hpfs_perchg_queue").size());
                assertEquals(singletonList(newFlow ? end : null), ORM.create().query("hrpi_baselocation",
                        new QFilter("employee", "=", ZHANG_EMPLOYEE), new QFilter("iscurrentversion", "=", "1")).stream()
                        .map(location -> location.get("startdate")).collect(Collectors.toList()));
            }
        } finally {
            // The flag is cleared in finally so a failing pass cannot leak it into other tests.
            System.clearProperty("ham_dispatch_hpfs_new");
        }
    }

    @Test
    void terminateByPersonEndsThePersonsRecord() {
        long id = create();
        // LI has no record, so the call returns false. For ZHANG it ends the record with
        // termsource "2" and takes the reason and end date from the arguments.
        assertFalse(service.terminateRecordByPerson(LI, "quit", END));
        assertTrue(service.terminateRecordByPerson(ZHANG, "quit", END));
        DynamicObject record = current(id);
        assertEquals("0", record.get("dispstatus"));
        assertEquals("2", record.get("termsource"));
        assertEquals("quit", record.get("dispreasonend"));
        assertEquals(END, record.get("enddate"));
    }

    @Test
    void changeRecordAppliesTheChangeUnlessTheRecordIsBeingChanged() {
        long id = create();
        Date start = date(40);
        // This change bill carries planned values: type "2", a start date, END and a duration of
        // 356.
        row("ham_dispatchrecordchg", 4001L, "dispatchrecord", id, "plandisptype", "2", "planstartdate", start,
                "planenddate", END, "planduration", 356);
        // The plan fields land on the record as disptype, startdate and planduration, and the
        // change id is stored as dispchangenow.
        assertTrue(service.changeRecord(load("ham_dispatchrecordchg", 4001L)));
        DynamicObject record = current(id);
        assertEquals("2", record.get("disptype"));
        assertEquals(start, record.get("startdate"));
        assertEquals(356, record.get("planduration"));
        assertEquals(4001L, record.getLong("dispchangenow"));

        // Once backPreValid has left a pending termination, applying a change throws
        // KDBizException rather than returning false.
        service.backPreValid(back(id, "C"));
        assertThrows(KDBizException.class, () -> service.changeRecord(load("ham_dispatchrecordchg", 4001L)));
    }

    @Test
    void readsAndListsGiveCurrentVersions() {
        long id = create();
        // getRecordByDispatchIds is called here with depemp ids.
        List<Long> depEmps = singletonList(ZHANG_DEPEMP);
        assertEquals(1, service.getRecordByDispatchIds(depEmps).length);
        assertEquals(id, service.queryOneDispatchRecord(FILE).getLong("id"));
        // After termination, getRecordByDispatchIds and queryOneDispatchRecord no longer find the
        // record, while listDisRecord still lists it.
        service.terminateRecordByPerson(ZHANG, "quit", END);
        assertEquals(0, service.getRecordByDispatchIds(depEmps).length);
        assertNull(service.queryOneDispatchRecord(FILE));
        assertEquals(1, service.listDisRecord(depEmps).length);
        Set<Long> depEmpSet = singleton(ZHANG_DEPEMP);
        // With a date set, START matches the record's start and finds it; END finds nothing.
        assertEquals(1, service.listDisRecord(depEmpSet, singleton(START)).length);
        assertEquals(0, service.listDisRecord(depEmpSet, singleton(END)).length);
    }

    @Test
    void rollbackRevokesTheEndedRecordsLastEvent() {
        long id = create();
        service.terminateRecordByPerson(ZHANG, "quit", END);
        // before is a snapshot of the revoked event ids; add() extends it below to build the
        // expected list.
        List<Long> before = HisModelController.getInstance().getRevokedEventIds();
        // A detail with chgmode "1" and an id with no stored detail (5009) revoke nothing.
        service.rollbackDispatchRecord(changeDetail(5001L, "1"));
        service.rollbackDispatchRecord(5009L);
        assertEquals(before, HisModelController.getInstance().getRevokedEventIds());

        // chgmode "2" revokes exactly one event, the largest event id stored for this record in
        // ham_dispatchrecordevent.
        service.rollbackDispatchRecord(changeDetail(5002L, "2"));
        long lastEvent = ORM.create().query("ham_dispatchrecordevent", new QFilter("record", "=", id)).stream()
                .mapToLong(event -> event.getLong("event")).max().getAsLong();
        before.add(lastEvent);
        assertEquals(before, HisModelController.getInstance().getRevokedEventIds());
    }

    /**
     * If createRecord fails, "data" is absent and this throws instead of returning an id.
     */
    private long create() {
        return ((DynamicObject) service.createRecord(dto(BILL_OUT_FIRST, FILE)).get("data")).getLong("id");
    }

    private Object failure(Long dispatchId, Long fileId) {
        return service.createRecord(dto(dispatchId, fileId)).get("message");
    }

    /**
     * Only the dispatch and file ids are set; every other dto field keeps its default.
     */
    private static CreateRecordDto dto(Long dispatchId, Long fileId) {
        CreateRecordDto dto = new CreateRecordDto();
        dto.setDispatchId(dispatchId);
        dto.setNewErmanFileId(fileId);
        return dto;
    }

    /**
     * The order of the list matters: index 0 is the back check, 1 the change check and 2 the
     * termination check. Tests read index 0 directly.
     */
    private List<Map<String, String>> results(DynamicObject record) {
        return Arrays.asList(result(service.dispatchBackValidate(record)), result(service.changeRecordValidate(record)),
                terminateCheck(record));
    }

    private Map<String, String> terminateCheck(DynamicObject record) {
        return result(service.terminateRecordValidate(record));
    }

    /**
     * The context is unwrapped to its map from field key to message; an empty map means the check
     * passed.
     */
    private static Map<String, String> result(DyObjValidateContext context) {
        return context.getValidatorContext().getValidateResult();
    }

    /**
     * Writes bill BACK with the same status in backstatus and billstatus, action ACTION_BACK and
     * countryback 701. It returns the row read back from storage.
     */
    private static DynamicObject back(long recordId, String status) {
        row("ham_dispback", BACK, "billno", "PF-1", "backstatus", status, "billstatus", status, "ermanfile", FILE,
                "dispatchrecord", recordId, "affaction", ACTION_BACK, "enddate", date(100), "countryback", 701L,
                "effectstatus", "0", "submitnoticstatus", "2", "stopnoticstatus", "0");
        return load("ham_dispback", BACK);
    }

    /**
     * Saves an hpfs_chgrecord with one hspm_ermanfile entry (given chgmode, idafter FILE) and
     * returns its id for rollbackDispatchRecord(long).
     */
    private static long changeDetail(long id, String chgMode) {
        DynamicObject detail = new DynamicObject(new DynamicObjectType("hpfs_chgrecord"));
        detail.set("id", id);
        DynamicObject entry = detail.getDynamicObjectCollection("entryentity").addNew();
        entry.set("entity", "hspm_ermanfile");
        entry.set("chgmode", chgMode);
        entry.set("idafter", FILE);
        ORM.create().save("hpfs_chgrecord", detail);
        return id;
    }

    /**
     * get(0) throws when no current version exists for that boid.
     */
    private static DynamicObject current(long id) {
        return ORM.create().query("ham_dispatchrecord", new QFilter("boid", "=", id),
                new QFilter("iscurrentversion", "=", "1")).get(0);
    }

    /**
     * Returns null rather than throwing when no temp version exists.
     */
    private static DynamicObject temp(long id) {
        return ORM.create().query("ham_dispatchrecord", new QFilter("boid", "=", id),
                new QFilter("datastatus", "=", "0")).stream().findFirst().orElse(null);
    }

    /**
     * Throws if no row of the entity has that id.
     */
    private static DynamicObject load(String entity, long id) {
        return ORM.create().query(entity, new QFilter("id", "=", id)).get(0);
    }
}
