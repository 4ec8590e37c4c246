/*
 * Tests the dispatch-record initial import, which matches imported rows against a person's
 * dispatch person files, validates them and saves dispatch records. Each test reloads the example
 * data, marks Zhang's existing file as the primary file with a chosen end date, and gives the
 * service two parallel lists under the key "data": raw rows as maps and prepared record objects.
 * validate and save report one message per row id through getInitOutParam, empty when the row
 * passes, and save writes a ham_dispatchrecord linked to the matching file.
 */
package kd.hr.ham.business;

import static java.util.Collections.singletonMap;
import static kd.hr.ham.example.DispatchExampleData.*;
import static kd.hr.hbp.common.util.HRDateTimeUtils.format;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.service.impl.record.DispatchRecordInitDataService;

class DispatchRecordInitJobsTest {

    /**
     * An open end date; month 11 is December because GregorianCalendar months start at zero.
     */
    private static final Date FUTURE = new GregorianCalendar(2999, 11, 31).getTime();
    private static final String NO_FILE = "人员不存在符合以下起止日期的外派任职经历：";

    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final List<DynamicObject> records = new ArrayList<>();
    private final DispatchRecordInitDataService service = new DispatchRecordInitDataService();

    @BeforeEach
    void setUp() {
        fill();
        mainFile(FUTURE);
        // The lists are handed over before importRow fills them, so the service must read these
        // same list objects when validate or save runs.
        service.setInfoWithMap(singletonMap("data", rows));
        service.setInfoWithDynamicObject(singletonMap("data", records));
    }

    @Test
    void validateWithoutFilesReportsNoMatchingDispatchFile() {
        importRow(-100, "", null);
        importRow(-90, format(date(-10)), "R1");
        // Person number P9 has no files, so each row gets the no-file message: an empty end gives
        // "至今" and a set end gives "至" plus that date.
        rows.forEach(row -> row.put("personnumber", "P9"));
        service.validate();
        assertEquals(NO_FILE + format(date(-100)) + " 至今", messages().get(1L));
        assertEquals(NO_FILE + format(date(-90)) + " 至 " + format(date(-10)), messages().get(2L));
    }

    @Test
    void validateReportsEachRowsProblem() {
        Object singapore = load("hbss_workplace", SINGAPORE);
        // Files 1522 and 1523 share a start date, giving row 6 its count of 2. Primary file 1525
        // overlaps file 1524's start, which flags row 7. Record 9001 already starts with file
        // 1526, which flags row 8.
        file(1521L, 802L, -100, FUTURE, singapore);
        file(1522L, 802L, -90, FUTURE, singapore);
        file(1523L, 802L, -90, FUTURE, singapore);
        file(1524L, 802L, -300, FUTURE, singapore);
        file(1525L, 801L, -320, date(-280), null);
        file(1526L, 802L, -200, FUTURE, singapore);
        row("ham_dispatchrecord", 9001L, "depemp", ZHANG_DEPEMP, "startdate", date(-200), "iscurrentversion", true);
        importRow(-100, "2999-12-31", null);
        importRow(-50, format(date(10)), "R1");
        importRow(-60, format(date(-5)), null);
        importRow(-70, "", null);
        importRow(-80, format(date(-3)), "R1");
        importRow(-90, "", null);
        importRow(-300, "", null);
        importRow(-200, "", null);
        service.validate();
        Map<Long, String> messages = messages();
        // Row 1 passes with the 2999-12-31 end and no reason. Row 2's end lies in the future, and
        // row 3 ends without a back reason. Rows 4 and 5 match no file.
        assertEquals("", messages.get(1L));
        assertTrue(messages.get(2L).startsWith("不支持填写未来的结束日期"));
        assertEquals("外派结束日期为“2999-12-31”或不为空时，必须填写“派返原因编码”。", messages.get(3L));
        assertEquals(NO_FILE + format(date(-70)) + " 至今", messages.get(4L));
        assertEquals(NO_FILE + format(date(-80)) + " 至 " + format(date(-3)), messages.get(5L));
        assertEquals("人员开始日期为“" + format(date(-90)) + "”的外派任职经历有误。（错误条数：2）", messages.get(6L));
        assertEquals("人员包含“" + format(date(-300)) + "”的主任职经历有误（条数：{2}）。", messages.get(7L));
        assertEquals("人员已存在外派开始日期为" + format(date(-200)) + "的外派档案", messages.get(8L));
    }

    @Test
    void saveFillsAnOpenRecordFromTheFiles() {
        file(1521L, 802L, -100, FUTURE, load("hbss_workplace", SINGAPORE));
        // The org-unit row makes HQ the inbound org, and the charge row makes Wang in charge of
        // HQ.
        row("hrcs_orgbu", 9101L, "adminorg", DEPT_B, "businesstype", 103010L, "hrbu", HQ);
        row("haos_charge", 9102L, "adminorg", HQ, "person", WANG, "ismain", true);
        importRow(-100, "", null);
        service.save();
        assertEquals(singletonMap(1L, ""), messages());
        DynamicObject record = saved(1521L);
        assertTrue(record.getBoolean("iscurrentversion"));
        assertEquals("1", record.get("dispstatus"));
        assertEquals(FUTURE, record.get("enddate"));
        assertEquals(DEPT_B, record.getLong("deptin"));
        assertEquals(HQ, record.getLong("orgin"));
        assertEquals(POS_OVERSEAS, record.getLong("positionin"));
        assertEquals(702L, record.getLong("countryin"));
        assertEquals(DEPT_A, record.getLong("deptout"));
        assertEquals(POS_ENGINEER, record.getLong("positionout"));
        assertEquals(701L, record.getLong("countryout"));
        assertEquals(LI, person(record, "outsuperior"));
        assertEquals(LI, person(record, "outincharge"));
        assertEquals(WANG, person(record, "inincharge"));
        // Planned duration counts both ends: start -100 to planned end +100 is 200 days, plus one,
        // 201.
        assertEquals(201, record.get("planduration"));
    }

    @Test
    void saveFillsTheBackAreaOfAnEndedDispatchOrFailsWithoutBackWorkPlace() {
        // Zhang's main file ends at -8 and primary file 1524 starts at -7 with no workplace. Row 1
        // ends within the main file, while rows 2 and 3 end within 1524.
        mainFile(date(-8));
        file(1521L, 802L, -100, date(-10), null);
        file(1522L, 802L, -60, date(-5), null);
        file(1523L, 802L, -50, date(-4), null);
        file(1524L, 801L, -7, FUTURE, null);
        importRow(-100, format(date(-10)), "R1");
        importRow(-60, format(date(-5)), "R1");
        importRow(-50, format(date(-4)), "R1");
        // Row 3 supplies its own back location, so it saves even though 1524 has none, and its
        // back country becomes 702.
        records.get(2).set("baselocationback", load("hbss_workplace", SINGAPORE));
        service.save();
        assertEquals("", messages().get(1L));
        assertEquals("未填写或无法获取派返常驻地，请补充或检查派返常驻地编码后再试。", messages().get(2L));
        assertEquals("", messages().get(3L));
        DynamicObject record = saved(1521L);
        assertEquals("0", record.get("dispstatus"));
        assertEquals("1", record.get("termsource"));
        assertEquals(DEPT_A, record.getLong("deptback"));
        assertEquals(POS_ENGINEER, record.getLong("positionback"));
        assertEquals(BEIJING, record.getLong("baselocationback"));
        assertEquals(701L, record.getLong("countryback"));
        // Actual duration also counts both ends: -100 to -10 is 90 days, plus one, 91.
        assertEquals(91, record.get("duration"));
        assertEquals(702L, saved(1523L).getLong("countryback"));
        assertTrue(ORM.create().query("ham_dispatchrecord", new QFilter("ermanfile", "=", 1522L)).isEmpty());
    }

    private void importRow(int startDays, String end, String backReason) {
        Map<String, Object> row = new HashMap<>();
        // Ids are 1-based positions, matching the message keys 1L, 2L and onward.
        row.put("id", rows.size() + 1L);
        row.put("personnumber", "P" + ZHANG);
        row.put("personname", "张三");
        row.put("startdate", format(date(startDays)));
        row.put("enddate", end);
        row.put("dispbackreason", backReason);
        rows.add(row);
        DynamicObject record = new DynamicObject(new DynamicObjectType("ham_dispatchrecord"));
        record.set("personnumber", "P" + ZHANG);
        record.set("personname", "张三");
        record.set("startdate", date(startDays));
        // Every record gets a planned end 100 days ahead, which fixes the planned duration.
        record.set("planenddate", date(100));
        records.add(record);
    }

    private Map<Long, String> messages() {
        return service.getInitOutParam().getData().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getMessage()));
    }

    private static void mainFile(Date end) {
        DynamicObject rel = load("hrpi_empposorgrel", ZHANG + 400);
        // Saved so later queries see Zhang's existing file as primary, with the given end date.
        rel.set("isprimary", "1");
        DynamicObject main = load("hspm_ermanfile", ZHANG_FILE);
        main.set("empposrel", rel);
        main.set("enddate", end);
        main.set("datastatus", "1");
        main.set("initstatus", "2");
        ORM.create().save("hspm_ermanfile", main);
    }

    private static void file(long id, long postType, int startDays, Date end, Object workPlace) {
        DynamicObject rel = row("hrpi_empposorgrel", id + 100, "depemp", ZHANG_DEPEMP,
                "adminorg", load("haos_adminorghr", DEPT_B), "position", load("hbpm_positionhr", POS_OVERSEAS),
                "company", load("haos_adminorghr", HQ), "workplace", workPlace, "postype", load("hbss_postype", postType),
                "isprimary", postType == 801L ? "1" : "0", "apositiontype", "1");
        row("hspm_ermanfile", id, "person", ZHANG, "employee", ZHANG_EMPLOYEE, "depemp", ZHANG_DEPEMP, "org", HQ,
                "empposrel", rel, "number", "P" + ZHANG, "name", "张三", "startdate", date(startDays), "enddate", end,
                "datastatus", "1", "initstatus", "2", "iscurrentversion", true);
    }

    private static DynamicObject saved(long fileId) {
        // Throws IndexOutOfBoundsException when no record was saved for the file.
        return ORM.create().query("ham_dispatchrecord", new QFilter("ermanfile", "=", fileId)).get(0);
    }

    private static long person(DynamicObject record, String key) {
        // The field is a multi-value person list; exactly one entry is expected, and its person id
        // is read from fbasedataid.
        List<DynamicObject> persons = record.getDynamicObjectCollection(key);
        assertEquals(1, persons.size());
        return persons.get(0).getLong("fbasedataid");
    }

    private static DynamicObject load(String entity, long id) {
        return ORM.create().query(entity, new QFilter("id", "=", id)).get(0);
    }
}
